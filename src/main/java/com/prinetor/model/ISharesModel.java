/*
 * Sets the contract for listing a device's share folders and storing the upload choices made on
 * them. Share lists come back asynchronously through the registered listeners, while the choices
 * are read and written directly. Callers must set a device before the setters can act.
 */
package com.prinetor.model;

import android.content.Context;

import com.selrovik.common.base.orion.model.Device;

/**
 * Share folders of a device and the upload choices made on them: the folder uploads go to and
 * whether the device takes part in auto upload. The setters work on the device given last to
 * setDevice or querySharedFolders; the getters name the device themselves.
 */
public interface ISharesModel {

	void setDevice(Device device);

	void setSharedFolderModelListener(ISharesModelListener listener);

	void removeSharedFolderModelListener(ISharesModelListener listener);

	/**
	 * Reads the shares of the device in the background; the result goes to the listeners.
	 */
	void querySharedFolders(Device device);

	boolean getAutoUpload(String userName, String orionDeviceId, Context context);

	void setAutoUpload(String userName, boolean autoUpload, Context context);

	String getSelectedSharedFolder(String userName, String deviceTypeId, Context context);

	void setSelectedSharedFolder(String userName, String sharedFolder, Context context);
}
