/*
 * Carries discovered-device properties as public string fields, each read back through an accessor
 * with the same name minus the leading underscore. LocalDevice.toLocalDevice reads these accessors
 * to fill its own fields, parsing deviceUUID and deviceIconURL rather than copying them. Nothing
 * here sets or checks the values, so any accessor may return null.
 */
package com.selrovik.common.base.localdevice;

public class nflcDevice {
	public String _propModelName;
	public String _deviceIconURL;
	public String _propManufacturerName;
	public String _deviceUUID;
	public String _deviceName;
	public String _propManufacturerURL;
	public String _propModelURL;
	public String _propModelDecsription;
	public String _propTXTVersion;
	public String _propModelNumber;
	public String _propSerialNumber;
	
	public String propModelName() {
		return _propModelName;
	}
	public String deviceIconURL() {
		return _deviceIconURL;
	}
	public String propManufacturerName() {
		return _propManufacturerName;
	}
	public String deviceUUID() {
		return _deviceUUID;	
	}
	public String deviceName() {
		return _deviceName;
	}
	
	public String propManufacturerURL() {
		return _propManufacturerURL;
	}
	public String propModelURL() {
		return _propModelURL;
	}
	public String propModelDecsription(){
		return _propModelDecsription;
	}
	public String propTXTVersion(){
		return _propTXTVersion;
	}
	public String propModelNumber(){
		return _propModelNumber;
	}
	public String propSerialNumber(){
		return _propSerialNumber;
	}
		
}
