/*
 * Keeps a singleton SQLite store with two tables: cache holds file paths with a use counter and a
 * size, and UserDevice holds registered devices keyed by a "username_serverType" string. Each
 * database method wraps its SQL in an SqlTask and runs it through the synchronized execute
 * override, so the tasks built here run one at a time on this instance. Read methods go through
 * typed helpers that turn an error or a null result into an empty or zero value. The cache
 * modifiedTime is a counter, not a clock time: it is seeded from the stored maximum at
 * construction and raised on each cache insert or update, so ordering by it lists the least
 * recently touched files first. The nested open helper builds the schema from a raw resource
 * script and migrates older schema versions.
 */
package com.prinetor.core;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.Cache;
import com.prinetor.model.NasDevice;
import com.prinetor.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CacheDBManager extends BaseDatabaseService {
	/**
	 * Used as the user part of the key for rows added by insertWDTVDevice instead of a login name;
	 * getDevicesFromRecord gives any row whose userName starts with it technology type 1.
	 */
	public static final String ORION_USERNAME = "[WDTV]";
	/**
	 * Marks demo rows in deviceId. The device queries below repeat this literal inside their SQL
	 * rather than binding the constant, so a change here must also be made in those strings.
	 */
	public static final String DEMO_DEVICE_ID = "[DEMO]";
	
	private static final String tag = "CacheDBManager";
	
	/**
	 * Caps how many paths getCacheFileNameList returns; it is concatenated into
	 * GET_CACHE_FILE_LIST_SQL when the class loads.
	 */
	private static final int MAX_LIMIT = 256;
	private static CacheDBManager instance;
	private final CacheDbOpenHelper helper;
	/**
	 * Source of cache modifiedTime values; incrementAndGet gives each write a value above every
	 * stored one, e.g. a stored max of 41 makes the next insert 42 and a following update 43.
	 */
	private final AtomicLong lastModifiedTime;
	
	/**
	 * OR REPLACE makes a conflicting row be replaced instead of the insert failing, so re-adding a
	 * path resets its counter and size.
	 */
	private static String INSERT_CACHE_SQL = 
		"INSERT OR REPLACE INTO cache (cacheFileName, modifiedTime, fileSize) VALUES (?, ?, ?)";
	private static String UPDATE_CACHE_SQL = 
		"UPDATE cache SET modifiedTime = ? WHERE cacheFileName = ?";
	private static String DELETE_CACHE_SQL = 
		"DELETE FROM cache WHERE cacheFileName = ?";
	/**
	 * An aggregate query, so it returns one row even when the table is empty.
	 */
	private static String GET_SUMCACHESIZE_SQL = 
		"SELECT SUM(fileSize) sumFileSize FROM cache";
	private static String CLEAR_CACHE_SQL =
		"DELETE FROM cache";
	private static String MAX_MODIFIED_TIME = 
		"SELECT MAX(modifiedTime) maxModifiedTime FROM cache";
	/**
	 * Lowest counter first, so the least recently inserted or updated files come first, at most
	 * MAX_LIMIT of them.
	 */
	private static String GET_CACHE_FILE_LIST_SQL = 
		"SELECT cacheFileName FROM cache ORDER BY modifiedTime LIMIT " + MAX_LIMIT;
	private static String DELETE_ALL_DEVICE_SQL = 
		"DELETE FROM UserDevice";
	private static String DELETE_DEVICE_SQL = 
		"DELETE FROM UserDevice WHERE userName = ? AND deviceName = ?";
	private static String DELETE_DEVICE_SQL_BY_USERNAME = 
		"DELETE FROM UserDevice WHERE userName = ?";
	/**
	 * insertDevice binds its seventh value, orderNumber, to registerPhoneName, so for these rows
	 * that column holds an order number that getDevicesFromRecord parses back.
	 */
	private static String INSERT_DEVICE_SQL = 
		"INSERT INTO UserDevice " +
		"(userName, deviceName, deviceId, helpLink, clientVersion, technologyVersion, registerPhoneName) VALUES " +
		"(?, ?, ?, ?, ?, ?, ?)";
	/**
	 * The thirteen placeholders match the order of the array built in insertWDTVDevice; the two
	 * must change together.
	 */
	private static String INSERT_ORION_DEVICE_SQL =
		"INSERT INTO UserDevice(userName,deviceName,deviceId,deviceUserId,deviceUserAuth,deviceSubdomain,deviceLocalIP, helpLink, registerPhoneName, clientVersion, technologyVersion, deviceType, iconPath) VALUES "+
		"(?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * This column order sets the cursor indexes 0 to 13 that getDevicesFromRecord reads, so adding
	 * or reordering a column here needs the same change there.
	 */
	private static String ALL_FIELD_OF_USER_DEVICE = 
		"username, deviceName, deviceId, deviceUserId, deviceUserAuth, deviceSubdomain, deviceLocalIP, helpLink, rootFolder, " +
		"registerPhoneName, clientVersion, technologyVersion, deviceType, iconPath";
	/**
	 * Keeps rows with no deviceId or a deviceId other than the demo marker, sorted by
	 * registerPhoneName, where insertDevice and updateMionetOrder store order numbers.
	 */
	private static String FIND_DEVICE_BY_USER_SQL = 
		"SELECT " + ALL_FIELD_OF_USER_DEVICE + " FROM UserDevice WHERE userName = ? AND (deviceId IS NULL OR (NOT deviceId IS NULL AND deviceId <> '[DEMO]')) ORDER BY registerPhoneName";
	private static String FIND_DEMO_DEVICE_BY_USER_SQL =
		"SELECT " + ALL_FIELD_OF_USER_DEVICE + " FROM UserDevice WHERE userName = ? AND deviceId = '[DEMO]'";
	private static String FIND_DEVICE_BY_DEVICE_ID_SQL = 
		"SELECT " + ALL_FIELD_OF_USER_DEVICE + " FROM UserDevice WHERE userName = ? AND deviceId = ?";
	private static String FIND_DEVICE_BY_USER_ID_SQL = 
		"SELECT " + ALL_FIELD_OF_USER_DEVICE + " FROM UserDevice WHERE userName = ? AND deviceId = ? AND deviceUserId = ?";
	private static String FIND_ALL_DEVICE = 
		"SELECT  " + ALL_FIELD_OF_USER_DEVICE + " FROM UserDevice WHERE userName = ?";
	private static String UPDATE_DEVICE_USER_PHONE =
		"UPDATE UserDevice SET registerPhoneName = ? WHERE username = ? AND deviceId = ? AND deviceUserId = ?";
	/**
	 * Matches on subdomain, device user id and auth only, not on the userName key, so it can
	 * change rows of any user and server type.
	 */
	private static String UPDATE_DEVICE_TECHNOLOGY_TYPE = 
		"UPDATE UserDevice SET technologyVersion = ? WHERE deviceSubdomain = ? AND deviceUserId = ? AND deviceUserAuth = ?";
	private static String UPDATE_DEVICE_NAME_AND_ACCESS_ADDRESS = 
		"UPDATE UserDevice SET deviceName = ?, deviceSubdomain = ?, deviceLocalIP = ?  WHERE username = ? AND deviceId = ? AND deviceUserId = ?"; 
	/**
	 * Matches by device name under one key and skips demo rows; the new order number goes into
	 * registerPhoneName.
	 */
	private static String UPDATE_DEVICE_MIONET_ORDER = 
		"UPDATE UserDevice SET registerPhoneName = ? WHERE username = ? AND deviceName = ? AND (deviceId IS NULL OR (NOT deviceId IS NULL AND deviceId <> '[DEMO]'))";	
	private static String DELETE_DEVICE_BY_DEVICE_ID_SQL = 
		"DELETE FROM UserDevice WHERE userName = ? AND deviceId = ? AND deviceUserId = ?";
	/**
	 * Counts rows with a null deviceId whose userName matches the LIKE pattern that
	 * getCountOfMionet builds from the server type.
	 */
	private static String GET_COUNT_OF_MIONET_DEVICES = 
		"SELECT COUNT(1) FROM UserDevice WHERE userName LIKE ? AND deviceId IS NULL";
	private static String UPDATE_ROOT_FOLDER = 
		"UPDATE UserDevice SET rootFolder = ? WHERE username = ? AND deviceId = ?";
	private static String UPDATE_LOCAL_IP =
		"UPDATE UserDevice SET deviceLocalIP = ? WHERE username = ? AND deviceId = ?";
	/**
	 * Uses the same LIKE pattern as the count query, so it removes null-deviceId rows for every
	 * user name matching that server type.
	 */
	private static String DELETE_MIONET_DEVICE_SQL = 
		"DELETE FROM UserDevice WHERE deviceId IS NULL and userName like ? ";
	
	/**
	 * The helper is assigned first because the query that seeds the counter needs the database;
	 * getLongResult makes the seed 0 if that query fails or returns nothing.
	 */
	private CacheDBManager() {
        this.helper = new CacheDbOpenHelper();
        this.lastModifiedTime = new AtomicLong(this.getLastModifiedTime());
    }

	/**
	 * Lazy singleton; the static synchronized method locks the class, so two threads can't both
	 * construct an instance.
	 */
	public synchronized static final CacheDBManager getInstance() {
        if (null == instance) {
        	instance = new CacheDBManager();
        }
        return instance;
    }

    @Override
	public SQLiteDatabase openSQLiteDatabase() {
	    return helper.getWritableDatabase();
	}
    
    public void deleteAllDevice() {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				// No WHERE clause and no arguments, so this removes device rows of every user and
				// server type.
				execSQL(DELETE_ALL_DEVICE_SQL, null);
				return null;
			}
		};
		execute(task);
    }
    
	/**
	 * Synchronized on this instance, so the tasks built in this class, including those run by the
	 * typed result helpers, never run at the same time.
	 */
	@Override
	public synchronized Object execute(SqlTask task) {
		return super.execute(task);
	}

	public void deleteDevice(final String username, final int serverType, final String deviceName) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				// The key joins user name and server type with an underscore, e.g. "alice" and 2
				// give "alice_2"; every UserDevice query here builds it the same way.
				execSQL(DELETE_DEVICE_SQL, new String[] {username + "_" + serverType, deviceName});
				return null;
			}
		};    		
		execute(task);
    }

	public void deleteDeviceByUserName(final String username, final int serverType) {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(DELETE_DEVICE_SQL_BY_USERNAME, new String[] {username + "_" + serverType});
				return null;
			}
		};
		execute(task);
	}
	
	public void deleteOrionDeviceById(final String username, final int serverType, final String deviceId, final String deviceUserId) {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(DELETE_DEVICE_BY_DEVICE_ID_SQL, new String[] {username + "_" + serverType, deviceId, deviceUserId});
				return null;
			}
		};
		execute(task);
	}
	
	public void deleteMionetDevice(final int serverType) {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				// The pattern is a leading % followed by "_" and the server type, so it is not
				// tied to one user name.
				execSQL(DELETE_MIONET_DEVICE_SQL, new String[] {"%" + "_" + serverType});
				return null;
			}
		};
		execute(task);
	}
	
	/**
	 * The orderNumber argument is stored as text in registerPhoneName.
	 */
	public void insertDevice(final String username, final int serverType, final String deviceName, final String deviceId, 
			final String helpLink, final String clientVersion, final String technologyVersion, final int orderNumber) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(INSERT_DEVICE_SQL, new String[] {username + "_" +serverType, deviceName, deviceId, helpLink, 
				clientVersion, technologyVersion, String.valueOf(orderNumber)});
				return null;
			}
		};
		execute(task);
    }
	
	/**
	 * Rows are stored under ORION_USERNAME rather than a user name, e.g. serverType 1 gives the
	 * key "[WDTV]_1"; readers must pass that constant as the username to find them.
	 */
	public void insertWDTVDevice(final int serverType, final String deviceName, final String deviceID, final String deviceUserID,
			final String deviceUserAuth, final String deviceSubdomain, final String deviceLocalIP, final String helpLink, 
			final String registerPhoneName, final String clientVersion, final String technologyVersion, final String deviceType, 
			final String iconPath) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(INSERT_ORION_DEVICE_SQL, new String[] {ORION_USERNAME + "_" + serverType, deviceName, deviceID, deviceUserID, deviceUserAuth, deviceSubdomain, 
						deviceLocalIP, helpLink, registerPhoneName, clientVersion, technologyVersion, deviceType, iconPath });
				return null;
			}
		};
		execute(task);
	}
	
    /**
     * Non-demo devices for the key, in registerPhoneName order.
     */
    public List<NasDevice> findDevices(String username, int serverType) {
    	return findDevices(FIND_DEVICE_BY_USER_SQL, username, serverType);
    }
    
    /**
     * Only the rows marked with the demo deviceId.
     */
    public List<NasDevice> findDemoDevices(String username, int serverType) {
    	return findDevices(FIND_DEMO_DEVICE_BY_USER_SQL, username, serverType);
    }

	/**
	 * Reads columns by index in ALL_FIELD_OF_USER_DEVICE order. The NasDevice gets the caller's
	 * username and serverType, not the stored key. Rows under ORION_USERNAME get type 1 and order
	 * 0; others get type 0 and an order parsed from registerPhoneName, e.g. "3" gives 3, while
	 * null or "abc" throw NumberFormatException and give 0.
	 */
	private NasDevice getDevicesFromRecord(Cursor cursor, String username, int serverType) {
		String txtusername = cursor.getString(0);
		String deviceName = cursor.getString(1);
		String deviceID = cursor.getString(2);
		String deviceUserID = cursor.getString(3);
		String deviceUserAuth = cursor.getString(4);
		String subdomain = cursor.getString(5);
		String deviceLocalIP = cursor.getString(6);
		String helpLink = cursor.getString(7);
		String rootFolder = cursor.getString(8);
		String registerPhoneName = cursor.getString(9);
		String clientVersion = cursor.getString(10);
		String technologyVersion = cursor.getString(11);
		String deviceType = cursor.getString(12);
		String iconPath = cursor.getString(13);
		int technolegyType;
		int orderNumber;
		if (txtusername.startsWith(ORION_USERNAME)) {
			technolegyType = 1;
			orderNumber = 0;
		} else {
			technolegyType = 0;
			try {
				orderNumber = Integer.parseInt(registerPhoneName);
			} catch (NumberFormatException e) {
				orderNumber = 0;
			}
		}
		NasDevice device = new NasDevice(username, serverType, deviceName, deviceID, deviceUserID, deviceUserAuth, subdomain,
				deviceLocalIP, technolegyType, helpLink, rootFolder, registerPhoneName, clientVersion, technologyVersion, orderNumber,
				deviceType, iconPath);
		return device;
	}
	
	/**
	 * Runs the given query with the key as its only argument and keeps rows in query order; no
	 * rows give an empty list, and an error gives an empty list through getNasDeviceList.
	 */
	private List<NasDevice> findDevices(final String sql, final String username, final int serverType) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				List<NasDevice> set = new ArrayList<NasDevice>();
				Cursor cursor = rawQuery(sql, new String[] {username + "_" + serverType });
	    		if (null != cursor) {
	    			if (cursor.moveToFirst()) {
	    				do {
							NasDevice device = getDevicesFromRecord(cursor, username, serverType);
	    					set.add(device);
	    				} while (cursor.moveToNext());
	    			}
	    		}
				return set;
			}
		};		
		
		return getNasDeviceList(task);
	}
	
    /**
     * The int count is autoboxed to Integer, which is what getIntegerResult casts to; an error
     * gives 0.
     */
    public int getCountOfMionet(int serverType) {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				int count = 0;
				Cursor cursor = rawQuery(GET_COUNT_OF_MIONET_DEVICES, new String[] {"%" + "_"+ serverType});
	    		if (null != cursor) {
	    			if (cursor.moveToFirst()) {
	    				count = cursor.getInt(0);
	    			}
	    		}
				return count;
			}
		};
		
		return getIntegerResult(task);
    }
	
    /**
     * Only the first matching row is used; no match or an error gives null.
     */
    public NasDevice findOrionDeviceByUserId(final String username, final int serverType, final String deviceId, final String deviceUserId) {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				NasDevice device = null;
				Cursor cursor = rawQuery(FIND_DEVICE_BY_USER_ID_SQL, new String[] {username + "_" +serverType, deviceId, deviceUserId});
	    		if (null != cursor) {
	    			if (cursor.moveToFirst()) {
	    				device = getDevicesFromRecord(cursor, username, serverType);
	    			}
	    		}
				return device;
			}
		};		
		
		return getNasDeviceResult(task);
    }
    
    // Rows with the same device name keep the last one read.
    public Map<String, NasDevice> findOrionDeviceByDeviceId(final String username, final int serverType, final String deviceId) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				Map<String, NasDevice> deviceNames = new HashMap<String, NasDevice>();
				Cursor cursor = rawQuery(FIND_DEVICE_BY_DEVICE_ID_SQL, new String[] {username + "_" +serverType, deviceId});
	    		if (null != cursor) {
	    			if (cursor.moveToFirst()) {
	    				do {
	    					NasDevice device = getDevicesFromRecord(cursor, username, serverType);
	    					deviceNames.put(device.deviceName, device);
	    				} while (cursor.moveToNext()) ;
	    			}
	    		}
				return deviceNames;
			}
		};
		
		return getNasDeviceMapResult(task);
    }
	
	/**
	 * Unlike findDevices, this query has no demo filter, so demo rows are included and keyed by
	 * device name with the rest.
	 */
	public Map<String, NasDevice> findAllOrionDevice(final String username, final int serverType) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				Map<String, NasDevice> deviceNames = new HashMap<String, NasDevice>();
				Cursor cursor = rawQuery(FIND_ALL_DEVICE, new String[] {username + "_" + serverType } );
	    		if (null != cursor) {
	    			if (cursor.moveToFirst()) {
	    				do {
							NasDevice device = getDevicesFromRecord(cursor, username, serverType);
	    					deviceNames.put(device.deviceName, device);
	    				} while (cursor.moveToNext());
	    			}
	    		}
				return deviceNames;
			}
		};
		
		return getNasDeviceMapResult(task);
	}
    
	/**
	 * Reads the largest stored counter; getLongResult turns an error into 0. The constructor calls
	 * this once to seed lastModifiedTime.
	 */
	public long getLastModifiedTime() {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				Long count = 0L;
				Cursor countcursor = rawQuery(MAX_MODIFIED_TIME, null);
	    		if (null != countcursor) {
	    			if (countcursor.moveToFirst()) {
	    				count = countcursor.getLong(0);
	    			}
	    		}
				return count;
			}
		};
		
		return getLongResult(task);
    }
	
	/**
	 * The absolute path is the row's name, the counter gives the next value, and the size is the
	 * file length at this moment.
	 */
	public void insertCache(final Cache cache) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				File file = cache.getFile();
				execSQL(INSERT_CACHE_SQL, new Object[] {file.getAbsolutePath(), lastModifiedTime.incrementAndGet(), file.length()});
				return null;
			}
		};
		execute(task);
	}

	/**
	 * Raising the counter moves the file to the end of the oldest-first list; the stored size is
	 * not refreshed, and a path with no row changes nothing.
	 */
	public void updateCache(final Cache cache) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				File file = cache.getFile();
				execSQL(UPDATE_CACHE_SQL, new Object[] {lastModifiedTime.incrementAndGet(), file.getAbsolutePath()});			
				return null;
			}
		};
		execute(task);
	}
	
	/**
	 * Deletes by the same absolute path that insertCache stored.
	 */
	public void deleteCache(Cache cache) {
		deleteCache(cache.getFile().getAbsolutePath());
	}
	
	public void deleteCache(final String absolutePath) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(DELETE_CACHE_SQL, new Object[] {absolutePath});
				return null;
			}
		};
		execute(task);
	}
	
	/**
	 * Clears every row but not lastModifiedTime, so later values continue above the old ones.
	 */
	public void deleteAllCache() {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(CLEAR_CACHE_SQL, null);
				return null;
			}
		};
		execute(task);
	}
	
    /**
     * Total of the sizes recorded at insert time, not the current file sizes.
     */
    public long getSumCacheSize() {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				Long sum = 0L;
				Cursor countcursor = rawQuery(GET_SUMCACHESIZE_SQL, null);
	    		if (null != countcursor) {
	    			if (countcursor.moveToFirst()) {
	    				sum = countcursor.getLong(0);
	    			}
	    		}
				return sum;
			}
		};
		
		return getLongResult(task);
    }
    
    /**
     * Paths of the least recently touched files first, up to MAX_LIMIT; an error gives an empty
     * list.
     */
    public List<String> getCacheFileNameList() {
    	SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				List<String> list = new LinkedList<String>();
				Cursor countcursor = rawQuery(GET_CACHE_FILE_LIST_SQL, null);
	    		if (null != countcursor) {
	    			if (countcursor.moveToFirst()) {
	    				do {
		    				list.add(countcursor.getString(0));
	    				} while (countcursor.moveToNext());
	    			}
	    		}
				return list;
			}
		};
		
		return getLinkedListResult(task);
    }
	
	/**
	 * Matches by key and deviceId only, so every row for that device under the key gets the new
	 * root folder.
	 */
	public void updateRootFoler(final String rootFolder, final String username, final int serverType, final String deviceId) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(UPDATE_ROOT_FOLDER, new Object[] {rootFolder, username + "_" + serverType, deviceId});
				return null;
			}
		};
		execute(task);
	}

	/**
	 * The phone value is written to registerPhoneName for the one row matching key, deviceId and
	 * deviceUserId.
	 */
	public void updateDeviceUserPhone(final String phone, final String username, final int serverType, final String deviceId, final String deviceUserId) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(UPDATE_DEVICE_USER_PHONE, new Object[] {phone, username + "_" + serverType, deviceId, deviceUserId});
				return null;
			}
		};
		execute(task);
	}

	public void updateDeviceTechnologyType(final String techVersion, final String subdomain, final String deviceUserId, final String deviceUserAuthCode) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(UPDATE_DEVICE_TECHNOLOGY_TYPE, new Object[] { techVersion, subdomain, deviceUserId, deviceUserAuthCode });
				return null;
			}
		};
		execute(task);
	}
	
	/**
	 * Matches on the device's own userName and serverType key plus deviceID and deviceUserID;
	 * lanAddress is written to deviceLocalIP.
	 */
	public void updateDevice(final NasDevice device) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(UPDATE_DEVICE_NAME_AND_ACCESS_ADDRESS, new Object[] {
						device.deviceName, device.subdomain, device.lanAddress, device.userName + "_" + device.serverType, device.deviceID, device.deviceUserID });
				return null;
			}
		};
		execute(task);
	}
	
	/**
	 * The order number is bound as an object into registerPhoneName, matched by device name, as
	 * UPDATE_DEVICE_MIONET_ORDER describes.
	 */
	public void updateMionetOrder(final NasDevice device) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(UPDATE_DEVICE_MIONET_ORDER, new Object[] {device.orderNumber, device.userName + "_" + device.serverType, device.deviceName} );
				return null;
			}
		};
		execute(task);
	}
	
	/**
	 * Matches by key and deviceID, so each row for that device under the key gets the new LAN
	 * address.
	 */
	public void updateLanAddress(final NasDevice device) {
		SqlTask task = new SqlTask() {
			@Override
			public Object execute() {
				execSQL(UPDATE_LOCAL_IP,new Object[] {device.lanAddress, device.userName + "_" + device.serverType, device.deviceID});
				return null;
			}
		};
		execute(task);
	}

	// Runs the task; an error or a null result gives an empty list.
	@SuppressWarnings("unchecked")
	private List<String> getLinkedListResult(SqlTask task) {
		List<String> resultValue = null;
		try {
			Object obj = execute(task);
			if (obj != null) {
				// A task returning another type throws ClassCastException here, which the catch
				// below logs before the empty list is returned.
				resultValue = (List<String>) obj;
			}
		} catch (Exception e) {
			Log.e(tag, "getLinkedListResult", e);
		}
		if (resultValue != null) {
			return resultValue;
		}
		return new LinkedList<String>();
	}

	// Runs the task; an error or a null result gives 0.
	private long getLongResult(SqlTask task) {
		Long resultValue = null;
		try {
			Object obj = execute(task);
			if (obj != null) {
				// getLastModifiedTime and getSumCacheSize both return a Long, which this cast
				// expects.
				resultValue = (Long) obj;
			}
		} catch (Exception e) {
			Log.e(tag, "getLongResult", e);
		}
		if (resultValue != null) {
			return resultValue;
		}
		return 0L;
	}

	// Runs the task; an error or a null result gives an empty map.
	@SuppressWarnings("unchecked")
	private Map<String, NasDevice> getNasDeviceMapResult(SqlTask task) {
		Map<String, NasDevice> resultValue = null;
		try {
			Object obj = execute(task);
			if (obj != null) {
				resultValue = (Map<String, NasDevice>) obj;
			}
		} catch (Exception e) {
			Log.e(tag, "getNasDeviceMapResult", e);
		}
		if (resultValue != null) {
			return resultValue;
		}
		return new HashMap<String, NasDevice>();
	}

	// Runs the task; an error or a null result gives an empty list.
	@SuppressWarnings("unchecked")
	private List<NasDevice> getNasDeviceList(SqlTask task) {
		List<NasDevice> resultValue = null;
		try {
			Object obj = execute(task);
			if (obj != null) {
				resultValue = (List<NasDevice>) obj;
			}
		} catch (Exception e) {
			Log.e(tag, "getNasDeviceList", e);
		}
		if (resultValue != null) {
			return resultValue;
		}
		return new ArrayList<NasDevice>();
	}

	// Runs the task; an error gives null.
	private NasDevice getNasDeviceResult(SqlTask task) {
		NasDevice resultValue = null;
		try {
			Object obj = execute(task);
			if (obj != null) {
				resultValue = (NasDevice) obj;
			}
		} catch (Exception e) {
			Log.e(tag, "getNasDeviceResult", e);
			// Returns at once so an error gives null, like a query with no rows.
			return null;
		}
		return resultValue;
	}

	// Runs the task; an error or a null result gives 0.
	private int getIntegerResult(SqlTask task) {
		Integer resultValue = null;
		try {
			Object obj = execute(task);
			if (obj != null) {
				// getCountOfMionet returns an autoboxed int, which matches this cast.
				resultValue = (Integer) obj;
			}
		} catch (Exception e) {
			Log.e(tag, "getIntegerResult", e);
		}
		if (resultValue != null) {
			return resultValue;
		}
		return 0;
	}

	/**
	 * Inner class; its database file and schema version are fixed in the constructor.
	 */
	private class CacheDbOpenHelper extends SQLiteOpenHelper {
		private static final String tag = "CacheDbOpenHelper";
		
		public CacheDbOpenHelper() {
        	// Version 4: SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
        	// stored version is lower.
        	super(PrineTorApplication.getInstance(), "wd_photos_cache", null, 4);
        }
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(tag, "onCreate .......... " + db.getVersion());
			InputStream input = null;
			BufferedReader reader = null;
			try {
				// The schema comes from a raw resource script rather than SQL in this class.
				input = PrineTorApplication.getInstance().getResources().openRawResource(R.raw.wd_photos_cache);
				reader = new BufferedReader(new InputStreamReader(input));
				String line;
				StringBuilder sql = new StringBuilder();
				// Statements in the script end with ';'
				while (null != (line = reader.readLine())) {
					// A line without ';' is buffered. With one, the text up to and including ';'
					// finishes a statement, e.g. "CREATE TABLE a(x); CREATE" runs "CREATE TABLE
					// a(x);" and carries " CREATE" into the next statement.
					int index = line.indexOf(';');
					if (index < 0) {
						sql.append(line).append('\n');
						continue;
					}
					
					sql.append(line.substring(0, index + 1)).append('\n');
					// A failing statement is logged and skipped, and the rest of the script still
					// runs.
					try {
						db.execSQL(sql.toString());
					} catch (SQLException e) {
						Log.e(tag, "SQL: \n" + sql.toString(), e);
					}
					sql = new StringBuilder();
					if (index < line.length()) {
						sql.append(line.substring(index + 1));
					}
				}
				// Text left after the last ';' is run as a final statement.
				if (sql.length() > 0) {
					try {
						db.execSQL(sql.toString());
					} catch (SQLException e) {
						Log.e(tag, "SQL: \n" + sql.toString(), e);
					}
				}
			} catch (IOException e) {
				Log.e(tag, "", e);
			} finally {
				// Both streams are closed here whether or not reading failed; a close error is
				// only logged.
				try {
					if (null != input) {
						input.close();
					}
					if (null != reader) {
						reader.close();
					}
				} catch (IOException e) {
					Log.e(tag, "", e);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(tag, "onUpgrade .......... " + oldVersion + " : " + newVersion);
			try {
				if (db.getVersion() == 1) {
					upgradeFromVersion_1(db);
				} else if (db.getVersion() == 2){
					upgradeFromVersion_2(db);
				} else if (db.getVersion() == 2) {
					upgradeFromVersion_3(db);
				} else if (db.getVersion() == 3){
					upgradeFromVersion_3(db);
				} else if (oldVersion != newVersion) {
					upgradeFromUnknown(db);
				}
			} catch (SQLException e) {
				Log.e(tag, "onUpgrade failure!");
			} 
		}

		/**
		 * Version 1 tables have none of the newer device columns, so all twelve are added and the
		 * preferences are flagged to clear the caches on the next launch.
		 */
		private void upgradeFromVersion_1(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceId text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceUserId text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceUserAuth text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceSubdomain text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceLocalIP text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN helpLink text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN rootFolder text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN registerPhoneName text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN clientVersion text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN technologyVersion text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceType text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN iconPath text");

			Preferences preferences = Preferences.getInstance();
	   		preferences.setClearCacheOnNextLaunch(true);
	   		preferences.setUpgradeVersionClearImageCache(true);
		}
		
		/**
		 * Drops both tables, rebuilds them from the script, then clears the saved username and
		 * password so the user has to sign in again.
		 */
		private void upgradeFromUnknown(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS UserDevice");
			} catch (Exception e) {
				Log.w(tag, "on upgrade --> drop table userDevice"+ e);
			}
			try {
				db.execSQL("DROP TABLE IF EXISTS cache");
			} catch (Exception e) {
				Log.w(tag, "on upgrade --> drop table cache" + e);
			}
			Log.d(tag, "the server type of new version is different with the server type of old version! So that exit the mionent account!");
			onCreate(db);
			db.close();

			Preferences preferences = Preferences.getInstance();
			preferences.setUsername(null);
			preferences.setPassword(null);
			preferences.setClearCacheOnNextLaunch(true);
		}

		/**
		 * Version 2 lacks only the last three device columns.
		 */
		private void upgradeFromVersion_2(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN technologyVersion text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceType text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN iconPath text");
		}

		/**
		 * Version 3 lacks only deviceType and iconPath.
		 */
		private void upgradeFromVersion_3(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN deviceType text");
			db.execSQL("ALTER TABLE UserDevice ADD COLUMN iconPath text");
		}
	}
}
