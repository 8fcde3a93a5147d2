/*
 * Subclasses reach the database through dbHelper. insert, update and delete map a DatabaseBean to
 * one row by its id, using the bean's table name and ContentValues. Work with several statements
 * goes in a SqlTask subclass: its execute runs doExecute, then closes every cursor that rawQuery
 * registered, even when doExecute throws. getSql fills column lists from DatabaseDefine column
 * fields.
 */
package com.selrovik.common.utils.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selrovik.common.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the table agents. Beans are written by their "id" column; queries run in SqlTasks on
 * the helper's writable database, which stays open between tasks.
 */
public abstract class DatabaseAgent {
	private static final String tag = Log.getTag(DatabaseAgent.class);

	protected final SQLiteOpenHelper dbHelper;

	public DatabaseAgent(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Replaces the [COLUMES] token with the column names, e.g. "SELECT [COLUMES] FROM Device"
	 * becomes "SELECT id, deviceTypeId, ... FROM Device".
	 */
	protected static String getSql(String sql, DatabaseDefine.ColumnField[] columns) {
		StringBuilder names = new StringBuilder();
		for (DatabaseDefine.ColumnField column : columns) {
			// A comma goes only between names; an empty column array replaces the token with
			// nothing.
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(column.name);
		}
		// String.replace swaps every occurrence of the literal token; it is not a regular
		// expression.
		return sql.replace("[COLUMES]", names.toString());
	}

	/**
	 * A bean with a null or empty id gets a new random one first, which the caller can read back.
	 * Returns false when the row could not be inserted, e.g. because the id is taken.
	 */
	public boolean insert(DatabaseBean bean) {
		if (TextUtils.isEmpty(bean.id)) {
			// The id is set on the bean before the insert, so the bean keeps it even when the
			// insert fails.
			bean.id = UUID.randomUUID().toString();
		}
		// SQLiteDatabase.insert returns -1 on failure instead of throwing.
		return dbHelper.getWritableDatabase().insert(bean.getTableName(), null, bean.toContentValues()) != -1;
	}

	/**
	 * Rewrites the row with the bean's id. Returns false when no row has that id.
	 */
	public boolean update(DatabaseBean bean) {
		return dbHelper.getWritableDatabase().update(bean.getTableName(), bean.toContentValues(), "id = ?",
				new String[] { bean.id }) > 0;
	}

	/**
	 * Deletes the row with the bean's id. Returns false when no row has that id.
	 */
	public boolean delete(DatabaseBean bean) {
		return dbHelper.getWritableDatabase().delete(bean.getTableName(), "id = ?", new String[] { bean.id }) > 0;
	}

	/**
	 * Statements of one call. Cursors opened by rawQuery are closed when execute returns, so
	 * doExecute must read what it needs from them before then.
	 */
	public abstract static class SqlTask<T> {
		protected final SQLiteDatabase db;
		/**
		 * Each rawQuery adds to this list and execute empties it, so the same task can run execute
		 * again.
		 */
		private final List<Cursor> cursors = new ArrayList<Cursor>();

		public SqlTask(SQLiteDatabase db) {
			this.db = db;
		}

		protected abstract T doExecute();

		public T execute() {
			try {
				return doExecute();
			} finally {
				// The finally block closes the cursors whether doExecute returned or threw; a
				// Cursor that doExecute returns is closed as well.
				for (Cursor cursor : cursors) {
					cursor.close();
				}
				cursors.clear();
			}
		}

		public Cursor rawQuery(String sql, String[] selectionArgs) {
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			cursors.add(cursor);
			return cursor;
		}

		/**
		 * Returns false, after logging, when SQLite rejects the statement.
		 */
		public boolean execSQL(String sql, Object... bindArgs) {
			try {
				// The bindArgs fill the ? placeholders in order.
				db.execSQL(sql, bindArgs);
				return true;
			} catch (SQLException e) {
				Log.e(tag, "SQL: " + sql, e);
				return false;
			}
		}

		/**
		 * Returns true when at least one row was deleted.
		 */
		public boolean rawDelete(String table, String whereClause, String[] whereArgs) {
			// delete returns the number of rows removed.
			return db.delete(table, whereClause, whereArgs) > 0;
		}
	}
}
