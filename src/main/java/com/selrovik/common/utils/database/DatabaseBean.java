/*
 * Maps one table row to and from the database. A subclass names its table and turns its fields
 * into ContentValues. getCreateTableSQL builds the table's schema statement from
 * DatabaseDefine.ColumnField entries. CursorWrap reads a queried row by column name, so a subclass
 * can fill its fields from it.
 */
package com.selrovik.common.utils.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of one table, keyed by the TEXT column "id". DatabaseAgent.insert fills an empty id.
 */
public abstract class DatabaseBean {

	public String id;

	public abstract String getTableName();

	public abstract ContentValues toContentValues();

	/**
	 * Example: ("Cache", {id TEXT PRIMARY KEY, locked TEXT}) gives
	 * "CREATE TABLE IF NOT EXISTS Cache (id TEXT PRIMARY KEY, locked TEXT)".
	 */
	public static String getCreateTableSQL(String tableName, DatabaseDefine.ColumnField[] columns) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		// A separator goes before every column but the first, so a single column gives "(id TEXT
		// PRIMARY KEY)" and an empty array gives "CREATE TABLE IF NOT EXISTS name ()".
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columns[i].name).append(' ').append(columns[i].type);
			if (columns[i].constraint != null) {
				sql.append(' ').append(columns[i].constraint);
			}
		}
		return sql.append(')').toString();
	}

	/**
	 * Reads the current row by column name. A column the cursor lacks reads as null or 0, as
	 * does a NULL value.
	 */
	public static class CursorWrap {
		private final Cursor cursor;

		public CursorWrap(Cursor cursor) {
			this.cursor = cursor;
		}

		public String getString(String columnName) {
			// getColumnIndex returns -1 for an unknown column; the guard turns that into the
			// default instead of passing -1 to the cursor.
			int index = cursor.getColumnIndex(columnName);
			return index < 0 ? null : cursor.getString(index);
		}

		public int getInt(String columnName) {
			int index = cursor.getColumnIndex(columnName);
			return index < 0 ? 0 : cursor.getInt(index);
		}

		public long getLong(String columnName) {
			int index = cursor.getColumnIndex(columnName);
			return index < 0 ? 0 : cursor.getLong(index);
		}
	}
}
