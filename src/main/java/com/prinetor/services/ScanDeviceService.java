/*
 * Makes the mDNS scanner instantiable; getInstance returns a new, unshared object on each call.
 */
package com.prinetor.services;

public class ScanDeviceService extends ScanDeviceService_mdns {
	
	protected ScanDeviceService() 
	{
	}
	
	public static ScanDeviceService getInstance()
	{
		return new ScanDeviceService();
	}
}
