/*
 * Describes a discovered network device and carries it between Android components as a Parcelable.
 * An instance is built either from raw values or from an nflcDevice. In the second case
 * toLocalDevice copies the device's properties, trims the name, strips the UUID prefix and cuts
 * the host out of the icon URL. getDeviceType classifies the device by substring matches on the
 * model name, and getHost uses that type to decide whether to append a LAN port. writeToParcel and
 * the Parcel constructor must keep the same field order, because values are read back by position.
 */
package com.selrovik.common.base.localdevice;

import android.os.Parcel;
import android.os.Parcelable;

import com.selrovik.common.utils.Log;

public class LocalDevice implements Parcelable {
    /**
     * Connection states held in mConnectState; the nflcDevice constructor starts at
     * DEVICE_NO_CONNECT.
     */
    public static final int DEVICE_NO_CONNECT = 11;
    public static final int DEVICE_CONNECTING = 12;
    public static final int DEVICE_CONNECTED = 13;

    public static final String WD_TV_LIVE_HUB = "WD TV Live Hub";
    public static final String MYNET_N900 = "MyNetN900C";
    public static final String MY_BOOK_LIVE = "MyBookLive";
    public static final String MY_NET_N900_LAN_PORT = ":1280";
    public static final String MY_NET_N900_LAN_HTTPS_PORT = ":1643";
    public static final String MY_BOOK_LIVE_TWONKY = "TwonkyMedia Server";
    public static final String DEVICE_IN_USE = "- currently in use";
    public static final String WDC_NAME = "Western Digital Corporation";
    public static final String N900 = "N900";

    public static final String MY_BOOK_LIVE_DUO = "MyBookLiveDuo";

    public static final int DEVICE_TYPE_WD_TV_LIVE_HUB = 1;
    public static final int DEVICE_TYPE_MY_BOOK_LIVE = 2;
    public static final int DEVICE_TYPE_MY_BOOK_LIVE_DUO = 3;
    public static final int DEVICE_TYPE_MY_NET_N900 = 5;
    public static final int DEVICE_TYPE_MY_CLOUD = 6;

    /**
     * Stored and parceled as given; getDeviceType() computes its result from the model name and
     * never reads this field.
     */
    public int deviceType;
    public boolean remoteAccess;
    public String communication_status;
    public String local_ip;
    public String localUserName;
    public String localPassword;
    public String orionDeviceId = null;
    public boolean isActivedDevice = false;

    private static final String tag = LocalDevice.class.getSimpleName();

    public LocalDevice(String ssid, String name, String uuid, String host, int selectedState) {
        mSsid = ssid;
        mName = name;
        mUuid = uuid;
        mHost = host;
        mConnectState = selectedState;
    }

    /**
     * mDevice is kept here but never written to the parcel, so a copy rebuilt from a Parcel has it
     * null.
     */
    public LocalDevice(nflcDevice device, String ssid) {
        mSsid = ssid;
        mDevice = device;
        mConnectState = DEVICE_NO_CONNECT;

        toLocalDevice(mDevice);
    }

    public void toLocalDevice(nflcDevice device) {
        if (device != null) {
            // The first exception skips every assignment after it; for example, an icon URL with
            // no colon after "//" leaves mHost and all the vendor and model fields null.
            try {
                mName = checkDeviceNameInUse(device);
                mUuid = LocalDevice.getDeviceUuid(device.deviceUUID());
                mHost = LocalDevice.getDeviceHost(device.deviceIconURL());

                mVendor = device.propManufacturerName();
                mModelName = device.propModelName();
                mManufactureURL = device.propManufacturerURL();
                mModelURL = device.propModelURL();
                mModelDesc = device.propModelDecsription();
                mTXTVersion = device.propTXTVersion();
                mModelNumber = device.propModelNumber();
                mSerialNumber = device.propSerialNumber();
            } catch (Exception ex) {
                Log.e(tag, "toLocalDevice", ex);
            }
        }
    }

    /**
     * Checks run in order and the first match wins, so MY_BOOK_LIVE_DUO is tested before
     * MY_BOOK_LIVE because the duo marker contains the plain one. A null model name yields
     * DEVICE_TYPE_MY_BOOK_LIVE, no match yields -1, and DEVICE_TYPE_MY_CLOUD is never returned
     * here.
     */
    public int getDeviceType() {
        int ret = -1;

        if (mModelName == null) {
            ret = DEVICE_TYPE_MY_BOOK_LIVE;
        } else if (mModelName.indexOf(WD_TV_LIVE_HUB) >= 0) {
            ret = DEVICE_TYPE_WD_TV_LIVE_HUB;
        } else if (mModelName.indexOf(MY_BOOK_LIVE_DUO) >= 0) {
            ret = DEVICE_TYPE_MY_BOOK_LIVE_DUO;
        } else if (mModelName.indexOf(MY_BOOK_LIVE_TWONKY) >= 0 || mModelName.indexOf(MY_BOOK_LIVE) >= 0) {
            ret = DEVICE_TYPE_MY_BOOK_LIVE;
        } else if (mModelName.indexOf(MYNET_N900) >= 0 || mModelName.indexOf(N900) >= 0) {
            ret = DEVICE_TYPE_MY_NET_N900;
        }

        return ret;
    }

