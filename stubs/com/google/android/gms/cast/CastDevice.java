// Stand-in for Google Play services' CastDevice, which no registry serves: a cast device as a media
// route carries it in its extras (id, name and address).
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CastDevice {

	private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
	private static final String EXTRA_FRIENDLY_NAME = "com.google.android.gms.cast.EXTRA_CAST_FRIENDLY_NAME";
	private static final String EXTRA_IP_ADDRESS = "com.google.android.gms.cast.EXTRA_CAST_IP_ADDRESS";

	private final String mDeviceId;
	private final String mFriendlyName;
	private final InetAddress mIpAddress;

	/**
	 * Play services' CastDevice has no public constructor; there, devices come only from
	 * getFromBundle on a route's extras.
	 */
	public CastDevice(String deviceId, String friendlyName, InetAddress ipAddress) {
		mDeviceId = deviceId;
		mFriendlyName = friendlyName;
		mIpAddress = ipAddress;
	}

	/** Returns null when the bundle holds no cast device. */
	public static CastDevice getFromBundle(Bundle extras) {
		if (extras == null || extras.getString(EXTRA_DEVICE_ID) == null) {
			return null;
		}
		try {
			return new CastDevice(extras.getString(EXTRA_DEVICE_ID), extras.getString(EXTRA_FRIENDLY_NAME),
					InetAddress.getByAddress(extras.getByteArray(EXTRA_IP_ADDRESS)));
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public void putInBundle(Bundle bundle) {
		bundle.putString(EXTRA_DEVICE_ID, mDeviceId);
		bundle.putString(EXTRA_FRIENDLY_NAME, mFriendlyName);
		bundle.putByteArray(EXTRA_IP_ADDRESS, mIpAddress.getAddress());
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}

	public InetAddress getIpAddress() {
		return mIpAddress;
	}

	@Override
	public String toString() {
		return "\"" + mFriendlyName + "\" (" + mDeviceId + ")";
	}
}
