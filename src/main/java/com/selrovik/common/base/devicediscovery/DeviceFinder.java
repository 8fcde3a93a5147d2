/*
 * Defines the contract of a device search. A subclass's Start hands the work to its own thread,
 * which fills in FoundDevice objects and raises them one by one through DeviceFoundEvent. It then
 * raises FinishedEvent. Listeners are added to the two public EventBase fields before Start is
 * called, and they run on the finder's thread.
 */
package com.selrovik.common.base.devicediscovery;

import com.selrovik.common.base.devicediscovery.events.EventBase;

/**
 * Base of the device finders: Start begins a search, each device found raises DeviceFoundEvent,
 * and the end of the search raises FinishedEvent once.
 */
public abstract class DeviceFinder {

	/**
	 * What a device tells about itself. The getter names keep the UPnP field names.
	 */
	public static class FoundDevice {
		/**
		 * The fields are package-private, so only finders in this package fill them in; outside
		 * code sees them through the getters.
		 */
		String IPAddress;
		String UDN;
		String friendlyName;
		String manufacturer;
		String modelName;
		String modelNumber;
		String modelDescription;
		String modelURL;
		String serialNumber;
		/**
		 * WDDeviceFinder never sets this field, so it stays null for its devices.
		 */
		String TXTVersion;

		public String getIPAddress() {
			return IPAddress;
		}
		public String getUDN() {
			return UDN;
		}
		public String getName() {
			return friendlyName;
		}
		public String getmanufacturer() {
			return manufacturer;
		}
		public String getmodelName() {
			return modelName;
		}
		public String getmodelNumber() {
			return modelNumber;
		}
		public String getmodelDescription() {
			return modelDescription;
		}
		public String getmodelURL() {
			return modelURL;
		}
		public String getserialNumber() {
			return serialNumber;
		}
		/**
		 * Only a DNS-SD TXT record carries a version; an SSDP description has none, so it stays null there.
		 */
		public String getTXTVersion() {
			return TXTVersion;
		}
	}

	public static class DeviceFoundEventArgs {
		public FoundDevice Device;

		public DeviceFoundEventArgs(FoundDevice device) {
			Device = device;
		}
	}

	public static class FinishedEventArgs {
		/**
		 * In WDDeviceFinder this is false only when the M-SEARCH step throws. A device description
		 * that fails to load is logged and skipped, and the result is still true.
		 */
		public boolean Success;

		public FinishedEventArgs(boolean success) {
			Success = success;
		}
	}

	/**
	 * Raised once per device, before FinishedEvent, on the finder's thread.
	 */
	public EventBase<DeviceFoundEventArgs> DeviceFoundEvent = new EventBase<DeviceFoundEventArgs>();

	public EventBase<FinishedEventArgs> FinishedEvent = new EventBase<FinishedEventArgs>();

	/**
	 * Starts the search and returns at once; the events are raised on another thread.
	 */
	public abstract void Start();
}
