/*
 * Models one device type as a row of the DeviceType table and as an Android Parcelable. The Cursor
 * constructor and toContentValues map the eleven string fields to and from the columns in
 * DeviceTypeTable, and the Parcel constructor and writeToParcel carry the same fields in the same
 * fixed order. Path helpers derive crawl and upload roots from orionDeviceTypeId and
 * technologyVersion. getMiocrawlerRootPath falls back to the stored rootPath, which
 * setMiocrawlerRootPathFromDB can replace, and getDrawableResId picks an icon resource by the same
 * ID.
 */
package com.selrovik.common.base.orion.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrovik.common.R;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.database.DatabaseDefine;

public class DeviceType extends DatabaseBean implements Parcelable {

	/**
	 * Shared with DeviceTypeTable.TABLE_NAME, so the schema constants and getTableName name the
	 * same table.
	 */
	private static final String TABLE_NAME = "DeviceType";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * COLUMES holds all eleven columns in the same order as the parcel: id, type, version, name,
	 * help link, tips, icon, root path, device type id, DLNA name and release status. Only id
	 * carries a constraint, PRIMARY KEY, and every other column passes null.
	 */
	public interface DeviceTypeTable {

		public static final String TABLE_NAME = DeviceType.TABLE_NAME;

		public static final DatabaseDefine.ColumnField COLUMN_ID = new DatabaseDefine.ColumnField("id", "TEXT",
				"PRIMARY KEY");

