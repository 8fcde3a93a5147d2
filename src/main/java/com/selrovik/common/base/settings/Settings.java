/*
 * Declares the upload preferences that callers read and write. Some preferences are global flags.
 * Others, such as the two timestamps, are kept separately for each Device.
 */
package com.selrovik.common.base.settings;

import com.selrovik.common.base.orion.model.Device;

import java.util.List;

public interface Settings {
    public boolean getAutoloadFlag();

    public long getTimeStamp(Device device);

    public boolean getUploadExistingPhotos();

    public long getUploadExistingTimeStamp(Device device);

    public boolean getUploadNotification();

    public boolean getWifiOnly();

    public boolean isPhotosOnly();

    public void setAutoUploadPhotos(int mode);

    /**
     * The timestamp is stored for the given Device, so each device keeps its own value.
     */
    public void setTimeStamp(Device device, long timestamp);

    public void setUploadExistingTimeStamp(Device device, long timestamp);

    public int getUploadFolderType();

    public List<Device> getUploadDevices();
}
