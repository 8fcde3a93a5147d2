/*
 * Reads and writes the Device, DeviceType and Favorite tables through SqlTask objects from
 * DatabaseAgent: each public method wraps its SQL in an anonymous task built on the helper's
 * writable database and returns a result derived from task.execute(). Device lookups load the
 * device row first and then resolve its DeviceType with a second query on the same task, through
 * the private getDeviceTypeById helper. Favorites are keyed by orionDeviceId plus virtualPath.
 * insertFavorite counts a device's favorites, may evict the one with the earliest markDate, and
 * then updates or inserts. Query templates holding [COLUMES] always pass through getSql with a
 * table's column set, while the COUNT and virtualPath templates are run as written.
 */
package com.selrovik.common.core.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.miocrawlerdb.Favorite;
import com.selrovik.common.core.miocrawlerdb.FavoriteResultSet;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.database.DatabaseAgent;

import java.util.ArrayList;

/**
 * Holds no state of its own; every method works through the dbHelper it receives from
 * DatabaseAgent.
 */
public class DeviceDBAgent extends DatabaseAgent {
	/**
	 * Each ? is bound positionally from a selectionArgs array, in the order it appears in the
	 * statement.
	 */
	private static final String SQL_GET_DEVICE_BY_ORIONDEVICEID = "SELECT [COLUMES] FROM Device WHERE orionDeviceId = ?";
	private static final String SQL_GET_DEVICE_BY_ORIONDEVICEID_AND_SERVERADDRESS = "SELECT [COLUMES] FROM Device WHERE orionDeviceId = ? AND serverAddress = ?";
	private static final String SQL_GET_DEVICE_BY_ID = "SELECT [COLUMES] FROM Device WHERE id = ?";
	/**
	 * Counts devices other than the given id whose name matches. Because LIKE is used, % and _ in
	 * the bound name act as wildcards, and ASCII letters compare case-insensitively in SQLite.
	 */
	private static final String SQL_GET_DEVICE_NAME_COUNT = "SELECT COUNT(id) FROM Device WHERE id <> ? AND deviceName LIKE ?";
	private static final String SQL_GET_ALL_DEVICE = "SELECT [COLUMES] FROM Device ORDER BY createdDate";
	private static final String SQL_GET_ALL_DEVICE_TYPE = "SELECT [COLUMES] FROM DeviceType";
	private static final String SQL_GET_DEVICE_TYPE_BY_TECHNOLOGY = "SELECT [COLUMES] FROM DeviceType WHERE orion_device_type_id = ?";
	private static final String SQL_GET_DEVICE_TYPE_BY_ID = "SELECT [COLUMES] FROM DeviceType WHERE id = ?";
	private static final String SQL_GET_DEVICE_TYPE_BY_TYPE_NAME = "SELECT [COLUMES] FROM DeviceType WHERE typeName = ?";

	private static final String SQL_GET_ALL_FAVORITE_BY_DEVICE = "SELECT [COLUMES] FROM Favorite WHERE orionDeviceId = ?";
	private static final String SQL_GET_ALL_FAVORITE_PATH_BY_DEVICE = "SELECT virtualPath FROM Favorite WHERE orionDeviceId = ?";
	private static final String SQL_CHECK_FAVORITE_EXIST = "SELECT COUNT(id) FROM Favorite WHERE orionDeviceId = ? AND virtualPath = ?";
	/**
	 * Placeholders are bound in the order new name, new path, device id, old path, and
	 * updateSingleFavoriteWihtNewName passes its arguments in exactly that order.
	 */
	private static final String SQL_UPDATE_FAVORITE = "UPDATE Favorite SET name=?, virtualPath=? WHERE orionDeviceId=? AND virtualPath=?";
	private static final String SQL_GET_FAVORITE_COUNT = "SELECT COUNT(id) FROM Favorite WHERE orionDeviceId = ?";
	/**
	 * ORDER BY markDate with limit 0, 1 yields the single favorite with the smallest markDate,
	 * which insertFavorite evicts.
	 */
	private static final String SQL_GET_FIRST_FAVORITE = "select [COLUMES] FROM Favorite WHERE orionDeviceId=? ORDER BY markDate limit 0, 1";

