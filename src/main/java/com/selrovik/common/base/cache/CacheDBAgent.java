/*
 * Reads and writes rows of the Cache table through SqlTask instances built on the helper's
 * writable database, and execute hands back what each task's doExecute returns. Listing, lookup by
 * name and deletion can be narrowed by up to three division values, which appendDivisionConditon
 * turns into equality conditions on columns division1 to division3. The size sum and newest
 * modification time are aggregate queries over the whole table.
 */
package com.selrovik.common.base.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selrovik.common.base.cache.model.Cache;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.database.DatabaseAgent;

import java.util.ArrayList;

/**
 * Database access for the cache records table
 */
public class CacheDBAgent extends DatabaseAgent {

	/**
	 * Caps one call of findCacheFilesByDivision, so a caller that needs more rows must call again
	 * after removing the ones it got.
	 */
	private static final int MAX_LIMIT = 256;

	private static String GET_SUMCACHESIZE_SQL = "SELECT SUM(fileSize) sumFileSize FROM Cache";

	private static String CLEAR_CACHE_SQL = "DELETE FROM Cache";

	private static String MAX_MODIFIED_TIME = "SELECT MAX(modifiedTime) maxModifiedTime FROM Cache";

	private static String GET_CACHE_LIST_SQL = "SELECT [COLUMES] FROM Cache WHERE locked='false' ORDER BY modifiedTime LIMIT " + MAX_LIMIT;

	private static String FIND_CACHE_BY_NAME_SQL = "SELECT [COLUMES] FROM Cache WHERE cacheFileName=?";

	public CacheDBAgent( SQLiteOpenHelper dbHelper ) {
		super( dbHelper );
	}

	/**
	 * Returns at most 256 unlocked records, oldest modifiedTime first, or an empty list. Division
	 * conditions must come before ORDER BY, so the query is split at its last " ORDER BY ",
	 * conditions are joined with AND to the existing WHERE, and the tail is put back. For ("a",
	 * "", "b") it becomes "... WHERE locked='false' AND division1='a' AND division3='b' ORDER BY
	 * modifiedTime LIMIT 256".
	 */
	public ArrayList<Cache> findCacheFilesByDivision( final String... division ) {
		SqlTask<ArrayList<Cache>> task = new SqlTask<ArrayList<Cache>>( dbHelper.getWritableDatabase() ) {

			@Override
			public ArrayList<Cache> doExecute() {
				ArrayList<Cache> list = new ArrayList<Cache>();
				String sql = getSql( GET_CACHE_LIST_SQL, Cache.CacheTable.COLUMES );
				int orderByIndex = sql.lastIndexOf( " ORDER BY " );
				sql = appendDivisionConditon( sql.substring( 0, orderByIndex ), true, division ) + sql.substring( orderByIndex );

				Cursor cursor = rawQuery( sql, new String[] {} );

				if( cursor != null && cursor.moveToFirst() ) {
					do {
						Cache cache = new Cache( cursor );
						list.add( cache );
					} while( cursor.moveToNext() );
				}

				return list;
			}

		};
		return task.execute();
	}

	public long getLastModifiedTime() {

		SqlTask<Long> task = new SqlTask<Long>( dbHelper.getWritableDatabase() ) {

			@Override
			public Long doExecute() {
				// Stays 0 when the cursor is null or has no row.
				Long count = 0L;

				Cursor cursor = rawQuery( CacheDBAgent.MAX_MODIFIED_TIME, new String[] {} );

				if( cursor != null && cursor.moveToFirst() ) {
					count = cursor.getLong( 0 );
				}

				return count;
			}

		};
		return task.execute();
	}

	public boolean deleteAllCache( final String... division ) {
		SqlTask<Boolean> task = new SqlTask<Boolean>( dbHelper.getWritableDatabase() ) {
			@Override
			public Boolean doExecute() {
				// The DELETE has no WHERE of its own, so the first non-empty division starts one;
				// with no divisions every row is removed.
				String sql = appendDivisionConditon( CLEAR_CACHE_SQL, false, division );
				return execSQL( sql );
			}
		};
		return task.execute();

	}

	public long getSumCacheSize() {

		SqlTask<Long> task = new SqlTask<Long>( dbHelper.getWritableDatabase() ) {

			@Override
			public Long doExecute() {
				Long sum = 0L;

				Cursor cursor = rawQuery( CacheDBAgent.GET_SUMCACHESIZE_SQL, new String[] {} );

				if( cursor != null && cursor.moveToFirst() ) {
					sum = cursor.getLong( 0 );
				}

				return sum;
			}

		};
		return task.execute();
	}

	public Cache findCacheByName( final String cacheFileName, final String... division ) {
		SqlTask<Cache> task = new SqlTask<Cache>( dbHelper.getWritableDatabase() ) {

			@Override
			public Cache doExecute() {
				Cache result = null;
				String sql = getSql( FIND_CACHE_BY_NAME_SQL, Cache.CacheTable.COLUMES );
				// The name is bound as the single ? parameter and the division values are inlined
				// after it. Only the first matching row is read, and null is returned when none
				// matches.
				sql = appendDivisionConditon( sql, true, division );

				Cursor cursor = rawQuery( sql, new String[] {cacheFileName} );

				if( cursor != null && cursor.moveToFirst() ) {
					result = new Cache( cursor );
				}

				return result;
			}

		};
		return task.execute();
	}

	/**
	 * Appends "divisionN='value'" conditions for up to three non-empty division values
	 */
	private static String appendDivisionConditon( String sql, boolean hasWhereCondition, String... division ) {
		// Null or no values leave the query unchanged.
		if( division == null || division.length == 0 ) {
			return sql;
		}

		// Only the first three entries are looked at and extra ones are ignored. A null or empty
		// entry is skipped without shifting the column number, so ("", "x") yields division2='x'.
		for( int i = 0; i < 3; i++ ) {
			if( division.length > i && !TextUtils.isEmpty( division[i] ) ) {
				if( !hasWhereCondition ) {
					sql += " WHERE ";
				} else {
					sql += " AND ";
				}
				// escape single quotes so the value stays inside the SQL literal
				sql += "division" + ( i + 1 ) + "='" + division[i].replace( "'", "''" ) + "'";
				hasWhereCondition = true;
			}
		}

		return sql;
	}
}