		public static final DatabaseDefine.ColumnField COLUMN_TYPE = new DatabaseDefine.ColumnField("technologyType",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_VERSION = new DatabaseDefine.ColumnField("technologyVersion",
				"TEXT", null);
		
		public static final DatabaseDefine.ColumnField COLUMN_TYPE_NAME = new DatabaseDefine.ColumnField("typeName",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_HELP_LINK = new DatabaseDefine.ColumnField("helpLink",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_TIPS = new DatabaseDefine.ColumnField("tips", "TEXT",
				null);

		public static final DatabaseDefine.ColumnField COLUMN_ICON_PATH = new DatabaseDefine.ColumnField("iconPath",
				"TEXT", null);

		public static final DatabaseDefine.ColumnField COLUMN_ROOT_PATH = new DatabaseDefine.ColumnField("rootPath",
				"TEXT", null);
		
		public static final DatabaseDefine.ColumnField COLUMN_ORION_DEVICE_TYPE_ID = new DatabaseDefine.ColumnField("orion_device_type_id",
				"TEXT", null);
		
		public static final DatabaseDefine.ColumnField COLUMN_ORION_DLNA_NAME = new DatabaseDefine.ColumnField("orion_dlna_name",
				"TEXT", null);
		
		public static final DatabaseDefine.ColumnField COLUMN_RELEASE_STATUS = new DatabaseDefine.ColumnField("release_status",
				"TEXT", null);
		
		public static final DatabaseDefine.ColumnField COLUMES[] = { COLUMN_ID, COLUMN_TYPE, COLUMN_VERSION,
			COLUMN_TYPE_NAME, COLUMN_HELP_LINK, COLUMN_TIPS, COLUMN_ICON_PATH,COLUMN_ROOT_PATH,
			COLUMN_ORION_DEVICE_TYPE_ID, COLUMN_ORION_DLNA_NAME, COLUMN_RELEASE_STATUS, };

	}
	
	static final String ORION_1_0_VIRTUAL_ROOT_PATH = "";
	static final String ORION_1_1_VIRTUAL_ROOT_PATH = "";

	static final String ORION_1_0_VIRTUAL_PICTRUE_PATH = "/WDTVLiveHub";
	static final String ORION_1_1_VIRTUAL_PICTRUE_PATH = "/Public/Shared Pictures";

	public static final String TYPE_MIONET = "mionet";
	public static final String TYPE_ORION = "orion";
	
	public static final String TYPE_UNKNOWN = "type_unknown";

	/**
	 * getRootPath compares technologyVersion to these by string equality, while
	 * getMiocrawlerRootPath parses both sides with Double.valueOf, so "2.10" matches 2.1
	 * numerically but not as a string.
	 */
	public static final String ORION_TECHNOLOGY_VERSION_1 = "1.0";
	public static final String ORION_TECHNOLOGY_VERSION_1DOT1 = "1.1";
	public static final String ORION_TECHNOLOGY_VERSION_2 = "2.0";
	public static final String ORION_TECHNOLOGY_VERSION_2DOT1 = "2.1";
	public static final String ORION_TECHNOLOGY_VERSION_2DOT5 = "2.5";

	public static final String DEVICE_TYPE_MY_BOOK_LIVE_DUO = "My Book Live Duo";
	public static final String DEVICE_TYPE_AVATAR = "My Passport Wireless";

	public static final String DEVICE_TYPE_WD_TV_LIVE_HUB = "WD TV Live Hub";
	public static final String DEVICE_TYPE_WD_TV_LIVE_HUB_2 = "WD_TV_Live_Hub";
	public static final String DEVICE_TYPE_MY_NET_N900_CENTRAL = "My Net N900 Central";
	public static final String DEVICE_TYPE_MY_NET_N900_CENTRAL_2 = "WD_STINGRAY_ROUTER";
	public static final String DEVICE_TYPE_MY_BOOK_LIVE = "My Book Live";
	public static final String DEVICE_TYPE_MY_BOOK_LIVE_2 = "MY_BOOK_LIVE";
	public static final String DEVICE_TYPE_MY_BOOK_LIVE_DUO_2 = "MY_BOOK_LIVE_DUO";
	public static final String DEVICE_TYPE_MYCLOUD = "WD My Cloud";
	public static final String DEVICE_TYPE_MYCLOUD_2 = "MY_CLOUD";

	// Device type IDs for the device name strings above
	public static final String DEVICE_TYPE_ID_WDTVLIVEHUB = "1";
	/**
	 * Matched against orionDeviceTypeId with String.equals, so they act as opaque keys: "10" and
	 * "1" are unrelated, and a leading zero or space prevents a match.
	 */
	public static final String DEVICE_TYPE_ID_MYBOOKLIVE = "2";
	public static final String DEVICE_TYPE_ID_MYBOOKLIVEDUO = "3"; 
	public static final String DEVICE_TYPE_ID_N900 = "5";
	public static final String DEVICE_TYPE_ID_MYCLOUD = "6"; 
	public static final String DEVICE_TYPE_ID_AVATAR = "10";

	/**
	 * Not a column, not parceled and not printed, so it is false again after a database read or
	 * unparceling.
	 */
	public boolean useDrawable = false;
	
	public DeviceType() {

	}

	/**
	 * Expects the cursor positioned on a row; getColumnIndex returns -1 for a column absent from
	 * the projection, so every DeviceTypeTable column must be selected.
	 */
	public DeviceType(Cursor cur) {

		id = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_ID.name));

		technologyType = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_TYPE.name));

