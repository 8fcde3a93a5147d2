/*
 * Holds one device record and moves it between three forms: a SQLite row (via the Cursor
 * constructor and toContentValues), an Android Parcel (via the Parcel constructor and
 * writeToParcel), and the URL strings the app connects to. The DeviceTable column names key both
 * database directions, so a new persisted field needs a column constant, an entry in COLUMES, a
 * cursor read and a put. Parcel reads and writes must stay in the same order. The URL builders
 * read localAddress, domainAddress, the ports and, when set, deviceType, which picks fixed N900
 * ports for type id "5".
 */
package com.selrovik.common.base.orion.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.database.DatabaseDefine;
import com.selrovik.common.utils.http.WdHttpClient;

/**
 * Identity for equals and hashCode is the four fields serverAddress, orionDeviceId, deviceUserId
 * and userName, so two records differing only in name, ports or addresses compare equal.
 */
public class Device extends DatabaseBean implements Parcelable, Cloneable {
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";
	/**
	 * Used as a string, so it is concatenated straight after the colon in the N900 LAN URLs
	 * instead of localHttpsPort.
	 */
	public static final String MY_NET_N900_LAN_HTTPS_PORT = "1643";
    /**
     * Plain-HTTP LAN port for N900 devices, used only when getLanUrlForThirdparty is asked for the
     * third-party form.
     */
    public static final String MY_NET_N900_LAN_PORT = "1280";
    
    public static final int WEB_DEVICE_EMAIL_NEW = 0x0B;
    public static final int WEB_DEVICE_EMAIL_ONLINE = 0x0C;
    public static final int WEB_DEVICE_EMAIL_OFFLINE = 0x0D;
    
    private static final String TABLE_NAME = "Device";
    
	public interface DeviceTable {
		public static final String TABLE_NAME = Device.TABLE_NAME;
		
