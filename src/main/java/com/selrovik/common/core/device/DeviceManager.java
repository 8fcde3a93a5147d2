/*
 * Keeps the app's list of storage devices and device types in a local SQLite cache, and keeps that
 * cache in step with what the central server and the devices themselves report over LAN or WAN.
 * Each network call builds a fresh DefaultWdHttpClient and passes it to a static agent class.
 * Results are merged with cached rows, matched by row id, orion device id or server address, and
 * then inserted or updated through DeviceDBAgent. A static map keyed by device UUID holds one
 * WanLanDetector per device; openDevice and getDeviceWanLanState fill it, and closeDevice and
 * closeAllDevice empty it. Device registration and remote deletion run on new background threads,
 * and type lookups fall back from an in-memory list to a server refresh to a built-in table.
 */
package com.selrovik.common.core.device;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.R;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.LocalUser;
import com.selrovik.common.base.network.NetworkDetect;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DeleteDeviceUserAgent;
import com.selrovik.common.base.orion.device.DeviceAgent;
import com.selrovik.common.base.orion.device.DeviceCreateUserAgent;
import com.selrovik.common.base.orion.device.DeviceLoginAgent;
import com.selrovik.common.base.orion.device.LocalLoginAgent;
import com.selrovik.common.base.orion.device.RegisterAgent;
import com.selrovik.common.base.orion.device.UsersAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.base.orion.server.ActivateAgent;
import com.selrovik.common.base.orion.server.DeviceDrivesList;
import com.selrovik.common.base.orion.server.DeviceTypeListAgent;
import com.selrovik.common.base.orion.server.RedirectAgent;
import com.selrovik.common.core.miocrawlerdb.Favorite;
import com.selrovik.common.core.miocrawlerdb.FavoriteResultSet;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.notify.GlobalNotifyManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance owns its own SQLiteOpenHelper and DeviceDBAgent, while the WanLanDetector map is
 * static and so is shared by every instance in the process.
 */
public class DeviceManager {
	private static final String tag = Log.getTag(DeviceManager.class);
	
	/**
	 * The file name comes from the class name, for example
	 * "com.selrovik.common.core.device.DeviceManager.db". Moving or renaming this class changes the
	 * file, and rows in the old file are no longer opened.
	 */
	public static final String CACHE_DB_NAME = DeviceManager.class.getName() + ".db";
	/**
	 * A version 1 database has no Favorite table, and onUpgrade adds it when the old version is 1.
	 * The two-argument constructor opens the database at version 2.
	 */
	public static final int CACHE_DB_VERSION_1 = 1;
	public static final int CACHE_DB_VERSION_2 = 2;
	
	/**
	 * Timeouts are in milliseconds, so 90 * 1000 is 90 s. Server and WAN calls use this pair; the
	 * 30 s LAN pair below is used only when fetching the e-mail account's device list.
	 */
	public static final int SOCKET_TIMEOUT = 90 * 1000;
	public static final int CONNECT_TIMEOUT = 90 * 1000 ;
    public static final int LAN_SOCKET_TIMEOUT = 30 * 1000;
    public static final int LAN_CONNECT_TIMEOUT = 30 * 1000 ;

	/**
	 * Passed to the open helper and used by initDemoDevice to read string and array resources.
	 */
	final Context context;
	private SQLiteOpenHelper dbHelper;
	final DeviceDBAgent dbAgent;
	private GlobalNotifyManager globalNotifyManager;
	/**
	 * A lazily loaded copy of the DeviceType rows. getDeviceTypeList reloads it only when it is
	 * null or empty. The four-argument getDeviceType clears it after a server refresh, and
	 * updateDeviceType and deleteDeviceType do not touch it.
	 */
	private ArrayList<DeviceType> deviceTypeList = null;
	/**
	 * Set only by initalize. When true, getAllDevices returns the single demo device instead of
	 * the cached rows.
	 */
	private boolean isDemoDevice = false;
	/**
	 * Rebuilt by initDemoDevice on every getAllDevices call made in demo mode.
	 */
	public Device demoDevice = null;
	
