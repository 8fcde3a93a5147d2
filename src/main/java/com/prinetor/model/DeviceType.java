/*
 * An immutable description of a supported device type: name, technology type and version, help and
 * icon links, and a tip. The string constants give the known technology types and versions.
 */
package com.prinetor.model;

import com.prinetor.PrineTorApplication;

public class DeviceType extends BaseBean {

	public static final String TECHNOLOGY_TYPE_MIONET = "mionet";
	public static final String TECHNOLOGY_TYPE_ORION = "orion";

	public static final String TECHNOLOGY_VERSION_MIONET_4_2 = "4.2";
	public static final String TECHNOLOGY_VERSION_ORION_1_0 = "1.0";
	public static final String TECHNOLOGY_VERSION_ORION_1_1 = "1.1";

	private static final String tag = DeviceType.class.getSimpleName();

	public final String deviceName;
	public final String technologyType;
	public final String helpLink;
	public final String iconLink;
	public final String tip;
	public final String technologyVersion;

	public DeviceType(String deviceName, String technologyType,
			String helpLink, String iconLink, String tip, String technologyVersion) {
		super();
		this.deviceName = deviceName;
		this.technologyType = technologyType;
		// The help link is stored as the application base URL followed by the given value, so
		// callers pass a relative path, not a full URL.
		this.helpLink = PrineTorApplication.getInstance().getBaseURL() + helpLink;
		this.iconLink = iconLink;
		this.tip = tip;
		this.technologyVersion = technologyVersion;
	}

	/**
	 * Two device types are equal when their classes match and their deviceName values are equal or
	 * both null; all other fields are ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		DeviceType other = (DeviceType) obj;
		if (deviceName == null) {
			if (other.deviceName != null) {
				return false;
			}
		} else if (!deviceName.equals(other.deviceName)) {
			return false;
		}
		return true;
	}
}