		public static final DatabaseDefine.ColumnField COLUMN_ID = new DatabaseDefine.ColumnField("id", "TEXT", "PRIMARY KEY");
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_TYPE_ID = new DatabaseDefine.ColumnField("deviceTypeId", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_ORION_DEVICE_ID = new DatabaseDefine.ColumnField("orionDeviceId", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_NAME = new DatabaseDefine.ColumnField("deviceName", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_USER_ID = new DatabaseDefine.ColumnField("deviceUserId", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_USER_AUTH = new DatabaseDefine.ColumnField("deviceUserAuth", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_USER_NAME = new DatabaseDefine.ColumnField("userName", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_DEVICE_PASSWORD = new DatabaseDefine.ColumnField("password", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_DOMAIN_ADDRESS = new DatabaseDefine.ColumnField("domainAddress", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_LOCAL_ADDRESS = new DatabaseDefine.ColumnField("localAddress", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_LOCAL_UUID = new DatabaseDefine.ColumnField("localUUID", "TEXT", null);

		/**
		 * The SQL default matches the field initializer, so a row inserted without a port reads
		 * back as 80.
		 */
		public static final DatabaseDefine.ColumnField COLUMN_HTTP_PORT = new DatabaseDefine.ColumnField("httpPort", "INTEGER", "DEFAULT " + DEFAULT_HTTP_PORT);
		public static final DatabaseDefine.ColumnField COLUMN_HTTPS_PORT = new DatabaseDefine.ColumnField("httpsPort", "INTEGER", "DEFAULT " + DEFAULT_HTTPS_PORT);
		public static final DatabaseDefine.ColumnField COLUMN_ICON_PATH = new DatabaseDefine.ColumnField("iconPath", "TEXT", null);
		/**
		 * Stored as text, not integer: toContentValues writes Boolean.toString(registed) and the
		 * cursor constructor parses it back, so the default must stay the literal 'false'.
		 */
		public static final DatabaseDefine.ColumnField COLUMN_REGISTED = new DatabaseDefine.ColumnField("registed", "TEXT", "DEFAULT 'false'");
		public static final DatabaseDefine.ColumnField COLUMN_CREATED_DATE = new DatabaseDefine.ColumnField("createdDate", "INTEGER", null);

		public static final DatabaseDefine.ColumnField COLUMN_LIVEFOLDERICON = new DatabaseDefine.ColumnField("livefolderIcon", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_SERVER_ADDRESS = new DatabaseDefine.ColumnField("serverAddress", "TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_MIODB_MDATE = new DatabaseDefine.ColumnField("miodbMdate", "INTEGER", null);
		public static final DatabaseDefine.ColumnField COLUMN_MIODB_DESC = new DatabaseDefine.ColumnField("miodbDesc", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_MIODB_ETYPE = new DatabaseDefine.ColumnField("miodbEtype", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_MIODB_VERSION = new DatabaseDefine.ColumnField("miodbVersion", "TEXT", null);
		public static final DatabaseDefine.ColumnField COLUMN_CLIENT_VERSION = new DatabaseDefine.ColumnField("clientVersion", "TEXT", null);
		/**
		 * Lists all 23 declared columns; a column missing from this array would not be part of the
		 * set the rest of the table code works from.
		 */
		public static final DatabaseDefine.ColumnField[] COLUMES = new DatabaseDefine.ColumnField[] { 
				COLUMN_ID, 
				COLUMN_DEVICE_TYPE_ID,
				COLUMN_ORION_DEVICE_ID, 
				COLUMN_DEVICE_NAME, 
				COLUMN_DEVICE_USER_ID,
				COLUMN_DEVICE_USER_AUTH, 
				COLUMN_HTTP_PORT, 
				COLUMN_HTTPS_PORT, 
				COLUMN_DEVICE_USER_NAME, 
				COLUMN_DEVICE_PASSWORD,
				COLUMN_DOMAIN_ADDRESS, 
				COLUMN_LOCAL_ADDRESS, 
				COLUMN_LOCAL_UUID, 
				COLUMN_ICON_PATH,
				COLUMN_REGISTED, 
				COLUMN_CREATED_DATE, 
				COLUMN_LIVEFOLDERICON, 
				COLUMN_SERVER_ADDRESS, 
				COLUMN_MIODB_MDATE,
				COLUMN_MIODB_DESC,
				COLUMN_MIODB_ETYPE,
				COLUMN_MIODB_VERSION,
				COLUMN_CLIENT_VERSION
			};
	}
	
	/**
	 * Rebuilds devices through the Parcel constructor, which reads fields in exactly the order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
    public enum ActivationType {
        ACTIVATION_TYPE_UNKNOWN,
        ACTIVATION_TYPE_LAN, 
        ACTIVATION_TYPE_DAC, 
        ACTIVATION_TYPE_MYCLOUD, 
    }

	public String deviceTypeId;
	public String orionDeviceId;
	public String deviceName;
	public String deviceUserId;
	public String deviceUserAuth;
	public String domainAddress;
	/**
	 * Private, unlike the other addresses, and reached through getLocalAddress and
	 * setLocalAddress; getLocalAddress(boolean) also turns it into a host:port string.
	 */
	private String localAddress;
	public String localUUID;
	public String iconPath;
	public int httpPort = DEFAULT_HTTP_PORT;
	public int httpsPort = DEFAULT_HTTPS_PORT;
	/**
	 * Not stored in the database or the parcel, so a device loaded from either keeps 443 here;
	 * only the LAN URL builders read it.
	 */
	public int localHttpsPort = DEFAULT_HTTPS_PORT;
	public boolean registed = false;
	public long createdDate;
	/**
	 * Not persisted or parceled; when null, every URL builder takes the non-N900 branch, and
	 * hasMediaStatus and isDeviceHasAccessPermission return false.
	 */
	public DeviceType deviceType;
	public String serverAddress;

	public long miodbMdate;
	public String miodbDesc;
	public String miodbEtype;
	public String miodbVersion;
	public String clientVersion;
	
	// LOCAL ACCOUNT INFO
	public String userName;
	public String password;
	public String dac;
	public int orionDeviceTypeID;
	public int total_count = 0;
	public int trans_count = 0;
	public boolean isDemo = false;

	/**
	 * Shared, not copied, by clone(), since Object.clone copies references.
	 */
	private WdHttpClient defaultWdHttpClient = null;
	
	public WdHttpClient getWdHttpClient() {
		return defaultWdHttpClient;
	}

	public void setWdHttpClient(WdHttpClient httpClient) {
		this.defaultWdHttpClient = httpClient;
	}

	/**
	 * Starts at 12, the same value as WEB_DEVICE_EMAIL_ONLINE (0x0C); it is neither persisted nor
	 * parceled.
	 */
	public int webDeviceMark = 12;
	
	public Device() {
		
	}
	
	/**
	 * Reads each column by name through CursorWrap, so the order of these reads need not match the
	 * table; livefolderIcon is not read back.
	 */
	public Device(Cursor cursor) {
		DatabaseBean.CursorWrap wrap = new DatabaseBean.CursorWrap(cursor);
		
		id = wrap.getString(DeviceTable.COLUMN_ID.name);
		deviceTypeId = wrap.getString(DeviceTable.COLUMN_DEVICE_TYPE_ID.name);
		deviceName = wrap.getString(DeviceTable.COLUMN_DEVICE_NAME.name);
		orionDeviceId = wrap.getString(DeviceTable.COLUMN_ORION_DEVICE_ID.name);
		deviceUserId = wrap.getString(DeviceTable.COLUMN_DEVICE_USER_ID.name);
		deviceUserAuth = wrap.getString(DeviceTable.COLUMN_DEVICE_USER_AUTH.name);
		userName = wrap.getString(DeviceTable.COLUMN_DEVICE_USER_NAME.name);
		password = wrap.getString(DeviceTable.COLUMN_DEVICE_PASSWORD.name);
		domainAddress = wrap.getString(DeviceTable.COLUMN_DOMAIN_ADDRESS.name);
		localAddress = wrap.getString(DeviceTable.COLUMN_LOCAL_ADDRESS.name);
		localUUID = wrap.getString(DeviceTable.COLUMN_LOCAL_UUID.name);
		httpPort = wrap.getInt(DeviceTable.COLUMN_HTTP_PORT.name);
		httpsPort = wrap.getInt(DeviceTable.COLUMN_HTTPS_PORT.name);
		iconPath = wrap.getString(DeviceTable.COLUMN_ICON_PATH.name);
		// parseBoolean gives true only for "true" in any case; a null or any other stored text
		// gives false.
		registed = Boolean.parseBoolean(wrap.getString(DeviceTable.COLUMN_REGISTED.name));
		createdDate = wrap.getLong(DeviceTable.COLUMN_CREATED_DATE.name);
		
		serverAddress = wrap.getString(DeviceTable.COLUMN_SERVER_ADDRESS.name);
		
		miodbMdate = wrap.getLong(DeviceTable.COLUMN_MIODB_MDATE.name);
		miodbDesc = wrap.getString(DeviceTable.COLUMN_MIODB_DESC.name);
		miodbEtype = wrap.getString(DeviceTable.COLUMN_MIODB_ETYPE.name);
		miodbVersion = wrap.getString(DeviceTable.COLUMN_MIODB_VERSION.name);
		clientVersion = wrap.getString(DeviceTable.COLUMN_CLIENT_VERSION.name);
		
	}
	
	/**
	 * Must read in the same sequence as writeToParcel: 17 strings, two ints, two longs, then a
	 * one-element boolean array; any mismatch shifts every later value. dac, deviceType,
	 * localHttpsPort and the HTTP client are not carried and come back at their defaults.
	 */
	public Device(Parcel in) {
		id = in.readString();
		deviceTypeId = in.readString();
		deviceName = in.readString();
		orionDeviceId = in.readString();
		deviceUserId = in.readString();
		deviceUserAuth = in.readString();
		userName = in.readString();
		password = in.readString();
		domainAddress = in.readString();
		localAddress = in.readString();
		localUUID = in.readString();
		iconPath = in.readString();
		serverAddress = in.readString();
		miodbDesc = in.readString();
		miodbEtype = in.readString();
		miodbVersion = in.readString();
		clientVersion = in.readString();
		httpPort = in.readInt();
		httpsPort = in.readInt();
		
		createdDate = in.readLong();
		miodbMdate = in.readLong();

		// readBooleanArray fills a caller-sized array, so its length must equal the single-element
		// array written by writeToParcel.
		boolean[] registedValue = new boolean[1];
		in.readBooleanArray(registedValue);
		registed = registedValue[0];
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(DeviceTable.COLUMN_ID.name, id);
		values.put(DeviceTable.COLUMN_DEVICE_TYPE_ID.name, deviceTypeId);
		values.put(DeviceTable.COLUMN_ORION_DEVICE_ID.name, orionDeviceId);
		values.put(DeviceTable.COLUMN_DEVICE_NAME.name, deviceName);
		values.put(DeviceTable.COLUMN_DEVICE_USER_ID.name, deviceUserId);
		values.put(DeviceTable.COLUMN_DEVICE_USER_AUTH.name, deviceUserAuth);
		values.put(DeviceTable.COLUMN_DEVICE_USER_NAME.name, userName);
		values.put(DeviceTable.COLUMN_DEVICE_PASSWORD.name, password);
		values.put(DeviceTable.COLUMN_DOMAIN_ADDRESS.name, domainAddress);
		values.put(DeviceTable.COLUMN_LOCAL_ADDRESS.name, localAddress);
		values.put(DeviceTable.COLUMN_LOCAL_UUID.name, localUUID);
		values.put(DeviceTable.COLUMN_HTTP_PORT.name, httpPort);
		values.put(DeviceTable.COLUMN_HTTPS_PORT.name, httpsPort);
		values.put(DeviceTable.COLUMN_ICON_PATH.name, iconPath);
		values.put(DeviceTable.COLUMN_REGISTED.name, Boolean.toString(registed));
		values.put(DeviceTable.COLUMN_CREATED_DATE.name, createdDate);

		values.put(DeviceTable.COLUMN_LIVEFOLDERICON.name, deviceTypeId);
		values.put(DeviceTable.COLUMN_SERVER_ADDRESS.name, serverAddress);
		
		values.put(DeviceTable.COLUMN_MIODB_MDATE.name, miodbMdate);
		values.put(DeviceTable.COLUMN_MIODB_DESC.name, miodbDesc);
		values.put(DeviceTable.COLUMN_MIODB_ETYPE.name, miodbEtype);
		values.put(DeviceTable.COLUMN_MIODB_VERSION.name, miodbVersion);
		values.put(DeviceTable.COLUMN_CLIENT_VERSION.name, clientVersion);
		
		return values;
	}

	@Override
	public int hashCode() {
		// Folds the same four fields equals compares, with null counting as 0. Worked through with
		// all four null: (0+31)*31 = 961, *31 = 29791, *31 = 923521, so every all-null device
		// hashes to 923521.
		return (((((((((serverAddress == null) ? 0 : serverAddress.hashCode()) + 31) * 31) + ((orionDeviceId == null) ? 0 : orionDeviceId.hashCode())) * 31) + ((deviceUserId == null) ? 0 : deviceUserId.hashCode())) * 31)
				+ ((userName == null) ? 0 : userName.hashCode()));
	}

	@Override
	public boolean equals(Object o) {
		// Compares only serverAddress, orionDeviceId, deviceUserId and userName, with two nulls
		// counting as equal, which keeps it consistent with hashCode.
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Exact class match, so a subclass instance never equals a plain Device even with
		// identical key fields.
		if (getClass() != o.getClass())
			return false;
		Device device = (Device) o;
		if (serverAddress == null) {
			if (device.serverAddress != null)
				return false;
		} else if (!serverAddress.equals(device.serverAddress))
			return false;
		if (orionDeviceId == null) {
			if (device.orionDeviceId != null)
				return false;
		} else if (!orionDeviceId.equals(device.orionDeviceId))
			return false;
		if (deviceUserId == null) {
			if (device.deviceUserId != null)
				return false;
		} else if (!deviceUserId.equals(device.deviceUserId))
			return false;
		if (userName == null) {
			if (device.userName != null)
				return false;
		} else if (!userName.equals(device.userName))
			return false;
		return true;
	}

    @Override
    public String toString() {
        return "Device [deviceTypeId=" + deviceTypeId + ", orionDeviceId="
                + orionDeviceId + ", deviceName=" + deviceName + ", deviceUserId=" + deviceUserId
                + ", deviceUserAuth=" + deviceUserAuth + ", domainAddress=" + domainAddress
                + ", localAddress=" + localAddress + ", localUUID=" + localUUID + ", iconPath=" + iconPath 
                + ", httpPort=" + httpPort + ", httpsPort=" + httpsPort + ", registed=" + registed
                + ", createdDate=" + createdDate + ", deviceType=" + deviceType
                + ", serverAddress=" + serverAddress + ", miodbMdate=" + miodbMdate
                + ", miodbDesc=" + miodbDesc + ", miodbEtype=" + miodbEtype
                + ", miodbVersion=" + miodbVersion + ", clientVersion=" + clientVersion 
                + ", userName=" + userName  + ", password=" + password + ", dac=" + dac
                + ", orionDeviceTypeID=" + orionDeviceTypeID + ", isDemo=" + isDemo
                + ", defaultWdHttpClient=" + defaultWdHttpClient + "]";
    }

    /**
     * A multi-line subset of toString for display, one field per line.
     */
    public String toDebugWindowString() {
        return "Device [deviceTypeId=" + deviceTypeId + "\n orionDeviceId="
                + orionDeviceId + "\n deviceName=" + deviceName + "\n deviceUserId=" + deviceUserId
                + "\n deviceUserAuth=" + deviceUserAuth + "\n domainAddress=" + domainAddress
                + "\n localAddress=" + localAddress + "\n httpPort=" + httpPort 
                + "\n httpsPort=" + httpsPort + "\n userName=" + userName
                + "\n password=" + password + "\n dac=" + dac
                + "\n orionDeviceTypeID=" + orionDeviceTypeID + "]";
    }
	
	/**
	 * Shallow copy via Object.clone: strings and ints are copied by value, while deviceType and
	 * the HTTP client are shared with the original. If super.clone throws, the error is logged and
	 * null is returned.
	 */
	public Device clone() {
		Device newDevice = null;
		try {
			newDevice = (Device) super.clone();
		} catch (CloneNotSupportedException e) {
			Log.e("Device", "Clone the device was failed.", e);
		}
		return newDevice;
	}
	

	/**
	 * get lan url
	 * 
	 * @return
	 */
	public String getLanUrl() {
		final String httpsPrefix = "https://";
		boolean isN700 = false;

		
		String lanUrl = null;

		// check local address
		if (TextUtils.isEmpty(localAddress)) {
			return lanUrl;
		}
		
		if (deviceType != null && deviceType.orionDeviceTypeId.equals("5")) {
			// MY_NET_N900
			isN700 = true;
		}
		if (isN700) {
			lanUrl = httpsPrefix  + localAddress + ":" + MY_NET_N900_LAN_HTTPS_PORT;
		} else {
			lanUrl = httpsPrefix  + localAddress + ":" + localHttpsPort;
		}
		
		return lanUrl;
	}
	
	/**
	 * get wan url
	 * 
	 * @param isForWebView
	 *            : ignored, the url is always HTTPS
	 * @return
	 */
	public String getWanUrl(boolean isForWebView) {
		final String httpsPrefix = "https://";
		String wanUrl = null;
		// check domain address
		if (TextUtils.isEmpty(domainAddress)) {
			Log.d("Device", "getWanUrl() ==> domainAddress is null <==");
			return wanUrl;
		}
		String wanPrefix = httpsPrefix;
		wanUrl = wanPrefix + domainAddress + ":" + httpsPort;
		return wanUrl;
	}
	
	/**
	 * get wan url is for webview
	 * 
	 * @return https://
	 */
	public String getWanUrl() {
		// Same result as getWanUrl(true), since the flag is not read.
		return getWanUrl(false);
	}

	public String getLanUrlForThirdparty(boolean forThirdparty) {
		boolean isN700 = false;
		
		final String httpPrefix = "http://";
		final String httpsPrefix = "https://";
		
		// check local address
		if (TextUtils.isEmpty(localAddress)) {
			// Null for an empty or null local address, as in getLanUrl.
			return null;
		}
		String wanPrefix = null;
		if (deviceType != null && deviceType.orionDeviceTypeId.equals("5")) {
			// MY_NET_N900
			isN700 = true;
		}
		if (isN700) {
			wanPrefix = forThirdparty ? httpPrefix  + localAddress + ":" + MY_NET_N900_LAN_PORT : httpsPrefix + localAddress + ":" + MY_NET_N900_LAN_HTTPS_PORT;
		} else {
			wanPrefix = forThirdparty ? httpPrefix + localAddress : httpsPrefix + localAddress + ":" + localHttpsPort;
		}
		
		
		return wanPrefix;
	}
	
	/**
	 * get wan url
	 * @param usePublicKey HTTP if true, else HTTPS
	 * @return
	 */
	public String getWanUrlForThirdparty(boolean usePublicKey) {
		String wanUrl = null;
		// check domain address
		if (TextUtils.isEmpty(domainAddress)) {
			return wanUrl;
		}
		// check type Prefix
		String wanPrefix = "";
		if (usePublicKey) {
			wanPrefix = HTTP_PREFIX;
			wanUrl = wanPrefix + domainAddress + ":" + httpPort;
		} else {
			wanPrefix = HTTPS_PREFIX;
			wanUrl = wanPrefix + domainAddress + ":" + httpsPort;
		}
		
		return wanUrl;
	}
    
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here defines the wire format read back by the Parcel constructor; add new
        // fields at the same position in both.
        dest.writeString(id);
        dest.writeString(deviceTypeId);
        dest.writeString(deviceName);
        dest.writeString(orionDeviceId);
        dest.writeString(deviceUserId);
        dest.writeString(deviceUserAuth);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(domainAddress);
        dest.writeString(localAddress);
        dest.writeString(localUUID);
        dest.writeString(iconPath);
        dest.writeString(serverAddress);
        dest.writeString(miodbDesc);
        dest.writeString(miodbEtype);
        dest.writeString(miodbVersion);
        dest.writeString(clientVersion);
        dest.writeInt(httpPort);
        dest.writeInt(httpsPort);
        dest.writeLong(createdDate);
        dest.writeLong(miodbMdate);
        // The flag travels as a one-element array and is unpacked by readBooleanArray on the other
        // side.
        dest.writeBooleanArray(new boolean[] {
                registed
        });
    }
    
	public boolean hasMediaStatus() {
		boolean result = false;
		if (deviceType != null) {
			// technologyVersion must parse as a float: Float.valueOf throws on null or non-numeric
			// text. A value of "2.0" gives false and "2.1" gives true.
			float version = Float.valueOf(deviceType.technologyVersion);
			Log.d("Device", deviceName + "-->" + "device version[" + version + "]");
			// check device media status, technology version 2.1 has implements media status function
			if (version >= 2.1F) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Builds a new status object from the four miodb fields each call, so changing the returned
	 * object does not change this device.
	 */
	public MiocrawlerStatus getLocalMiocrawlerStatus() {
        MiocrawlerStatus status = new MiocrawlerStatus(miodbMdate, miodbDesc, miodbVersion, miodbEtype);
        return status;
    }

    /**
     * Copies all four fields from status; a null status throws here.
     */
    public void updateLocalMiocrawlerStatus(MiocrawlerStatus status) {
        miodbMdate = status.mdate;
        miodbDesc = status.desc;
        miodbEtype = status.etype;
        miodbVersion = status.version;
    }
    
    /**
     * check miocrawler status
     * @param newMioStatus
     * @return
     */
    public boolean checkMiocrawlerStatus(MiocrawlerStatus newMioStatus) {
    	// Compares a fresh snapshot of the stored miodb fields with the given status, relying on
    	// MiocrawlerStatus.equals for what counts as a match.
    	MiocrawlerStatus oldMioStatus = this.getLocalMiocrawlerStatus();
    	return oldMioStatus.equals(newMioStatus) ? true : false;
    }
	
	public String getUUID() {
		// Joins serverAddress and orionDeviceId with an underscore, e.g. "s" and "7" give "s_7"; a
		// null part appears as the text "null".
		return this.serverAddress + "_" + this.orionDeviceId;
	}
	
	public String getLocalAddress() {
		return localAddress;
	}
	
	/**
	 * 
	 * @param isForWebView ignored, the HTTPS address is always returned
	 * @return url
	 */
	public String getLocalAddress(boolean isForWebView) {
		String localLanUrl = null;
		boolean isN700 = false;

		// check device type id
		if (deviceType != null && deviceType.orionDeviceTypeId.equals("5")) {
				// MY_NET_N900
			isN700 = true;
		}
		// always the HTTPS port
		if (isN700) {
			localLanUrl = localAddress + ":" + MY_NET_N900_LAN_HTTPS_PORT;
		} else {
			localLanUrl = localAddress + ":" + localHttpsPort;
		}
		return localLanUrl;
	}

	/**
	 * The only way to change localAddress outside the constructors, and it feeds every LAN URL
	 * builder.
	 */
	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

    /**
     * check device controller permission
     * @return
     */
    public boolean isDeviceHasAccessPermission() {
        boolean result = false;
        if (deviceType != null) {
            // Grants access only when deviceType is set and its miocrawler root path is exactly
            // "/"; any other path gives false.
            String mioRootPath = deviceType.getMiocrawlerRootPath();
            result = mioRootPath.equals("/") ? true : false;
        }
        return result;
    }	

}
