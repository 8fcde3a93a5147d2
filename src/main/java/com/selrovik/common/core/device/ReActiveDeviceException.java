/*
 * Checked exception with no message that hands a Device to the catcher through its public
 * activedDevice field.
 */
package com.selrovik.common.core.device;

import com.selrovik.common.base.orion.model.Device;

public class ReActiveDeviceException extends Exception {
	private static final long serialVersionUID = 1L;
	public Device activedDevice = null;
	public ReActiveDeviceException(Device activedDevice) {
		this.activedDevice = activedDevice;
	}
}