	public DeviceDBAgent(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public ArrayList<DeviceType> getAllDeviceTypes() {
		// Reads also go through the writable database; every task in this class is built on
		// getWritableDatabase.
		SqlTask<ArrayList<DeviceType>> task = new SqlTask<ArrayList<DeviceType>>(
				dbHelper.getWritableDatabase()) {

			@Override
			public ArrayList<DeviceType> doExecute() {
				ArrayList<DeviceType> deviceTypes = new ArrayList<DeviceType>();
				String stm = getSql(SQL_GET_ALL_DEVICE_TYPE, DeviceType.DeviceTypeTable.COLUMES);
				String[] selectionArgs = {};
				Cursor c;
				// Chooses between the task's own rawQuery and the instrumentation wrapper; both
				// receive the same statement and arguments, and the same switch appears before
				// every query below.
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(stm, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, stm, selectionArgs);
				}

				// A null cursor or a result with no rows leaves the list empty rather than
				// returning null.
				if (c != null && c.moveToFirst()) {
					do {
						DeviceType dt = new DeviceType(c);
						deviceTypes.add(dt);
					} while (c.moveToNext());
				}
				
				return deviceTypes;
			}
		};
		return task.execute();
	}

	/**
	 * Runs on the caller's task, so the type lookup shares the query path of the device lookup
	 * that needs it. Returns null for a null id or when no type row matches.
	 */
	private DeviceType getDeviceTypeById(SqlTask<?> task, final String id) {
		DeviceType d = null;
		if (id == null) {
			return null;
		}

		String sql = getSql(SQL_GET_DEVICE_TYPE_BY_ID, DeviceType.DeviceTypeTable.COLUMES);
		String[] selectionArgs = { id };
		Cursor cursor;
		if (!((Object) task instanceof SQLiteDatabase)) {
			cursor = task.rawQuery(sql, selectionArgs);
		} else {
			cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)task, sql, selectionArgs);
		}

		// Only the first row is read.
		if (cursor != null && cursor.moveToFirst()) {
			d = new DeviceType(cursor);
		}

		return d;
	}

	/**
	 * Same shape as getDeviceTypeById, but matches on typeName and returns null for a null name.
	 */
	private DeviceType getDeviceTypeByTypeName(SqlTask<?> task,
			final String typeName) {
		DeviceType d = null;

		if (typeName == null) {
			return null;
		}

		String sql = getSql(SQL_GET_DEVICE_TYPE_BY_TYPE_NAME,
				DeviceType.DeviceTypeTable.COLUMES);
		String[] selectionArgs = { typeName };
		Cursor cursor;
		if (!((Object) task instanceof SQLiteDatabase)) {
			cursor = task.rawQuery(sql, selectionArgs);
		} else {
			cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)task, sql, selectionArgs);
		}

		if (cursor != null && cursor.moveToFirst()) {
			d = new DeviceType(cursor);
		}

		return d;
	}

	/**
	 * Returns null when no device row has this id. Otherwise the device carries its DeviceType,
	 * which is itself null when deviceTypeId is null or matches no type.
	 */
	public Device getDeviceById(final String id) {
		SqlTask<Device> task = new SqlTask<Device>(dbHelper.getWritableDatabase()) {

			@Override
			public Device doExecute() {
				Device d = null;

				String sql = getSql(SQL_GET_DEVICE_BY_ID, Device.DeviceTable.COLUMES);
				String[] selectionArgs = { id };
				Cursor cursor;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(sql, selectionArgs);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, sql, selectionArgs);
				}

				if (cursor != null && cursor.moveToFirst()) {
					d = new Device(cursor);
					// Passing this hands the helper the running SqlTask, so the type query runs
					// inside the same task.
					d.deviceType = getDeviceTypeById(
							(DatabaseAgent.SqlTask<?>) this, d.deviceTypeId);
				}
				return d;
			}
		};
		return task.execute();
	}

	/**
	 * With no ORDER BY, when several rows share the orionDeviceId, which of them is returned is
	 * not fixed.
	 */
	public Device findDeviceByOrionDeviceId(final String orionDeviecId) {
		SqlTask<Device> task = new SqlTask<Device>(dbHelper.getWritableDatabase()) {

			@Override
			public Device doExecute() {
				Device d = null;

				String sql = getSql(SQL_GET_DEVICE_BY_ORIONDEVICEID,
						Device.DeviceTable.COLUMES);
				String[] selectionArgs = { orionDeviecId };
				Cursor cursor;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(sql, selectionArgs);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, sql, selectionArgs);
				}

				if (cursor != null && cursor.moveToFirst()) {
					d = new Device(cursor);
					d.deviceType = getDeviceTypeById(
							(DatabaseAgent.SqlTask<?>) this, d.deviceTypeId);
				}

				return d;
			}
		};
		return task.execute();
	}

	/**
	 * Both the orion device id and the server address must match exactly. The type is resolved the
	 * same way as in getDeviceById.
	 */
	public Device findDeviceByOrionDeviceIdAndAddress(final String orionDeviecId, final String serverAddress) {
		SqlTask<Device> task = new SqlTask<Device>(dbHelper.getWritableDatabase()) {

			@Override
			public Device doExecute() {
				Device d = null;

				String sql = getSql(SQL_GET_DEVICE_BY_ORIONDEVICEID_AND_SERVERADDRESS,
						Device.DeviceTable.COLUMES);
				String[] selectionArgs = { orionDeviecId, serverAddress };
				Cursor cursor;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(sql, selectionArgs);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, sql, selectionArgs);
				}

				if (cursor != null && cursor.moveToFirst()) {
					d = new Device(cursor);
					d.deviceType = getDeviceTypeById(
							(DatabaseAgent.SqlTask<?>) this, d.deviceTypeId);
				}

				return d;
			}
		};
		return task.execute();
	}
	
	/**
	 * Thin wrapper that runs the private helper inside its own task, so a null id returns null
	 * without querying.
	 */
	public DeviceType findDeviceTypeById(final String deviceTypeId) {
		SqlTask<DeviceType> task = new SqlTask<DeviceType>(
				dbHelper.getWritableDatabase()) {

			@Override
			public DeviceType doExecute() {
				return getDeviceTypeById(
						(DatabaseAgent.SqlTask<?>) this, deviceTypeId);
			}
		};

		return task.execute();
	}

	/**
	 * Thin wrapper over getDeviceTypeByTypeName; a null name returns null without querying.
	 */
	public DeviceType findDeviceTypeByTypeName(final String deviceTypeName) {
		SqlTask<DeviceType> task = new SqlTask<DeviceType>(
				dbHelper.getWritableDatabase()) {

			@Override
			public DeviceType doExecute() {
				return getDeviceTypeByTypeName(
						(DatabaseAgent.SqlTask<?>) this, deviceTypeName);
			}
		};

		return task.execute();
	}


	/**
	 * Matches on orion_device_type_id and returns the first matching type, or null. Unlike the
	 * device lookups, no further query follows.
	 */
	public DeviceType findDeviceTypeByTechnology(final String orionDeviceTypeId) {
		SqlTask<DeviceType> task = new SqlTask<DeviceType>(
				dbHelper.getWritableDatabase()) {

			@Override
			public DeviceType doExecute() {
				DeviceType d = null;

				String sql = getSql(SQL_GET_DEVICE_TYPE_BY_TECHNOLOGY,
						DeviceType.DeviceTypeTable.COLUMES);
				String[] selectionArgs = { orionDeviceTypeId };
				Cursor cursor;
				if (!((Object) this instanceof SQLiteDatabase)) {
					cursor = rawQuery(sql, selectionArgs);
				} else {
					cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, sql, selectionArgs);
				}

				if (cursor != null && cursor.moveToFirst()) {
					d = new DeviceType(cursor);
				}
				return d;
			}
		};
		return task.execute();
	}

	/**
	 * Devices come back ordered by createdDate, each with its type resolved through the same task.
	 */
	public ArrayList<Device> getAllDevices() {
		SqlTask<ArrayList<Device>> task = new SqlTask<ArrayList<Device>>(
				dbHelper.getWritableDatabase()) {

			@Override
			public ArrayList<Device> doExecute() {
				ArrayList<Device> devices = new ArrayList<Device>();
				String stm = getSql(SQL_GET_ALL_DEVICE, Device.DeviceTable.COLUMES);
				String[] selectionArgs = {};
				Cursor c;
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(stm, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, stm, selectionArgs);
				}

				if (c != null && c.moveToFirst()) {
					do {
						Device device = new Device(c);
						// A null or empty type id skips the extra query and leaves deviceType
						// unset. getDeviceById has no such guard and would query with an empty
						// string.
						if (!TextUtils.isEmpty(device.deviceTypeId)) {
							device.deviceType = getDeviceTypeById(
									(DatabaseAgent.SqlTask<?>) this,
									device.deviceTypeId);
						}
						devices.add(device);
					} while (c.moveToNext());
				}

				return devices;
			}
		};
		return task.execute();
	}

	/**
	 * True when another device already has a matching name. Passing the device's own id excludes
	 * its row, so keeping a device's current name does not count as taken.
	 */
	public boolean existDeviceName(final String id, final String name) {
		SqlTask<Integer> task = new SqlTask<Integer>(
				dbHelper.getWritableDatabase()) {
			@Override
			public Integer doExecute() {
				int count = 0;
				// A null id is replaced by "-1" so the id <> ? clause always has a bound value;
				// the count then leaves out only a row whose id is "-1".
				String deviceId = "-1";
				if (id != null) {
					deviceId = id;
				}
				String[] selectionArgs = { deviceId, name };
				Cursor c;
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(SQL_GET_DEVICE_NAME_COUNT, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, SQL_GET_DEVICE_NAME_COUNT, selectionArgs);
				}

				if ((c != null) && c.moveToFirst()) {
					count = c.getInt(0);
				}

				return count;
			}
		};
		// Any count above zero means the name is taken.
		return task.execute() > 0;
	}

	/**
	 * Appends an ORDER BY clause: 1 sorts by upper(name) descending, 2 by markDate ascending, 3 by
	 * markDate descending, and any other value, for example 0 or 7, by upper(name) ascending. The
	 * clause follows a newline, so the template must end where ORDER BY is valid.
	 */
	private String appendFavoriteByOrder(String syntax, int iOrder){
		StringBuilder sql = new StringBuilder(syntax);
		String sqlByOrder = "";
		switch (iOrder) {
		case 1:
			sqlByOrder = "\n ORDER BY upper(name) DESC";
			break;
		case 2:
			sqlByOrder = "\n ORDER BY upper(markDate) ASC";
			break;
		case 3:
			sqlByOrder = "\n ORDER BY upper(markDate) DESC";
			break;
		default:
			sqlByOrder = "\n ORDER BY upper(name) ASC";
			break;
		}
		sql.append(sqlByOrder);
		return sql.toString();
	}

	/**
	 * Returns the device's favorites as PhotoFile entries in the order chosen by mode. Each entry
	 * gets favoriteState 12 and the given transCode before it is added.
	 */
	public ArrayList<PhotoFile> getAllFavorites(final String orionDeviceId,
			final int mode, final String transCode) {
		SqlTask<ArrayList<PhotoFile>> task = new SqlTask<ArrayList<PhotoFile>>(
				dbHelper.getWritableDatabase()) {
			@Override
			public ArrayList<PhotoFile> doExecute() {
				ArrayList<PhotoFile> photos = new ArrayList<PhotoFile>();
				String stm = getSql(SQL_GET_ALL_FAVORITE_BY_DEVICE,
						Favorite.FavoriteTable.COLUMES);

				//SORT
				stm = appendFavoriteByOrder(stm, mode);

				String[] selectionArgs = { orionDeviceId };
				Cursor c;
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(stm, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, stm, selectionArgs);
				}
				if (c != null && c.moveToFirst()) {
					do {
						Favorite photo = new Favorite(c);
						photo.favoriteState = 12;
						photo.setTranscode(transCode);
						photos.add(photo);
					} while (c.moveToNext());
				}

				return photos;
			}
		};
		return task.execute();
	}

	/**
	 * Reads only the virtualPath column, by index 0, with no ORDER BY, so the order is not fixed.
	 */
	public ArrayList<String> getAllFavoritesVirtualPath(
			final String orionDeviceId) {
		SqlTask<ArrayList<String>> task = new SqlTask<ArrayList<String>>(
				dbHelper.getWritableDatabase()) {
			@Override
			public ArrayList<String> doExecute() {
				ArrayList<String> virtualPaths = new ArrayList<String>();

				String[] selectionArgs = { orionDeviceId };
				Cursor c;
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(SQL_GET_ALL_FAVORITE_PATH_BY_DEVICE, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, SQL_GET_ALL_FAVORITE_PATH_BY_DEVICE, selectionArgs);
				}
				if (c != null && c.moveToFirst()) {
					do {
						String path = c.getString(0);
						virtualPaths.add(path);
					} while (c.moveToNext());
				}

				return virtualPaths;
			}
		};

		return task.execute();
	}

	/**
	 * Deletes every favorite of the device in one rawDelete call; the Boolean comes straight from
	 * rawDelete.
	 */
	public boolean removeFavoritesByDevice(final String orionDeviceId) {
		SqlTask<Boolean> task = new SqlTask<Boolean>(
				dbHelper.getWritableDatabase()) {

			@Override
			public Boolean doExecute() {
				String whereClause = "orionDeviceId = ?";
				String[] whereArgs = { orionDeviceId };
				return rawDelete("Favorite", whereClause, whereArgs);
			}
		};

		return task.execute();

	}

	/**
	 * Deletes by the same device-plus-path key that checkFavoriteExist and insertFavorite use.
	 */
	public boolean removeSingleFavorite(final String orionDeviceId,
			final String virtualPath) {
		SqlTask<Boolean> task = new SqlTask<Boolean>(
				dbHelper.getWritableDatabase()) {

			@Override
			public Boolean doExecute() {
				String whereClause = "orionDeviceId = ? AND virtualPath = ?";
				String[] whereArgs = { orionDeviceId, virtualPath };
				return rawDelete("Favorite", whereClause, whereArgs);
			}
		};

		return task.execute();

	}

	/**
	 * True when at least one favorite has this device and path.
	 */
	public boolean checkFavoriteExist(final String orionDeviceId,
			final String path) {
		SqlTask<Integer> task = new SqlTask<Integer>(
				dbHelper.getWritableDatabase()) {
			@Override
			public Integer doExecute() {
				int count = 0;
				String[] selectionArgs = { orionDeviceId, path };
				Cursor c;
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(SQL_CHECK_FAVORITE_EXIST, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, SQL_CHECK_FAVORITE_EXIST, selectionArgs);
				}

				if ((c != null) && c.moveToFirst()) {
					count = c.getInt(0);
				}

				return count;
			}
		};
		return task.execute() > 0;
	}

	/**
	 * Updates the row found by the favorite's current device id and virtual path, using
	 * toUpdateContentValues. Returns true when at least one row changed, so an unknown path yields
	 * false and inserts nothing.
	 */
	public boolean updateSingleFavorite(final Favorite favorite) {
		SqlTask<Integer> task = new SqlTask<Integer>(
				dbHelper.getWritableDatabase()) {

			@Override
			protected Integer doExecute() {
				String table = favorite.getTableName();
				ContentValues value = favorite.toUpdateContentValues();

				String whereClause = "orionDeviceId = ? AND virtualPath = ?";
				String[] whereArgs = { favorite.orionDeviceId,
						favorite.getVirtualPath() };
				int result = 0;
				// Works on the task's db directly, choosing between the plain update and the
				// instrumentation wrapper with the same arguments.
				if (!(db instanceof SQLiteDatabase)) {
					result = db.update(table, value, whereClause, whereArgs);
				} else {
					result = SQLiteInstrumentation.update((SQLiteDatabase)db, table, value, whereClause, whereArgs);
				}

				return result;
			}
		};
		return task.execute() > 0;
	}

	/**
	 * Renames a favorite and can move it to a new path in one statement; the row is found by its
	 * old path.
	 */
	public boolean updateSingleFavoriteWihtNewName(final String orionDeviceId,
			final String pathOld, final String pathNew, final String newName) {
		SqlTask<Boolean> task = new SqlTask<Boolean>(
				dbHelper.getWritableDatabase()) {

			@Override
			protected Boolean doExecute() {
				return execSQL(SQL_UPDATE_FAVORITE, newName, pathNew,
						orionDeviceId, pathOld);
			}
		};
		return task.execute();
	}

	/**
	 * For example, with Max_Favorite_Count 3 and three stored favorites, the favorite with the
	 * earliest markDate is deleted and returned in the result, and the new one is then inserted,
	 * leaving three. One call evicts at most one row, because the eviction query is limited to a
	 * single favorite.
	 */
	public FavoriteResultSet insertFavorite(final Favorite favorite,
			final int Max_Favorite_Count) {
		SqlTask<FavoriteResultSet> task = new SqlTask<FavoriteResultSet>(
				dbHelper.getWritableDatabase()) {

			@Override
			public FavoriteResultSet doExecute() {
				int count = 0;
				FavoriteResultSet result = new FavoriteResultSet();
				String[] selectionArgs = { favorite.orionDeviceId };
				Cursor c;
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(SQL_GET_FAVORITE_COUNT, selectionArgs);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, SQL_GET_FAVORITE_COUNT, selectionArgs);
				}

				// The count stored in the result is the number of favorites before any eviction or
				// insert.
				if ((c != null) && c.moveToFirst()) {
					count = c.getInt(0);
					result.setCount(count);
				}

				String table = favorite.getTableName();
				ContentValues value = favorite.toContentValues();

				// Limit reached: drop the oldest favorite of this device
				if (count >= Max_Favorite_Count) {
					String removeSQL = getSql(SQL_GET_FIRST_FAVORITE,
							Favorite.FavoriteTable.COLUMES);
					String[] selectionArgs2 = { favorite.orionDeviceId };
					Cursor cursor;
					if (!((Object) this instanceof SQLiteDatabase)) {
						cursor = rawQuery(removeSQL, selectionArgs2);
					} else {
						cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, removeSQL, selectionArgs2);
					}

					if ((cursor != null) && cursor.moveToFirst()) {
						// The evicted favorite is kept in the result, so the caller can see what
						// was removed. It is then deleted by its own device id and path.
						result.setFavorite(new Favorite(cursor));

						String whereClause = "orionDeviceId = ? AND virtualPath = ?";
						String[] whereArgs = {
								result.getFavorite().orionDeviceId,
								result.getFavorite().getVirtualPath() };

						rawDelete("Favorite", whereClause, whereArgs);
					}

				}

				// This existence check runs after eviction. An existing row for the same path is
				// therefore updated rather than duplicated, and the eviction above still happens
				// in that case.
				String[] selectionArgs3 = { favorite.orionDeviceId,
						favorite.getVirtualPath() };
				if (!((Object) this instanceof SQLiteDatabase)) {
					c = rawQuery(SQL_CHECK_FAVORITE_EXIST, selectionArgs3);
				} else {
					c = SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)this, SQL_CHECK_FAVORITE_EXIST, selectionArgs3);
				}

				if ((c != null) && c.moveToFirst()) {
					count = c.getInt(0);
				}
				// Updating keeps a single row per device and path; when no row matches, a new one
				// is inserted from toContentValues.
				if (count > 0) {
					String whereClause = "orionDeviceId = ? AND virtualPath = ?";
					String[] whereArgs = { favorite.orionDeviceId,
							favorite.getVirtualPath() };

					if (!(db instanceof SQLiteDatabase)) {
						db.update(table, value, whereClause, whereArgs);
					} else {
						SQLiteInstrumentation.update((SQLiteDatabase)db, table, value, whereClause, whereArgs);
					}
				} else {
					if (!(db instanceof SQLiteDatabase)) {
						db.insert(table, null, value);
					} else {
						SQLiteInstrumentation.insert((SQLiteDatabase)db, table, null, value);
					}
				}

				// The result holds the pre-insert count and, when eviction happened, the removed
				// favorite. The return values of the insert and update calls are not checked.
				return result;
			}
		};
		return task.execute();
	}

}