	/**
	 * No database is opened here. SQLiteOpenHelper opens the file when a database is first
	 * requested, and that is the moment onCreate or onUpgrade runs.
	 */
	public DeviceManager(Context context, String dbName, int dbVersion){
		this.context = context;
		dbHelper = new SQLiteOpenHelper(
				context, dbName, null, dbVersion) {

			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
				// Only an upgrade that starts at version 1 does any work: it creates the Favorite
				// table that onCreate makes for new files. Existing Device and DeviceType rows are
				// kept, and any other old version leaves the schema unchanged.
				Log.d(tag, "--[onUpgrade]-Start create FavoriteTable--");
				try {
					if(oldVersion == DeviceManager.CACHE_DB_VERSION_1){
						String createsql = DatabaseBean.getCreateTableSQL("Favorite", Favorite.FavoriteTable.COLUMES);
						if (!(db instanceof SQLiteDatabase)) {
		                    db.execSQL(createsql);
		                } else{
		                	// The statement is run through the agent library's
		                	// SQLiteInstrumentation.execSQL wrapper rather than by calling
		                	// db.execSQL directly.
		                	SQLiteInstrumentation.execSQL((SQLiteDatabase)db, createsql);
		                }
					}
				} catch (SQLException e) {
					// The exception is logged and rethrown, so opening the database fails rather
					// than continuing with a table missing.
					Log.e(tag, "dbHelper --> onCreate", e);
					throw e;
				}
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// New files get the full schema from the static createTables, which other code can
				// also call on its own database.
				createTables(db);
			}
			
			@Override
			public void onOpen(SQLiteDatabase db) {
				super.onOpen(db);
			}
		};
		// The agent shares this helper, so its reads and writes go to the same file that
		// getDeviceDatabase returns.
		dbAgent = new DeviceDBAgent(dbHelper);
	}
	
	/**
	 * The usual constructor: it uses the file name taken from the class name at version 2.
	 * globalNotifyManager is stored after the delegated constructor has run, and nothing in this
	 * class reads it.
	 */
	public DeviceManager(Context context, GlobalNotifyManager globalNotifyManager){
		this(context, CACHE_DB_NAME, CACHE_DB_VERSION_2);
		this.globalNotifyManager = globalNotifyManager;
	}
	/**
	 * The helper opens the writable database on the first call and returns the same open instance
	 * on later calls.
	 */
	public SQLiteDatabase getDeviceDatabase() {
        return dbHelper.getWritableDatabase();
    }
	
	public DeviceDBAgent getDeviceDBAgent() {
        return dbAgent;
    }
	
	/**
	 * Creates the Device, DeviceType and Favorite tables in that order, each from the column list
	 * of its model's table class. A SQLException is logged and rethrown, so the tables after the
	 * failing one are not created.
	 */
	public static void createTables(SQLiteDatabase db) {
		try {
			String createsql = DatabaseBean.getCreateTableSQL("Device", Device.DeviceTable.COLUMES);
			if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(createsql);
            } else{
            	SQLiteInstrumentation.execSQL((SQLiteDatabase)db, createsql);
            }
		} catch (SQLException e) {
			Log.e(tag, "dbHelper --> onCreate", e);
			throw e;
		}
		
		try {
			String createsql = DatabaseBean.getCreateTableSQL("DeviceType", DeviceType.DeviceTypeTable.COLUMES);
			if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(createsql);
            } else{
            	SQLiteInstrumentation.execSQL((SQLiteDatabase)db, createsql);
            }
		} catch (SQLException e) {
			Log.e(tag, "dbHelper --> onCreate", e);
			throw e;
		}
		try {
			String createsql = DatabaseBean.getCreateTableSQL("Favorite", Favorite.FavoriteTable.COLUMES);
			if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(createsql);
            } else{
            	SQLiteInstrumentation.execSQL((SQLiteDatabase)db, createsql);
            }
		} catch (SQLException e) {
			Log.e(tag, "dbHelper --> onCreate", e);
			throw e;
		}
	}
	
	/**
	 * Get device type
	 * 
	 * @param serverAddress Orion central server address
	 * @return ArrayList<DeviceType> 从服务器获取的设备类型
	 * @throws Exception Any network error
	 */
	public ArrayList<DeviceType> getDeviceTypesFromServer(
			String serverAddress, String keycode) throws Exception {
		WdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT, CONNECT_TIMEOUT);

		// Despite its name, serverList holds the cached database rows. They are read before the
		// fetch, so matching compares the fetched types with the cache as it was before this
		// refresh.
		ArrayList<DeviceType> serverList = getDeviceTypesFromDB();
		ArrayList<DeviceType> list = DeviceTypeListAgent.getDeviceTypeList(httpClient, serverAddress, keycode);
	
		// 用后台数据更新手机端数据
		for (DeviceType item : list) {
			// A fetched type matches a cached one when both have the same non-empty
			// orionDeviceTypeId, or when neither has one and technologyType, technologyVersion and
			// typeName are all equal. For example, fetched id "7" matches cached id "7" whatever
			// their names; fetched and cached with empty ids match only when all three fields
			// agree.
			for (DeviceType serverItem : serverList) {
				if ( (StringUtils.isNotEmpty(item.orionDeviceTypeId)
						&& StringUtils.isEquals(item.orionDeviceTypeId,
								serverItem.orionDeviceTypeId))
						|| (StringUtils.isEquals(item.technologyType,
								serverItem.technologyType)
								&& StringUtils.isEquals(item.technologyVersion,
										serverItem.technologyVersion)
								&& StringUtils.isEquals(item.typeName,
										serverItem.typeName) 
								&& StringUtils.isEmpty(item.orionDeviceTypeId)
								&& StringUtils.isEmpty(serverItem.orionDeviceTypeId)) ) {
					// The fetched item takes the cached row's id, and takes its rootPath when that
					// is non-empty. The old row is deleted and the item inserted below, which
					// replaces the row while keeping its id. Only the first matching cached row is
					// used.
					item.id = serverItem.id;
					if(!(serverItem.rootPath == null || "".equals(serverItem.rootPath)))
						item.rootPath = serverItem.rootPath;
					dbAgent.delete(serverItem);
					break;
				}
			}
			// Every fetched item is inserted, matched or not. Cached types that the server no
			// longer lists stay in the table.
			dbAgent.insert(item);
		}
		// The caller gets the fetched list, with matched items now carrying their cached ids and
		// root paths.
		return list;
	}
	
	/**
	 * Uses a fresh 90 s client. The lan flag tells the agent whether to reach the device over the
	 * local network or through the server.
	 */
	public ArrayList<String> getDeviceDrivesFromServer(Device device, boolean lan) throws OrionException {
		WdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT, CONNECT_TIMEOUT);

		ArrayList<String> drives = DeviceDrivesList.getDeviceDrives(httpClient, device, lan);
		return drives;
	}
	
	/**
	 * Returns the httpClient passed in when login succeeds, and null otherwise. A device without
	 * deviceUserId can only log in over LAN, with a local login over https to its local address
	 * using userName and password; over WAN it returns null at once. A device with deviceUserId
	 * uses the device-user login on the chosen network.
	 */
	public WdHttpClient loginDevice(WdHttpClient httpClient, Device device, boolean lan) throws OrionException {
		boolean flag = true;
		try {
			if(TextUtils.isEmpty(device.deviceUserId)) {
				if(lan) {
					String url = "https://"+ device.getLocalAddress(true);
					if(!LocalLoginAgent.localLogin(httpClient, url, device.userName, device.password)) {
						flag = false;
						return null;	
					}
				} else {
					flag = false;
					return null;
				}
			} else {
				if(!DeviceLoginAgent.login(httpClient, device, lan)) {
					flag = false;
					return null;
				}
			}
		} catch (OrionException e) {
			// If login a device within domain-address is failed, 
			// and it will check the device for refreshing device info, and try it again
			if(!lan && e.getStatusCode() == 401 && !StringUtils.isEmpty(device.domainAddress)) {
				try {
					Log.e(tag, "loginDevice() >> Login in Wan was failed, and it's going to check device. >> " + device.deviceName);
					RedirectAgent.refreshDeviceInfo(httpClient, device);
					if(!DeviceLoginAgent.login(httpClient, device, lan)) {
						flag = false;
						throw new OrionException(0);
					}
				} catch (OrionException oe) {
					throw oe;
				}
			} else {
				throw e;
			}
		}
		if(flag) {
			return httpClient;
		} else {
			return null;
		}
	}
	
	/**
	 * Tries LAN first (i = 0) and then WAN (i = 1). It returns true when LAN login succeeds, and
	 * false when WAN succeeds or when both attempts return false. A LAN exception is swallowed and
	 * WAN is tried; a WAN exception is thrown. Callers use the result as the network to use for
	 * later calls.
	 */
	public boolean getHttpClientWithSession(DefaultWdHttpClient httpClient, Device device) throws OrionException{
		boolean status = false;

		for(int i = 0 ; i < 2 ; i ++) {
			boolean lan = (i == 0) ? true : false;

			try {
				status = DeviceLoginAgent.login(httpClient, device, lan);
				if(status) {
					return lan;
				}
			} catch (OrionException oe) {
				if(i == 1) {
					throw oe;
				}
			}
		}
		return status;
	}

	/**
	 * 从数据库中获取所有设备类型
	 * @return ArrayList<DeviceType>设备类型
	 */
	public ArrayList<DeviceType> getDeviceTypesFromDB() {
		return dbAgent.getAllDeviceTypes();
	}
	 
	/***
	 * 添加设备到数据库登录设备
	 * @param deviceType 设备类型
	 * @param serverAddress 服务器地址
	 * @param dac 激活码
	 * @return
	 * @throws OrionException
	 */
	public Device activeDevice(DeviceType deviceType, String serverAddress, 
			String dac, Application app) throws OrionException {
		Device device = null;
		try {
			WdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT,	CONNECT_TIMEOUT);
			//激活设备
			device = ActivateAgent.activate(httpClient, serverAddress, dac, null);
			if(device == null) {
				// Nothing was activated; finally sees a null device and does nothing.
				return null;
			}
			
			if(deviceType != null) {
				device.deviceTypeId = deviceType.id;
				device.iconPath = deviceType.iconPath;
				device.deviceType = deviceType;
				// parseInt throws NumberFormatException when the type's orionDeviceTypeId is null
				// or not numeric. The activated device is still saved by the finally block.
				device.orionDeviceTypeID = Integer.parseInt(deviceType.orionDeviceTypeId);
			}
			//获得设备信息
			AtomicBoolean isContinue = new AtomicBoolean(true);
			// isContinue is never cleared here, so getDetailDeviceInfo may make both of its
			// attempts.
			getDetailDeviceInfo(httpClient, device, isContinue);
		} finally {
			if(device != null) {
				//插入或者更新数据库
				if(TextUtils.isEmpty(device.id)) {
					Device d = dbAgent.findDeviceByOrionDeviceIdAndAddress(device.orionDeviceId,
							device.serverAddress);
					if(d != null) {
						device.id = d.id;
						dbAgent.update(device);
					} else {
						dbAgent.insert(device);
					}
				} else {
					dbAgent.update(device);
				}
				//补全设备类型
				if(device.deviceType == null) {
					// Without a supplied type, the server redirect reports the orion type number,
					// and getDeviceType(int) loads or builds the fallback type for it.
					// redirectDevice returns -1 on non-Orion errors, which gives the type_unknown
					// default. An OrionException leaves the device untyped.
					try {
						int typeID = redirectDevice(device);
						DeviceType type = getDeviceType(typeID);
						device.deviceTypeId = type.id;
						device.iconPath = type.iconPath;
						device.deviceType = type;
					} catch (OrionException e) {
						
					}
				}
				//注册device
				checkRegisterDevice(device, app);
			}
		}
		
		
		return device;
	}
	
	/***
	 * 使用Orion Device ID获取设备
	 * @param orionDeviceId 设备ID
	 * @return  Device对象
	 * @throws OrionException
	 */
	public Device getDeviceByOrionDeviceId(String orionDeviceId) throws OrionException {
		return dbAgent.findDeviceByOrionDeviceId(orionDeviceId);
	}
	
	/***
	 * 删除设备
	 * @param device 设备对象
	 */
	public void deleteDevice(Device device) {
		try {
			deleteDeviceOnLocal(device);
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		} finally {
			Device DeleteD = device.clone();
			if(DeleteD != null) {
				// The clone, not the caller's object, is what the thread uses.
				Thread deleteThread = new Thread(new DeleteDeviceRunnable(DeleteD));
				deleteThread.start();
			}
		}
	}
	
	/**
	 * Deletes the device user over LAN first. It tries WAN only if LAN did not succeed and the
	 * device has a domain address. Every failure is only logged, and nothing schedules a later
	 * retry.
	 */
	class DeleteDeviceRunnable implements Runnable {
		private final Device device;
		public DeleteDeviceRunnable(Device d) {
			this.device = d;
		}
		
		@Override
		public void run() {
			boolean status = false;
			DefaultWdHttpClient httpClient = null;
			boolean lan = true;
			try {
				httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT, CONNECT_TIMEOUT);
			} catch (Exception e) {
				Log.e(tag, "Delete the device user failed ========= > ", e);
				return;
			}
			try {
				// WD TV Live Hub needs a session before deleting
				if(device.deviceType != null && device.deviceType.orionDeviceTypeId.equals("1")) {
					@SuppressWarnings("unused")
					boolean flag = DeviceLoginAgent.login(httpClient, device, lan);
				}
				
				status = DeleteDeviceUserAgent.deleteDeviceUser(httpClient, device, lan);
			} catch (Exception e) {
				// status stays false, so the code below moves on to the WAN attempt.
				Log.w(tag, "Delete the device user failed in Lan, will try it in wan...", e);
			}
			try {
				Log.d(tag, "Delete the device user via Lan " + (status? "successful!" : "failed!"));

				if(status) {
					return;
				}
				
				// Without a domain address the device can't be reached in WAN
				if(TextUtils.isEmpty(device.domainAddress)) {
					Log.w(tag, "Not found domain address from device, will not to delete the device user in wan...");
					return;
				}
				
				try {
					// From here on the agents address the device through its domain address rather
					// than its local one.
					lan = false;
					if(device.deviceType != null && device.deviceType.orionDeviceTypeId.equals("1")) {
						@SuppressWarnings("unused")
						boolean flag = DeviceLoginAgent.login(httpClient, device, lan);
					}
					status = DeleteDeviceUserAgent.deleteDeviceUser(httpClient, device, lan);
					Log.d(tag, "Delete the device user via Wan " + (status? "successful!" : "failed!"));
				} catch (Exception e) {
					Log.w(tag, "Delete the device user failed in both Lan, Wan, we can't do the thing...", e);
				}
			} catch(Exception e) {
				Log.e(tag, "Delete the device user failed ========= > ", e);
			} finally {
				// The early returns above are inside this try, so the client is closed on every
				// path once it has been created.
				if(httpClient != null) {
					httpClient.close();
				}
			}
		}
	}
	
	/***
	 * 删除本地设备
	 * @param device 设备对象
	 */
	public void deleteDeviceOnLocal(Device device) {
		try {
			Device dbd = dbAgent.getDeviceById(device.id);
			if(dbd != null) {
				dbAgent.delete(dbd);
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}

	}
	
	/***
	 * 更新设备信息
	 * @param device 设备对象
	 */
	public void updateDevice(Device device) {
		if(device.id == null) {
			Device d = dbAgent.findDeviceByOrionDeviceId(device.orionDeviceId);
			if(d != null) {
				device.id = d.id;
				dbAgent.update(device);
			}
		} else {
			dbAgent.update(device);
		}
	}
	
	/**
	 * Inserts with no check for an existing row that has the same orion device id.
	 */
	public void insertNewEmailLinkedDevice(Device newDevice) {
		dbAgent.insert(newDevice);
	}

	/***
	 * 更新设备类型
	 * @param deviceType 设备类型对象
	 */
	public void updateDeviceType(DeviceType deviceType) {
		if(deviceType.id == null) {
			dbAgent.insert(deviceType);
		} else {
			dbAgent.update(deviceType);
		}
	}
	
	/***
	 * 删除设备类型对象
	 * @param deviceType 设备类型
	 */
	public void deleteDeviceType(DeviceType deviceType) {
		dbAgent.delete(deviceType);
	}
	
	/***
	 * 获取设备固件
	 * @param device  设备
	 * @return 固件版本
	 */
	public String getDeviceFirmware(Device device) {
		boolean lan = false;
		String version = null;
		try {
			WdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT,	CONNECT_TIMEOUT);
			WanLanDetector wld = wanlanDetectDeviceMap.get(device.getUUID());
			lan = wld.isLan();
			version = DeviceAgent.getFirmwareVersion(httpClient, device, lan);
		} catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
		return version;
	}
	
	/***
	 * 获取设备在服务器端的所有信息
	 * @param device 设备对象
	 * @return 设备类型ID
	 * @throws OrionException
	 */
	public int redirectDevice(Device device) throws OrionException {
		int orionDeviceType = -1;
		try {
			WdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT, CONNECT_TIMEOUT);
			orionDeviceType = RedirectAgent.refreshDeviceInfo(httpClient, device);
			if(!TextUtils.isEmpty(device.id)) {
				dbAgent.update(device);		
			} 
		} catch (OrionException e) {
			Log.w(tag, "redirectDevice", e);
			throw e;
		} catch (Exception e) {
			Log.w(tag, "redirectDevice", e);
		}
		return orionDeviceType;
	}
	
	/**
	 * 使用较短的超时获取设备在服务器端的信息，失败时返回-1
	 * @return 设备类型ID
	 */
	public int redirectDeviceForDomainAddress(Device device) {
		int orionDeviceType = -1;
		try {
			WdHttpClient httpClient = new DefaultWdHttpClient(10000, 10000);

			orionDeviceType = RedirectAgent.refreshDeviceInfo(httpClient, device);

			if(!TextUtils.isEmpty(device.id)) {
				dbAgent.update(device);	
			}
		} catch (OrionException e) {
			Log.w(tag, "redirectDeviceForDomainAddress() == > ", e);
		} catch (Exception e) {
			Log.w(tag, "redirectDeviceForDomainAddress() == > ", e);
		}

		return orionDeviceType;
	}
	
	/***
	 * 获取所有设备
	 * @param address 服务器地址, in demo model, this parameter can be anything
	 * @return 所有设备
	 */
	public ArrayList<Device> getAllDevices(String address) {
		ArrayList<Device> devices;
		if(isDemoDevice) {
			devices = new ArrayList<Device>();
			initDemoDevice(address);
			devices.add(demoDevice);
		} else {
			devices = dbAgent.getAllDevices();
		}
		return devices;
	}
	
	/**
	 * 获取Email关联的设备
	 * 
	 * @param activity
	 * @param url 获取设备列表的地址
	 * @param saveDB if true save it into local database, false not.
	 * @return List<Device>
	 * @throws OrionException
	 */
	public List<Device> getEmailDevices(Activity activity, String url, boolean saveDB, String serverAddress, String keycode) throws OrionException {
		List<Device> devices = null;
		if(NetworkDetect.isNetworkOk(activity) == false) {
			return devices;
		}
		
		try {
			DefaultWdHttpClient httpClient = new DefaultWdHttpClient(LAN_SOCKET_TIMEOUT, LAN_CONNECT_TIMEOUT);
			devices = DeviceAgent.getDeviceListByEmailAccount(httpClient, url);
			if(devices != null && !devices.isEmpty()) {
				for(Device device : devices) {
					if(device != null) {
						Device d = dbAgent.findDeviceByOrionDeviceId(device.orionDeviceId);
						if(d != null) {
							//If Device had exist in DataBase. Then use contents from DB.
							device.id = d.id;
							device.deviceTypeId = d.deviceTypeId;
							device.deviceName = d.deviceName;
							device.orionDeviceId = d.orionDeviceId;
							device.userName = d.userName;
							device.userName = d.userName;
							device.localUUID = d.localUUID;
							device.iconPath = d.iconPath;
							
							device.serverAddress  = d.serverAddress;
							
							device.miodbDesc = d.miodbDesc;
							device.miodbEtype = d.miodbEtype;
							device.miodbVersion = d.miodbVersion;
							device.clientVersion = d.clientVersion;
							device.createdDate = d.createdDate;
							device.miodbMdate = d.miodbMdate;
							
							DeviceType dt = d.deviceType;
							// The type number comes from the cached type's orionDeviceTypeId when
							// the cached row has a type, and from its orionDeviceTypeID field
							// otherwise. A non-numeric id throws NumberFormatException out of this
							// method. The cached type's DLNA name is the fallback key.
							int dtIndex = dt == null? d.orionDeviceTypeID : Integer.valueOf(dt.orionDeviceTypeId);
							String dlnaName = dt == null? "" : dt.orionDlnaName;
							device.deviceType = getDeviceType(serverAddress ,keycode, dtIndex, dlnaName);
						} else {
							//If Device is also not in DataBase, 
							//then take the new Device as a new device, which existed in Orion DB.
							
							if(device.orionDeviceTypeID < 1) {
								if(StringUtils.isEquals(device.deviceTypeId, "WD_TV_Live_Hub")) {
									device.orionDeviceTypeID = Integer.valueOf("1");
								} else if ( StringUtils.isEquals(device.deviceTypeId, "MY_BOOK_LIVE")) {
									device.orionDeviceTypeID = Integer.valueOf("2");
								} else if ( StringUtils.isEquals(device.deviceTypeId, "MY_BOOK_LIVE_DUO")) {
									device.orionDeviceTypeID = Integer.valueOf("3");
								}else if ( StringUtils.isEquals(device.deviceTypeId, "WD_STINGRAY_ROUTER")) {
									device.orionDeviceTypeID = Integer.valueOf("5");
								}else {
									device.orionDeviceTypeID = Integer.valueOf("6");
								}
							}
							
							// The empty name means the DLNA lookup can never match. A number
							// missing from the cache therefore goes through the server refresh and
							// then the built-in table.
							device.deviceType = getDeviceType(serverAddress ,keycode, device.orionDeviceTypeID, "");
							device.deviceTypeId = device.deviceType.id;
							device.iconPath = device.deviceType.iconPath;
							
							if(saveDB) {
								dbAgent.insert(device);
							}
						}
					}
				}
			}
		} catch (OrionException e) {
			throw e;
		}
		return devices;
	}

	/***
	 * 判断是否有设备
	 * @return 有 true; 反之，为false
	 */
	public boolean hasMyDevices(String serverAddress) {
		List<Device> l = getAllDevices(serverAddress);
		return l != null && l.size() > 0 ? true : false;
	}

	/**
	 * Registers with LAN set to false, except for type id "1". For that type
	 * getHttpClientWithSession logs in first and its result chooses LAN or WAN. On success the
	 * registed flag is set on the same Device object the caller passed in, and the device is saved
	 * if it has an id. Any exception, including one from a missing type, is only logged.
	 */
	class RegisterDeviceRunnable implements Runnable {
		private final Device device;
		private final Application app;
		
		public RegisterDeviceRunnable(Device d, Application a) {
			device = d;
			app = a;
		}
		
		
		@Override
		public void run() {
			try {
				DefaultWdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT,	CONNECT_TIMEOUT);
				boolean lan = false;
				if (device.deviceType.orionDeviceTypeId.equals("1")) {
					lan = getHttpClientWithSession(httpClient, device);
				} 
				RegisterAgent.registDevice(httpClient, device, lan, app);
				device.registed = true;
				if (!TextUtils.isEmpty(device.id)) {
					dbAgent.update(device);
				}

			} catch (Exception e) {
				Log.e(tag, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 如果设备未注册，启动线程注册设备
	 * @param device
	 * @param app
	 */
	public void checkRegisterDevice(Device device, Application app) {
		if (!device.registed) {
			Thread registThread = new Thread(new RegisterDeviceRunnable(device, app));
			registThread.start();
		}
	}
	
	/***
	 * 注册设备
	 * @param httpClient
	 * @param device
	 * @param lan
	 * @param app
	 * @throws OrionException
	 */
	public void registerDevice(WdHttpClient httpClient, Device device, boolean lan, Application app) throws OrionException {

		for(int i = 0 ; i < 2 ; i ++) {
			try {
				Log.d(tag, "It's the "+ i +"1 times to register device, orion device id == " + device.orionDeviceId +
						" device ip ==" + device.getLocalAddress());
				RegisterAgent.registDevice(httpClient, device, lan, app);
				break;
			} catch (Exception e) {
				Log.e(tag, "App details registration failed " + e.getMessage());
			}
		}
	}
	
	/***
	 * 获取设备信息
	 * @param httpClient
	 * @param device
	 * @param isContinue
	 * @throws OrionException
	 */
	public void getDetailDeviceInfo(WdHttpClient httpClient, Device device, AtomicBoolean isContinue) throws OrionException {
		for(int i = 0 ; i < 2 && isContinue.get(); i ++) {
			// The old number stays 0 when the device had no positive number, so any positive
			// number from the server counts as a change. For example, 0 before and 5 after
			// rebuilds the type for 5; 5 before and 5 after keeps the type.
			int oldOrionDeviceTypeId = 0;
			try{
				if(device.orionDeviceTypeID > 0) {
					oldOrionDeviceTypeId = Integer.valueOf(device.orionDeviceTypeID);
				}
				RedirectAgent.refreshDeviceInfo(httpClient, device);
				if(device.orionDeviceTypeID > 0 && oldOrionDeviceTypeId != device.orionDeviceTypeID) {
					// Uses the local database or the built-in table only; no server catalog
					// refresh happens on this path.
					device.deviceType = getDeviceType(device.orionDeviceTypeID);
					device.deviceTypeId = device.deviceType.id;
					device.iconPath = device.deviceType.iconPath;
				}
				Device d = dbAgent.findDeviceByOrionDeviceId(device.orionDeviceId);
				if(d != null) {
					device.id =  d.id;
					// Removing the detector for this UUID means a later openDevice builds a fresh
					// one, instead of reusing detection state from before the refresh.
					closeDevice(d);
				} 
				if(device != null && isContinue.get()) {
					if(TextUtils.isEmpty(device.id)) {
						dbAgent.insert(device);
					} else {
						dbAgent.update(device);
					}
				}
				// The first attempt that completes ends the method, so the second attempt runs
				// only after a failure.
				return;
			} catch (OrionException e) {
				if(i == 1) {
					if(e.getStatusCode() == 401) {
					}
					throw e;
				} else {
					Log.w(tag, "redirectDevice", e);
				}
			} catch (Exception e) {
				if(i == 1) {
					throw new OrionException(0);
				} else {
					Log.w(tag, "redirectDevice", e);
				}
			}
		}
	}
	
	/***
	 * 使用Device Id查找设备类型对象
	 * @param device
	 * @return 设备类型对象
	 */
	public DeviceType getDeviceType(Device device) {
		return dbAgent.findDeviceTypeById(device.deviceTypeId);
	}

	/**
	 * Static and keyed by device UUID. Every read or write of its entries is done while
	 * synchronized on the map itself.
	 */
	private static Map<String, WanLanDetector> wanlanDetectDeviceMap = new HashMap<String, WanLanDetector>();
	
	/***
	 * 打开设备
	 * @param device 设备对象
	 * @return Device对象
	 * @throws DeviceException
	 */
	public Device openDevice(Device device) throws DeviceException {
		Device dev = null;
		synchronized (this) {
			if(wanlanDetectDeviceMap == null) {
				wanlanDetectDeviceMap = new HashMap<String, WanLanDetector>();
			}
		}
		
		synchronized (wanlanDetectDeviceMap) {
			if(!wanlanDetectDeviceMap.containsKey(device.getUUID())) {
				WanLanDetector wld = new WanLanDetector(this, device, null);
				dev = wld.detectDevice();
				wanlanDetectDeviceMap.put(device.getUUID(), wld);
			} else {
				WanLanDetector wld = wanlanDetectDeviceMap.get(device.getUUID());
				if(!wld.isOnLine) {
					dev = wld.detectDevice();
				} else {
					dev = wld.device;
				}
			}
		}

		return dev;
	}
	
	/***
	 * 关闭设备
	 * @param device 设备对象
	 */
	public void closeDevice(Device device) {
		try {
			synchronized (wanlanDetectDeviceMap) {
				if(wanlanDetectDeviceMap.containsKey(device.getUUID())) {
					WanLanDetector wld = wanlanDetectDeviceMap.remove(device.getUUID());
					wld.breakProcessOne();
					wld.breakProcessTwo();
					NetworkDetect.removeNetworkTypeChangeListener(wld);
					wld.device = null;
				}
			}
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e); 
		}
	}
	
	/***
	 * 关闭所有设备
	 */
	public void closeAllDevice() {
		if (wanlanDetectDeviceMap != null) {
			synchronized (wanlanDetectDeviceMap) {
				try {
					Iterator<Map.Entry<String, WanLanDetector>> it = wanlanDetectDeviceMap.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, WanLanDetector> entry = it.next();
						String deviceUuid = entry.getKey();
						WanLanDetector wld = entry.getValue();
						if (wanlanDetectDeviceMap.containsKey(deviceUuid)) {
							try {
								wld.breakProcessOne();
								wld.breakProcessTwo();
								NetworkDetect.removeNetworkTypeChangeListener(wld);
							} catch (Exception e) {
								Log.w(tag, e.getMessage(), e);
							}
							wld.device = null;
							it.remove();
						}
					}
				} catch (Exception e) {
					Log.w(tag, e.getMessage(), e);
				}
				wanlanDetectDeviceMap.clear();
			}
		}
	}
	
	/***
	 * 获取设备状态，在线或者离线
	 * @param device 设备
	 * @return
	 */
	public WanLanDetector getDeviceWanLanState(Device device) {
		synchronized (this) {
			if(wanlanDetectDeviceMap == null) {
				wanlanDetectDeviceMap = new HashMap<String, WanLanDetector>() ;
			}
		}
		synchronized (wanlanDetectDeviceMap) {
			WanLanDetector wanLanDetector;
			if(wanlanDetectDeviceMap.containsKey(device.getUUID())) {
				wanLanDetector = wanlanDetectDeviceMap.get(device.getUUID());
			} else {
				WanLanDetector wld = new WanLanDetector(this, device, null);
				wanlanDetectDeviceMap.put(device.getUUID(), wld);
				wanLanDetector = wanlanDetectDeviceMap.get(device.getUUID());
			}
			return wanLanDetector;
		}
	}

	/**
	 * The database is queried only when the list is null or empty, which means an empty DeviceType
	 * table is queried again on every call.
	 */
	public ArrayList<DeviceType> getDeviceTypeList() {
		if (deviceTypeList == null || deviceTypeList.size() == 0) {
			deviceTypeList = dbAgent.getAllDeviceTypes();
		}

		return deviceTypeList;
	}
	
	/***
	 * 获取设备类型
	 * @param deviceTypeId 设备类型ID
	 * @return 设备类型对象
	 */
	public DeviceType findDeviceType(String deviceTypeId) {
		DeviceType obj = null;
		getDeviceTypeList();
		if (deviceTypeList != null) {
			for (DeviceType dt : deviceTypeList) {
				if (StringUtils.isEquals(dt.id, deviceTypeId)) {
					obj = dt;
					break;
				}
			}
		}
		return obj;
	}
	
	/***
	 * 使用设备类型Id查找设备类型
	 * @param orionDeviceTypeId 设备类型ID
	 * @return 设备类型对象
	 */
	public DeviceType findDeviceTypeByOrionDeviceTypeId(String orionDeviceTypeId) {
		DeviceType obj = null;
		getDeviceTypeList();
		if (deviceTypeList != null) {
			for (DeviceType dt : deviceTypeList) {
				if (StringUtils.isEquals(dt.orionDeviceTypeId, orionDeviceTypeId)) {
					obj = dt;
					break;
				}
			}
		}
		return obj;
	}
	
	/**
	 * A null or empty name never matches, and neither does a type that has no DLNA name.
	 */
	public DeviceType findDeviceTypeByDLNAName(String orionDLNAName) {
		DeviceType obj = null;
		getDeviceTypeList();
		if (deviceTypeList != null) {
			for (DeviceType dt : deviceTypeList) {
				if (StringUtils.isNotEmpty(orionDLNAName) && 
						StringUtils.isNotEmpty(dt.orionDlnaName) &&
						StringUtils.isEquals(orionDLNAName, dt.orionDlnaName)) {
					obj = dt;
					break;
				}
			}
		}
		return obj;
	}
	
	/**
	 * Only sets the flag. It must be called before getAllDevices for demo mode to take effect.
	 */
	public void initalize(boolean demo) {
		isDemoDevice = demo;
	}
	
	/**
	 * Chooses the demo account's id, name, user id and auth from string resources, using the first
	 * known marker found in serverAddress, tested in a fixed order. An address with no marker uses
	 * the default set and also replaces serverAddress with the first entry of the debug server
	 * address array. A null address throws at indexOf.
	 */
	public void initDemoDevice(String serverAddress) {
		String orionDeviceId;
		String deviceName;
		String deviceUserId;
		String deviceUserAuth;
		
		if(serverAddress.indexOf("stage6web") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.Stage6_orionDeviceId);
			deviceName = context.getResources().getString(R.string.Stage6_deviceName);
			deviceUserId = context.getResources().getString(R.string.Stage6_deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.Stage6_deviceUserAuth);
		} else if(serverAddress.indexOf("stage7web") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.Stage7_orionDeviceId);
			deviceName = context.getResources().getString(R.string.Stage7_deviceName);
			deviceUserId = context.getResources().getString(R.string.Stage7_deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.Stage7_deviceUserAuth);
		} else if(serverAddress.indexOf("stage8web") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.Stage8_orionDeviceId);
			deviceName = context.getResources().getString(R.string.Stage8_deviceName);
			deviceUserId = context.getResources().getString(R.string.Stage8_deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.Stage8_deviceUserAuth);
		} else if (serverAddress.indexOf("stage9web") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.Stage9_orionDeviceId);
			deviceName = context.getResources().getString(R.string.Stage9_deviceName);
			deviceUserId = context.getResources().getString(R.string.Stage9_deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.Stage9_deviceUserAuth);
		} else if (serverAddress.indexOf("stage10web") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.Stage10_orionDeviceId);
			deviceName = context.getResources().getString(R.string.Stage10_deviceName);
			deviceUserId = context.getResources().getString(R.string.Stage10_deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.Stage10_deviceUserAuth);
		}else if (serverAddress.indexOf("betaweb") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.Beta_orionDeviceId);
			deviceName = context.getResources().getString(R.string.Beta_deviceName);
			deviceUserId = context.getResources().getString(R.string.Beta_deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.Beta_deviceUserAuth);
		} else if (serverAddress.indexOf("www.wd2go") >= 0) {
			orionDeviceId = context.getResources().getString(R.string.orionDeviceId);
			deviceName = context.getResources().getString(R.string.deviceName);
			deviceUserId = context.getResources().getString(R.string.deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.deviceUserAuth);
		} else {
			orionDeviceId = context.getResources().getString(R.string.orionDeviceId);
			deviceName = context.getResources().getString(R.string.deviceName);
			deviceUserId = context.getResources().getString(R.string.deviceUserId);
			deviceUserAuth = context.getResources().getString(R.string.deviceUserAuth);
			serverAddress = context.getResources().getStringArray(R.array.debug_orion_central_server_address)[0];
		}
		
		//init demo orion device type.
		DeviceType myBookLiveType = dbAgent.findDeviceTypeByTechnology("2");
		if(myBookLiveType == null) {
			myBookLiveType = new DeviceType();
			myBookLiveType.typeName = "My Book Live";
			myBookLiveType.technologyType = "orion";
			myBookLiveType.technologyVersion = "1.1";
			myBookLiveType.orionDeviceTypeId = "2";
			myBookLiveType.helpLink = null;
			myBookLiveType.tips = null;
			myBookLiveType.iconPath = null;
			dbAgent.insert(myBookLiveType);
		}
		// A type loaded from the database may have no orionDeviceTypeId, so "2" is set here, on
		// the in-memory object only.
		if(myBookLiveType.orionDeviceTypeId == null) 
			myBookLiveType.orionDeviceTypeId = "2";
		
		demoDevice = new Device();
		demoDevice.deviceName = deviceName; 
		demoDevice.createdDate = System.currentTimeMillis();
		demoDevice.deviceType = myBookLiveType;
		demoDevice.orionDeviceId = orionDeviceId;
		demoDevice.deviceUserAuth = deviceUserAuth;
		demoDevice.deviceUserId = deviceUserId;
		// Built as the name, then ".device", then orionDeviceId, then everything from the first
		// dot of serverAddress onward. For example, name "demo", id "42" and server "a.b.c" give
		// "demo.device42.b.c". An address with no dot makes substring(-1) throw.
		demoDevice.domainAddress = deviceName+".device"+orionDeviceId+serverAddress.substring(serverAddress.indexOf("."));
		demoDevice.httpPort = 80;
		demoDevice.httpsPort = 443;
		demoDevice.setLocalAddress(null);
		demoDevice.deviceTypeId = myBookLiveType.id;
		demoDevice.serverAddress = serverAddress;
		demoDevice.isDemo = true;
	}
	
	/***
	 * 获取本地用户列表
	 * @param mLocalDevice 本地设备
	 * @return 所有本地用户
	 * @throws OrionException
	 */
	public List<LocalUser> getLocalUsers(LocalDevice mLocalDevice) throws OrionException {
		WdHttpClient httpClient = new DefaultWdHttpClient(DeviceManager.SOCKET_TIMEOUT, DeviceManager.CONNECT_TIMEOUT);
		return getLocalUsers(mLocalDevice, httpClient);
	}
	
	/***
	 * 获取Lan下的本地用户列表
	 * @param mLocalDevice 本地设备
	 * @param httpClient Http客户端
	 * @return 所有本地用户
	 * @throws OrionException
	 */
	public List<LocalUser> getLocalUsers(LocalDevice mLocalDevice, WdHttpClient httpClient) throws OrionException {
		ArrayList<LocalUser> result = null;
		try {
			result = UsersAgent.getUsers(httpClient, mLocalDevice);
		} catch (OrionException e) {
			result = new ArrayList<LocalUser>();
		} 
		return result;		
	}
	
	/***
	 * 本地登录
	 * @param activity
	 * @param localDevice 本地设备
	 * @param httpClient Http客户端
	 * @return true 登录成功，反之为false
	 * @throws OrionException
	 */
	public boolean localLogin(Activity activity, LocalDevice localDevice, WdHttpClient httpClient) throws OrionException {
		boolean isLan = NetworkDetect.isWiFi(activity);
		isLan = isLan?true:PhoneInfoUtils.IS_EMULATOR?true:false;
		
		if(!isLan) {
			throw new OrionException(668);
		} else {
			boolean status = LocalLoginAgent.localLogin(httpClient, localDevice.getHost(), localDevice.localUserName, localDevice.localPassword);
			return status;
		} 
	}

	/**
	 * 获取本地设备信息
	 * @param activity
	 * @param localDevice 本地设备
	 * @param serverAddress 
	 * @param httpClient Http客户端
	 * @param catalogServerAddress
	 * @return Device 设备信息对象
	 * @throws OrionException
	 */
	public Device getLocalDeviceInfo(LocalDevice localDevice, Activity activity, 
			String serverAddress, WdHttpClient httpClient, String catalogServerAddress, 
			String keycode) throws OrionException, ReActiveDeviceException {
		boolean isLan = NetworkDetect.isWiFi(activity);
		isLan = isLan?true:PhoneInfoUtils.IS_EMULATOR?true:false;
		
		if(!isLan) {
				throw new OrionException(668);
		} else {
			try {
				// localDevice is replaced by the returned object. If getDeviceInfo throws, the
				// original object is kept.
				localDevice = DeviceAgent.getDeviceInfo(httpClient, localDevice);
				if(!localDevice.remoteAccess)
					localDevice.remoteAccess = DeviceAgent.turnOnRemoteAccess(httpClient, localDevice);
			} catch (Exception e) {
				// if get device info or turn on the remote access by login a local device,
				// it will ignore this error, show a warnning, and continue-loging
				Log.w(tag, "try to get device info or turn on the remote access failed, ignore it!");
			}
			
			// Only a non-empty orion id can match a cached device; a device that reports none is
			// always treated as new.
			if(!StringUtils.isEmpty(localDevice.orionDeviceId)) {
				Device d = dbAgent.findDeviceByOrionDeviceId(localDevice.orionDeviceId);
				if(d != null) {
					throw new ReActiveDeviceException(d);
				}
			}
			
			String local_host = localDevice.getHost().substring(localDevice.getHost().indexOf("://")+3);
			if(local_host.indexOf(":") > -1){
				local_host = local_host.substring(0, local_host.indexOf(":"));
			}
			localDevice.local_ip = local_host;
			
			Device d = new Device();
			
			d.deviceName = localDevice.getName();
			// The type is resolved by the device's reported type number, with the model number
			// used as the DLNA-name fallback key.
			d.deviceType = getDeviceType(catalogServerAddress, keycode, localDevice.getDeviceType(), localDevice.getModelNumber());
			d.orionDeviceTypeID = Integer.valueOf(d.deviceType.orionDeviceTypeId) ;
			d.deviceTypeId = d.deviceType.id;
			d.setLocalAddress(localDevice.local_ip);
			d.localUUID = localDevice.getUuid();
			d.userName = localDevice.localUserName;
			d.password = localDevice.localPassword;
			d.serverAddress = serverAddress;

			return d;
		}
	}
	
	/**
	 * Makes at most two attempts, and the counter is decremented first, so loop is 0 during the
	 * second attempt. A 500 on the first attempt restarts the device's connection manager, and a
	 * failed restart waits 2 s before retrying. Any other status, or a failure on the second
	 * attempt, is rethrown.
	 */
	public Device createAccountFromLocal(Device device, Activity activity, 
			WdHttpClient httpClient) throws OrionException, ReActiveDeviceException {
		for(int loop = 2 ; loop > 0 ; ) {
			loop -- ;
			try {
				return DeviceCreateUserAgent.createDeviceUserAccount(
						httpClient, device, activity.getApplication(), device.userName, device.password);
			} catch (OrionException oe) {
				Log.w(tag, "createAccountFromLocal error >> " + oe.getMessage() + ", ["+oe.getStatusCode()+"]");
				if(loop != 0 && oe.getStatusCode() == 500) {
					try {
						DeviceCreateUserAgent.restartDeviceConnectionManager(
								httpClient, device, activity.getApplication(), device.userName, device.password);
					} catch (OrionException oe2) {
						Log.w(tag, "restartDeviceConnectionManager error >> " + oe2.getMessage() + ", ["+oe.getStatusCode()+"]");
						// Wait before retrying
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							
						}
					}
				} else {
					throw oe;
				}
			}
		}
		return null;
	}
	
	/**
	 *  Looks up the device type in local SQLite by the orion device type id,
	 *  and if that gives nothing usable, by the DLNA name.
	 *  
	 *  Notice: 
	 *  If it can't find an exact device type (or only finds type_unknown), it refreshes
	 *  the device types from the catalog server and looks again; if that still fails,
	 *  it falls back to a built-in device type.
	 */
	/**
	 * 从服务器获取设备类型，设备名称
	 * @param catalogServerAddress
	 * @param keycode
	 * @param deviceTypeId
	 * @param name
	 * @return DeviceType 设备类型对象
	 */
	private DeviceType getDeviceType(String catalogServerAddress, String keycode, int deviceTypeId, String name) {
		DeviceType dt = null;
		if(deviceTypeId != -1) {
			dt = findDeviceTypeByOrionDeviceTypeId(""+deviceTypeId);
			if(dt != null && !StringUtils.isEquals(dt.releaseStatus, "type_unknown")) {
				return dt;
			}
		}
		
		dt = findDeviceTypeByDLNAName(name);
		// A type found by number but marked type_unknown is still returned here when the name
		// lookup gives nothing better. A server refresh that throws is logged and leads straight
		// to the built-in table.
		if(dt == null || StringUtils.isEquals(dt.releaseStatus, "type_unknown")) {
			try {
				getDeviceTypesFromServer(catalogServerAddress, keycode);
				if(deviceTypeList != null) {
					// Clearing the list makes getDeviceTypeList reload it, because an empty list
					// counts as not yet loaded.
					deviceTypeList.clear();
					getDeviceTypeList();
				}
				if(deviceTypeId != -1) {
					dt = findDeviceTypeByOrionDeviceTypeId(""+deviceTypeId);
					if(dt != null)
						return dt;
				}
				dt = findDeviceTypeByDLNAName(name);
				if(dt != null) {
					return dt;
				}
			} catch (Exception e) {
				Log.w(tag, e.getMessage(), e);
			}
			dt = getDeviceType(deviceTypeId);
		}
		return dt;
	}

	// For devices without catalog in server side
	/**
	 * 获取默认设备类型
	 * @param deviceTypeId 
	 * @return 默认设备类型对象
	 * @remark 请在获取不到catalog 调用此方法
	 */
	private DeviceType getDeviceType(int deviceTypeId) {
		DeviceType dt = new DeviceType(); 
		switch(deviceTypeId) {
		case 1:
			dt.typeName = "WD TV Live Hub";
			dt.technologyType = "orion";
			dt.technologyVersion = "1.0";
			dt.helpLink = "iphone/help/help_content_wdtvrv_page_1.jsp";
			dt.iconPath = "iphone/WDTVLiveHub_tn128s4.png";
			dt.tips = "WD TV Live Hub tip";//Default device tip 
			dt.orionDlnaName = "WDBABZ0010BBK";
			break;
		case 2:
			dt.typeName = "My Book Live"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "1.1";
			dt.helpLink = "iphone/help/help_content_my_book_live_page_1.jsp"; 
			dt.iconPath = "iphone/MyBookLive_tn128s4.png";
			dt.tips = "My Book Live tip";//Default device tip 
			dt.orionDlnaName = "AP1NC";
			break;
		case 3:
			dt.typeName = "My Book Live Duo"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "1.1";
			dt.helpLink = "iphone/help/help_content_my_book_live_duo_page_1.jsp"; 
			dt.iconPath = "iphone/MyBookLiveDuo_tn128s4.png";
			dt.tips = "My Book Live Duo tip";//Default device tip 
			dt.orionDlnaName = "AP2NC";
			break;
		case 5:
			dt.typeName = "My Net N900 Central"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "1.1";
			dt.helpLink = "iphone/help/help_content_wdrouter_page_1.jsp";
			dt.iconPath = "iphone/N900C_tn128s4.png";
			dt.tips = "N900 tip";//Default device tip 
			dt.orionDlnaName = "MyNetN900C";
			break;
		case 6:
			dt.typeName = "WD My Cloud"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.1";
			dt.helpLink = "iphone/help/help_content_my_cloud_page_1.jsp"; 
			dt.iconPath = "iphone/WDMyCloud_tn128s4.png";
			dt.tips = "WD My Cloud tip";//Default device tip 
			dt.orionDlnaName = "sq";
			break;
		case 8:
			dt.typeName = "WD My Cloud EX4"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.1";
			dt.helpLink = "iphone/help/help_content_my_cloud_ex4_page_1.jsp"; 
			dt.iconPath = "iphone/WDMyCloudEX4_tn128s4.png";
			dt.tips = "WD My Cloud EX4 tip";//Default device tip 
			dt.orionDlnaName = "LT4A";
			break;
		case 9:
			dt.typeName = "WD My Cloud EX2"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.1";
			dt.helpLink = "iphone/help/help_content_my_cloud_ex2_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudEX2_tn128s4.png";
			dt.tips = "WD My Cloud EX2 tip";//Default device tip 
			dt.orionDlnaName = "KC2A";
			break;
		case 11:
			dt.typeName = "WD My Cloud Mirror"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.1";
			dt.helpLink = "iphone/help/help_content_my_cloud_mirror_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudMirror_tn128s4.png";
			dt.tips = "WD My Cloud Mirror tip";//Default device tip 
			dt.orionDlnaName = "BZVM";
			break;
		case 12:
			dt.typeName = "My Cloud Gen2"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.5";
			dt.helpLink = "iphone/help/help_content_my_cloud_gen2_page_1.jsp";
			dt.iconPath = "iphone/MyCloudGen2_tn128s4.png";
			dt.tips = "My Cloud Gen2 tip";//Default device tip 
			dt.orionDlnaName = "GLCR";
			break;
		case 13:
			dt.typeName = "WD My Cloud DL4100"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.5";
			dt.helpLink = "iphone/help/help_content_my_cloud_DL4100_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudDL4100_tn128s4.png";
			dt.tips = "WD My Cloud DL4100 tip";//Default device tip 
			dt.orionDlnaName = "BNEZ";
			break;
		case 14:
			dt.typeName = "WD My Cloud DL2100"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.5";
			dt.helpLink = "iphone/help/help_content_my_cloud_DL2100_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudDL2100_tn128s4.png";
			dt.tips = "WD My Cloud DL2100 tip";//Default device tip 
			dt.orionDlnaName = "BBAZ";
			break;
		case 15:
			dt.typeName = "WD My Cloud EX4100"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.5";
			dt.helpLink = "iphone/help/help_content_my_cloud_EX4100_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudEX4100_tn128s4.png";
			dt.tips = "WD My Cloud EX4100 tip";//Default device tip 
			dt.orionDlnaName = "BWZE";
			break;
		case 16:
			dt.typeName = "WD My Cloud EX2100"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.5";
			dt.helpLink = "iphone/help/help_content_my_cloud_EX2100_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudEX2100_tn128s4.png";
			dt.tips = "WD My Cloud EX2100 tip";//Default device tip 
			dt.orionDlnaName = "BWAZ";
			break;
			
		// Numbers missing from the table, including -1, take the last entry's values but are
		// flagged type_unknown, which the four-argument getDeviceType treats as not found.
		default:
			dt.typeName = "WD My Cloud EX2100"; 
			dt.technologyType = "orion";
			dt.technologyVersion = "2.5";
			dt.helpLink = "iphone/help/help_content_my_cloud_EX2100_page_1.jsp";
			dt.iconPath = "iphone/WDMyCloudEX2100_tn128s4.png";
			dt.tips = "WD My Cloud EX2100 tip";//Default device tip 
			dt.orionDlnaName = "BWAZ";
			dt.releaseStatus = "type_unknown";
			break;
		}
		dt.orionDeviceTypeId = String.valueOf(deviceTypeId);
		dt.helpLink = "https://%s/"+dt.helpLink;
		// A stored row for the same number takes priority over the built values, so database edits
		// to a type persist.
		DeviceType n = dbAgent.findDeviceTypeByTechnology(dt.orionDeviceTypeId);
		if(n == null) {
			dbAgent.insert(dt);
		} else {
			dt = n;
		}
		return dt;
	}
	
	/**
	 * Uses the same Wi-Fi or emulator check as localLogin. It logs in locally over https at the
	 * device's local address and, on success, creates the device user account and queues
	 * registration. It returns the login result; the Device returned by account creation is not
	 * used, and its exceptions propagate.
	 */
	public boolean activeLocalDeviceForRemoteAccess(Activity activity, Device device, String serverAddress) 
			throws OrionException, ReActiveDeviceException {
		boolean isLan = NetworkDetect.isWiFi(activity);
		isLan = isLan?true:PhoneInfoUtils.IS_EMULATOR?true:false;
		
		if(!isLan) {
			throw new OrionException(668);
		} else {
			WdHttpClient httpClient = new DefaultWdHttpClient(SOCKET_TIMEOUT,	CONNECT_TIMEOUT);
			
			boolean status = LocalLoginAgent.localLogin(httpClient, "https://"+device.getLocalAddress(true),
					device.userName, device.password);
			if(status) {
				DeviceManager.this.createAccountFromLocal(device, activity, httpClient);
				checkRegisterDevice(device, activity.getApplication());
			}
			return status;
		} 
	}
	
	//收藏夹相关方法
		public List<PhotoFile> getAllFavorites(String orionDeviceId,int order, String orderField)
	    {
			// The favorite methods pass straight through to dbAgent, where rows are identified by
			// orion device id and virtual path.
			return dbAgent.getAllFavorites(orionDeviceId,order, orderField);
	    }
	    
		/**
		 * 移除指定设备的收藏夹记录
		 * @param orionDeviceId
		 * @return
		 */
		public boolean removeFavoritesByDevice(String orionDeviceId)
		{	
			return dbAgent.removeFavoritesByDevice(orionDeviceId);
		}
		
		/**
		 * 移除指定的收藏夹记录
		 * @param orionDeviceId
		 * @param virtualPath
		 * @return
		 */
		public boolean removeSingleFavorite(String orionDeviceId,String virtualPath){
			 return dbAgent.removeSingleFavorite(orionDeviceId, virtualPath);
		}
		
		/**
		 * 获取表中数据
		 * @return
		 */
		public List<String> getAllFavoritesVirtualPath(String orionDeviceId){
			return dbAgent.getAllFavoritesVirtualPath(orionDeviceId);
		}
		
		/**
		 * 检查某个文件是否已经被收藏
		 * @param orionDeviceId
		 * @param virtualPath
		 * @return
		 */
		public boolean checkFavoriteExist(String orionDeviceId,String virtualPath){
			return dbAgent.checkFavoriteExist(orionDeviceId, virtualPath);
		}
		/**
		 * Builds a Favorite from the given values and sets favoriteDate to the current time.
		 * createTime and lastModifyTime are the file's own times as passed in, and
		 * favoriteMaxCount is handed to the agent along with the favorite.
		 */
		public FavoriteResultSet insertFavorite(int id,String orionDeviceId,String virtualPath, String name, long createTime, long lastModifyTime, int favoriteMaxCount) 
		{
	    	Favorite favorite = new Favorite();
	    	favorite.id           = id;
	    	favorite.orionDeviceId = orionDeviceId;
	    	favorite.setVirtualPath(virtualPath);
	    	favorite.setName(name);
	    	favorite.createdTime    = createTime;
	    	favorite.lastModifyTime = lastModifyTime;
	    	favorite.favoriteDate   = System.currentTimeMillis();
	    	return dbAgent.insertFavorite(favorite, favoriteMaxCount);
		}
		public FavoriteResultSet insertFavorite(Favorite favorite, int favoriteMaxCount)
	    {
	        // The favorite is passed on as given; unlike the other overload, favoriteDate is not
	        // set here.
	        return dbAgent.insertFavorite(favorite, favoriteMaxCount);
	    }
		public  boolean updateSingleFavorite(Favorite newFav){
			return dbAgent.updateSingleFavorite(newFav);
		}
		/**
		 * 用新的路径、新名称更新某条文档记录（如：rename操作）
		 * @param orionDeviceId
		 * @param oldVirtualPath
		 * @param newVirtualPath
		 * @param newName
		 * @return
		 */
		public boolean updateSingleFavoriteWihtNewName(String orionDeviceId, String oldVirtualPath, String newVirtualPath,String newName){
			// Replaces the path and name of the favorite that matches the old path on that device,
			// for example after the file has been renamed.
			return dbAgent.updateSingleFavoriteWihtNewName(orionDeviceId, oldVirtualPath, newVirtualPath, newName);
		}
}