    public String getName() {
        return mName;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getHost() {
        if (getDeviceType() == DEVICE_TYPE_MY_NET_N900) {
            return mHost + MY_NET_N900_LAN_PORT;
        }
        return mHost;
    }

    public String getVendor() {
        return mVendor;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getManufactureURL() {
        return mManufactureURL;
    }

    public String getModelURL() {
        return mModelURL;
    }

    public String getModelDesc() {
        return mModelDesc;
    }

    public String getTXTVersion() {
        return mTXTVersion;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public int getConnectState() {
        return mConnectState;
    }

    public void setConnectState(int state) {
        if (mConnectState != state) {
            mConnectState = state;
        }
    }

    /**
     * Android rebuilds instances from a Parcel through this creator, which delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<LocalDevice> CREATOR = new Parcelable.Creator<LocalDevice>() {
        public LocalDevice createFromParcel(Parcel in) {
            return new LocalDevice(in);
        }

        public LocalDevice[] newArray(int size) {
            return new LocalDevice[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field means
     * changing both methods.
     */
    public LocalDevice(Parcel in) {
        mName = in.readString();
        mUuid = in.readString();
        mHost = in.readString();
        mSsid = in.readString();
        mConnectState = in.readInt();

        mVendor = in.readString();
        mModelName = in.readString();
        mManufactureURL = in.readString();
        mModelURL = in.readString();
        mModelDesc = in.readString();
        mTXTVersion = in.readString();
        mModelNumber = in.readString();
        mSerialNumber = in.readString();

        orionDeviceId = in.readString();
        // readBooleanArray needs an array of the length writeToParcel wrote, which is two:
        // remoteAccess, then isActivedDevice.
        boolean[] booleanArray = new boolean[2];
        in.readBooleanArray(booleanArray);
        remoteAccess = booleanArray[0];
        isActivedDevice = booleanArray[1];

        deviceType = in.readInt();
        communication_status = in.readString();
        local_ip = in.readString();
        localUserName = in.readString();
        localPassword = in.readString();
    }

    /**
     * Cuts the DEVICE_IN_USE suffix at the last '-', so "Den - currently in use" becomes "Den "
     * with its trailing space kept; returns null when the device or its name is null or an
     * exception is caught.
     */
    private String checkDeviceNameInUse(nflcDevice device) {
        String deviceName = null;

        try {
            if (device != null && device.deviceName() != null) {
                deviceName = device.deviceName();
                if (deviceName != null && deviceName.endsWith(DEVICE_IN_USE)) {
                    deviceName = deviceName.substring(0, deviceName.lastIndexOf("-"));
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "checkDeviceNameInUse", ex);
        }

        return deviceName;
    }

    @Override
    public String toString() {
        return String.format("Host:%s, UUId:%s, Name:%s, selected:%d", getHost(), getUuid(), getName(),
                getConnectState());
    }

    // utils
    public static String getDeviceHost(String deviceIconURL) {
        String deviceHost;

        int comma = deviceIconURL.indexOf("//");
        deviceHost = deviceIconURL.substring(0, deviceIconURL.indexOf(":", comma));

        return deviceHost;
    }

    /**
     * Drops the first five characters, so "uuid:1234-abcd" becomes "1234-abcd"; the input must be
     * non-null and at least five characters long.
     */
    public static String getDeviceUuid(String deviceUUID) {
        return deviceUUID.substring(5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the parcel layout the Parcel constructor reads back; mDevice is not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mUuid);
        dest.writeString(mHost);
        dest.writeString(mSsid);
        dest.writeInt(mConnectState);

        dest.writeString(mVendor);
        dest.writeString(mModelName);
        dest.writeString(mManufactureURL);
        dest.writeString(mModelURL);
        dest.writeString(mModelDesc);
        dest.writeString(mTXTVersion);
        dest.writeString(mModelNumber);
        dest.writeString(mSerialNumber);

        dest.writeString(orionDeviceId);
        boolean[] booleanArry = { remoteAccess, isActivedDevice };
        dest.writeBooleanArray(booleanArry);

        dest.writeInt(deviceType);
        dest.writeString(communication_status);
        dest.writeString(local_ip);
        dest.writeString(localUserName);
        dest.writeString(localPassword);
    }

    private String mName;
    private String mUuid;
    private String mHost;
    private String mSsid;
    private int mConnectState;

    private String mVendor;
    private String mModelName;
    private String mManufactureURL;
    private String mModelURL;
    private String mModelDesc;
    private String mTXTVersion;
    private String mModelNumber;
    private String mSerialNumber;

    private nflcDevice mDevice;
}
