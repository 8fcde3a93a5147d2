/*
 * Holds one NAS device's settings and identity. The identity is a composite deviceUUID built in
 * the main constructor, and equals and hashCode use only that key. The device also compares the
 * last server status with the status stored in its attached DeviceDBManager: updateStatus keeps a
 * status only when it differs, and needDownloadDatabase reports whether the kept status still
 * differs from the database's. The database reference is read and replaced under the write half of
 * a per-instance read/write lock, whose two locks are also public fields. setDeviceDatabase must
 * be called before getStatusInDb, a non-null updateStatus or needDownloadDatabase, because these
 * dereference the database directly.
 */
package com.prinetor.model;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.DeviceDBManager;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NasDevice extends BaseBean {
    private static final long serialVersionUID = 1L;
    private static final String tag = "NasDevice";

    // public for bean
    public final String userName;
    public final int serverType;
    public String deviceName;
    public String subdomain;
    public final String deviceID;
    public final String deviceUserID;
    public final String deviceUserAuth;
    /**
     * The 7-argument constructor passes 0 here and the 13-argument constructor passes 1; PhotoFile
     * uses 0 to choose its root-path rule.
     */
    public final int technolegyType;
    public final String helpLink;
    /**
     * Example: userName "u1", serverType 7, deviceName "nas", deviceID "D1", deviceUserID null
     * gives "u1_0_nas_D1". Null optional ids are omitted together with their underscore, but a
     * null deviceName appears as the text "null".
     */
    public final String deviceUUID;
    public String rootFolder;
    public String lanAddress;
    public String registerPhoneName;
    public final String clientVersion;
    public String technologyVersion;
    public int orderNumber;
    public String deviceType;
    public String iconPath;
    /**
     * Both locks come from one ReentrantReadWriteLock created per instance, so holders of either
     * lock coordinate with getDeviceDatabase and setDeviceDatabase.
     */
    public final Lock dbWriteLock;
    public final Lock dbReadLock;

    /**
     * Excluded from Java serialization, so a deserialized device holds null here until
     * setDeviceDatabase is called again.
     */
    private transient DeviceDBManager deviceDatabase;
    /**
     * Last status accepted by updateStatus; it stays null until a changed, non-null status
     * arrives.
     */
    private Status status;

    // tmp
    public boolean isOnline = true;
    public AtomicBoolean isLogin = new AtomicBoolean(false);

    public NasDevice(String userName, int serverType, 
    		String deviceName, String deviceID, String deviceUserID, String deviceUserAuth,
    		String subdomain, String lanIPAddress, int technolegyType, String helpLink,
    		String rootFolder, String registerPhoneName, String clientVersion,
    		String technologyVersion, int orderNumber, String deviceType, String iconPath) {
        super();
        this.userName = userName;
        this.serverType = serverType;
        this.deviceName = deviceName;
        this.subdomain = subdomain;
        this.deviceID = deviceID;
        this.deviceUserID = deviceUserID;
        this.deviceUserAuth = deviceUserAuth;
        this.technolegyType = technolegyType;
        // When StringUtils.isEmpty reports the given link empty, the application-wide default help
        // link is used instead.
        this.helpLink = StringUtils.isEmpty(helpLink) ? PrineTorApplication.getInstance().getDefaultHelpLink() : helpLink;
        // server type 7 shares the uuid of server type 0
        this.deviceUUID = userName + "_"
                + (serverType == 7 ? 0 : serverType)
                + "_"
                + deviceName
                + (deviceID == null ? "" : "_" + deviceID)
                + (deviceUserID == null ? "" : "_" + deviceUserID);
        this.rootFolder = rootFolder;
        this.lanAddress = lanIPAddress;
        this.registerPhoneName = registerPhoneName;
        this.clientVersion = clientVersion;
        this.technologyVersion = technologyVersion;
        this.orderNumber = orderNumber;
        this.deviceType = deviceType;
        this.iconPath = iconPath;

        // init read and write lock
        ReadWriteLock dbReadWriteLock = new ReentrantReadWriteLock();
        dbWriteLock = dbReadWriteLock.writeLock();
        dbReadLock = dbReadWriteLock.readLock();
    }

    public NasDevice(String userName, int serverType,
            String deviceName, String helpLink, String clientVersion,
            String technologyVersion, int orderNumber) {
        // In demo mode "[DEMO]" becomes the deviceID, so the UUID gains a "_[DEMO]" suffix and
        // differs from a real device with the same user, type and name.
        this(userName, serverType, deviceName, Preferences.getInstance().isDemoMode() ? "[DEMO]" : null,
                null, null, null, null, 0, helpLink,
                null, null, clientVersion, technologyVersion, orderNumber, null, null);
    }

    public NasDevice(String userName, int serverType,
            String deviceName, String deviceID, String deviceUserID,
            String deviceUserAuth, String subdomain, String lanIPAddress,
            String helpLink, String technologyVersion, int orderNumber,
            String deviceType, String iconPath) {
        // Technology type is fixed at 1 and client version at "1.3.1"; root folder and register
        // phone name start null.
        this(userName, serverType, deviceName, deviceID, deviceUserID, deviceUserAuth, subdomain, lanIPAddress,
                1, helpLink,
                null, null, "1.3.1", technologyVersion, orderNumber, deviceType, iconPath);
    }

    public String getRootPath() {
        // Example: deviceName "nas" gives "/nas".
        return "/" + deviceName;
    }

    public String toVirtualPath(String path) {
        // Prefixes "/deviceName", adding a separator only when the path lacks a leading slash:
        // "/a" and "a" both become "/nas/a". A null path throws NullPointerException.
        return path.indexOf('/') == 0 ? "/" + deviceName + path : "/" + deviceName
                + "/" + path;
    }

    /** Status stored in the device database, or null if the database is not valid. */
    public synchronized Status getStatusInDb() {
        // Reads the field directly rather than through getDeviceDatabase, so it throws
        // NullPointerException when no database has been set.
        return deviceDatabase.isValid() ? deviceDatabase.getStatus() : null;
    }

    /**
     * Returns true only when a non-null status differs from the database status by Status.equals
     * (size, modified date and version); only then is it kept in status.
     */
    public boolean updateStatus(Status newStatus) {
        boolean result = false;
        if (newStatus == null) {
            // A null status marks the device offline, returns false and leaves the kept status
            // untouched.
            isOnline = false;
        } else {
            isOnline = true;
            // get status from db
            Status statusInDb = this.getStatusInDb();

            // compare by status from db to server
            Log.d(tag, "statusInDb=" + statusInDb + " <<<>>> newStatus=" + newStatus);
            // statusInDb is null when the database is invalid, so in that case any non-null
            // newStatus counts as changed.
            if (!newStatus.equals(statusInDb)) {
                result = true;
            } else {
                result = false;
            }

            if (result) {
                status = newStatus;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes deviceUUID alone, matching equals, so devices with the same UUID collapse in
        // hash-based collections.
        result = prime * result
                + ((deviceUUID == null) ? 0 : deviceUUID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NasDevice other = (NasDevice) obj;
        if (deviceUUID == null) {
            if (other.deviceUUID != null)
                return false;
        } else if (!deviceUUID.equals(other.deviceUUID))
            return false;
        return true;
    }

    public DeviceDBManager getDeviceDatabase() {
    	// Uses the write lock even for reading, so this read excludes setDeviceDatabase and every
    	// holder of either lock.
    	dbWriteLock.lock();
    	try {
    		return deviceDatabase;
    	} finally {
    		dbWriteLock.unlock();
    	}
    }

    public void setDeviceDatabase(DeviceDBManager deviceDatabase) {
    	dbWriteLock.lock();
        try {
        	this.deviceDatabase = deviceDatabase;
        } finally {
        	dbWriteLock.unlock();
        }
    }

	public Status getStatus() {
		return status;
	}

	public boolean needDownloadDatabase() {
		// False before any status has been accepted. After updateStatus returns true, this stays
		// true until the database reports an equal status.
		return status != null ? !status.equals(getStatusInDb()) : false;
	}

}