		technologyVersion = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_VERSION.name));
		typeName = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_TYPE_NAME.name));

		helpLink = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_HELP_LINK.name));

		tips = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_TIPS.name));

		iconPath = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_ICON_PATH.name));
		
		rootPath = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_ROOT_PATH.name));

		orionDeviceTypeId = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_ORION_DEVICE_TYPE_ID.name));
		
		orionDlnaName = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_ORION_DLNA_NAME.name));
		
		releaseStatus = cur.getString(cur.getColumnIndex(DeviceTypeTable.COLUMN_RELEASE_STATUS.name));

	}

	public String technologyType;

	/**
	 * Compared as a string in getRootPath and parsed as a double in getMiocrawlerRootPath.
	 */
	public String technologyVersion;
	
	/**
	 * getDrawableResId, getMiocrawlerRootPath and getUploadRootPath call equals on this field, so
	 * it must be non-null before any of them runs.
	 */
	public String orionDeviceTypeId;
	
	public String orionDlnaName;

	public String typeName;

	public String helpLink;

	public String tips;

	public String iconPath;

	/**
	 * Persisted in COLUMN_ROOT_PATH, and used by getMiocrawlerRootPath when no ID or version rule
	 * applies.
	 */
	public String rootPath;
	
	public String releaseStatus;

	/**
	 * Writes all eleven columns including id, so this and the Cursor constructor together
	 * round-trip every stored field.
	 */
	@Override
	public ContentValues toContentValues() {

		ContentValues cv = new ContentValues();
		cv.put(DeviceTypeTable.COLUMN_ID.name, id);
		cv.put(DeviceTypeTable.COLUMN_TYPE.name, technologyType);
		cv.put(DeviceTypeTable.COLUMN_VERSION.name, technologyVersion);

		cv.put(DeviceTypeTable.COLUMN_TYPE_NAME.name, typeName);

		cv.put(DeviceTypeTable.COLUMN_HELP_LINK.name, helpLink);

		cv.put(DeviceTypeTable.COLUMN_TIPS.name, tips);
		cv.put(DeviceTypeTable.COLUMN_ICON_PATH.name, iconPath);
		cv.put(DeviceTypeTable.COLUMN_ROOT_PATH.name, rootPath);
		cv.put(DeviceTypeTable.COLUMN_ORION_DEVICE_TYPE_ID.name, orionDeviceTypeId);
		cv.put(DeviceTypeTable.COLUMN_ORION_DLNA_NAME.name, orionDlnaName);
		cv.put(DeviceTypeTable.COLUMN_RELEASE_STATUS.name, releaseStatus);

		return cv;
	}

	@Override
	public String toString() {
		return "DeviceType [id=" + id + ", type=" + technologyType + ", version=" + technologyVersion
				+ ", typeName=" + typeName + ", helpLink=" + helpLink + ", tips=" + tips
				+ ", iconPath=" + iconPath + ", rootPath=" + rootPath
				+ ", orionDeviceTypeId=" + orionDeviceTypeId + ", orionDlnaName=" + orionDlnaName + ", releaseStatus=" + releaseStatus + "]";
	}
	
	/**
	 * A multi-line form of toString that leaves out helpLink, tips and iconPath.
	 */
	public String toDebugWindowString() {
		return "DeviceType [id=" + id + 
				"\n type=" + technologyType + 
				"\n version=" + technologyVersion
				+ "\n typeName=" + typeName +
				"\n rootPath=" + rootPath
				+ "\n orionDeviceTypeId=" + orionDeviceTypeId + "\n orionDlnaName=" + orionDlnaName + "\n releaseStatus=" + releaseStatus + "]";
	}

	/**
	 * Android reads this static CREATOR to rebuild instances, and it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {
		public DeviceType createFromParcel(Parcel in) {
			return new DeviceType(in);
		}

		public DeviceType[] newArray(int size) {
			return new DeviceType[size];
		}
	};

	/**
	 * Zero because only strings are written, with no file descriptors.
	 */
	@Override
	public int describeContents() {

		return 0;
	}
	
	/**
	 * Starts from the unknown-device icon and overrides it for IDs 1, 5, 3 and 6, so any other ID,
	 * for example "2", keeps the default. A null orionDeviceTypeId throws NullPointerException at
	 * the first equals.
	 */
	public int getDrawableResId() {
		int resourceId = R.drawable.wd_unknown_device;
		if (orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_WDTVLIVEHUB)) {
			resourceId = R.drawable.wd_tv_live_hub;
		} else if (orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_N900)) {
			resourceId = R.drawable.my_net_n900_central;
		} else if (orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_MYBOOKLIVEDUO)) {
			resourceId = R.drawable.my_book_live_duo;
		} else if (orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_MYCLOUD)) {
			resourceId = R.drawable.wd_my_cloud;
		}
		return resourceId;
	}

	/**
	 * Reads the strings in exactly the order writeToParcel writes them. Reordering either side
	 * shifts every later value into the wrong field.
	 */
	public DeviceType(Parcel in) {

		id = in.readString();
		technologyType = in.readString();
		technologyVersion = in.readString();

		typeName = in.readString();

		helpLink = in.readString();

		tips = in.readString();

		iconPath = in.readString();

		rootPath = in.readString();
		
		orionDeviceTypeId = in.readString();
		orionDlnaName = in.readString();
		releaseStatus = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(id);
		dest.writeString(technologyType);
		dest.writeString(technologyVersion);
		dest.writeString(typeName);
		dest.writeString(helpLink);
		dest.writeString(tips);
		dest.writeString(iconPath);
		dest.writeString(rootPath);
		dest.writeString(orionDeviceTypeId);
		dest.writeString(orionDlnaName);
		dest.writeString(releaseStatus);

	}

	/**
	 * Both branches assign "/", and equals is called on the constant, so every technologyVersion,
	 * null included, yields "/".
	 */
	public String getRootPath() {
		String root;
		if (ORION_TECHNOLOGY_VERSION_1.equals(technologyVersion)) {
			root = "/";
		} else {
			root = "/";
		}
		return root;

	}

	/**
	 * The checks run in order: three device IDs first, then the numeric version test, then the
	 * stored path. ID "2" with version "2.5" gives "/", since 2.5 >= 2.1. ID "2" with version
	 * "1.1" and rootPath "/Shares" gives "/Shares/". A non-numeric version makes Double.valueOf
	 * throw NumberFormatException, and a null rootPath yields "null/".
	 */
	public String getMiocrawlerRootPath() {
		String root = "/";
		if(orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_WDTVLIVEHUB)){
			root = "/WDTVLiveHub/";
		} else if(orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_N900)){
			root = "/Public/";
		} else if(orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_MYCLOUD)){
			root = "/";
		} else if(Double.valueOf(technologyVersion) >= Double.valueOf(ORION_TECHNOLOGY_VERSION_2DOT1)){
			root = "/";
		} else {
			root = getMiocrawlerRootPathFromDB() + "/";
		}
		return root;

	}
	
	static String ORION_1_0_UPLOAD_ROOT_PATH = "/WDTVLiveHub";
	static String ORION_1_1_UPLOAD_ROOT_PATH = "/Public";
	/**
	 * ID 1 gets ORION_1_0_UPLOAD_ROOT_PATH plus a slash, and every other ID gets "/Public/". The
	 * initial "/" is always overwritten.
	 */
	public String getUploadRootPath() {
		String root = "/";
		if(orionDeviceTypeId.equals(DeviceType.DEVICE_TYPE_ID_WDTVLIVEHUB)){
			root = ORION_1_0_UPLOAD_ROOT_PATH + "/";
		} else {
			root = ORION_1_1_UPLOAD_ROOT_PATH + "/";
		}
		return root;

	}
	/**
	 * This decide whether this device support multiple drive's feature
	 */
	public boolean isMultiDriveDevice() {
		return false;
	}
	
	public String getMiocrawlerRootPathFromDB() {
		return rootPath;
	}
	
	/**
	 * Changes only this object's rootPath and logs the new value; it reaches the table through the
	 * rootPath column on a later toContentValues.
	 */
	public void setMiocrawlerRootPathFromDB(String root) {
		rootPath = root;
		Log.d("DeviceType", "setMiocrawlerRootPathFromDB() >> miocrawlerRootPathFromDB === " + root);
	}

	// True for My Book Live and My Book Live Duo devices.
	public boolean isSpecifyDeviceType() {
		// Comparing from the constant side means a null orionDeviceTypeId returns false rather
		// than throwing.
		if(DeviceType.DEVICE_TYPE_ID_MYBOOKLIVE.equals(orionDeviceTypeId) || DeviceType.DEVICE_TYPE_ID_MYBOOKLIVEDUO.equals(orionDeviceTypeId)){
			return true;
		}
		return false;
	}

	static final String N900_VIRTUAL_PICTRUE_PATH = "/Public";
	static final String NAS_REAL_PICTRUE_PATH = "/shares/Public/Shared Pictures";

}
