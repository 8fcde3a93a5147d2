/*
 * Read-only view of whether a device is reached over the local network and whether it is online.
 */
package com.selrovik.common.core.device;

/**
 * Device wan/lan(internet/intranet)
 * <br>
 */
public interface DeviceWanLanState {
	boolean isLan();
	boolean isOnLine();
}
