/*
 * Discovers network storage devices with WDDeviceFinder and turns accepted ones into LocalDevice
 * entries, which are kept in a per-session list and pushed to the application. openDmc starts
 * discovery on a new thread. Each finder callback goes through DeviceFound, then
 * ValidateOrionVersion and checkOrionVersion, then setList, which uses isCorrectDevice, contain,
 * detectDeviceActived and add. The finder's finish is re-raised as FinishedEvent, and closeDmc
 * detaches the listeners and clears the running flag so a later open starts over. Activation state
 * comes from the device manager's stored devices, matched by UUID or confirmed with an HTTPS probe
 * of the device.
 */
package com.prinetor.services;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.selrovik.common.base.devicediscovery.DeviceFinder;
import com.selrovik.common.base.devicediscovery.WDDeviceFinder;
import com.selrovik.common.base.devicediscovery.events.EventBase;
import com.selrovik.common.base.devicediscovery.events.EventTask;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.nflcDevice;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;
import com.prinetor.PrineTorApplication;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own finder, running flag and device list, while the two locks below are
 * static and shared by all instances.
 */
public class ScanDeviceService_mdns {
	private static final String tag = Log.getTag(ScanDeviceService_mdns.class);
	
	private PrineTorApplication mWdFileApplication;
	
	/**
	 * Holds only the latest device from DeviceFound, as a one-element array rebuilt per callback
	 * and read by setList.
	 */
	private nflcDevice[] mAllDevicesArray;
	/**
	 * Devices accepted in this session; the list is created on the first open, cleared on every
	 * open, and read by getAvatarNewIPAddress.
	 */
	private List<LocalDevice> mAllDevicesList;

	public class DiscoveryFinishedArgs
	{
		public boolean Success;
		
		public DiscoveryFinishedArgs (boolean success)
		{
			Success = success;
		}
	}
	
	private WDDeviceFinder _finder = null;
	
	/**
	 * Re-raises the finder's finish with its Success flag, so listeners need not hold a reference
	 * to the finder.
	 */
	public EventBase<DiscoveryFinishedArgs> FinishedEvent = new EventBase<DiscoveryFinishedArgs>();
	
	/**
	 * Guarded by the synchronized open and close workers; it is true from a started open until
	 * close resets it.
	 */
	boolean _discoveryRunning = false;

	/**
	 * Method name: openDmc
	 * Description: Method, which open a Dmc and start devices discovery
	 *
	 * @param wdFileApplication			Current application instance
	 */
	public void openDmc(final PrineTorApplication wdFileApplication)
	{
		// Discovery setup runs on its own thread; because open and close each start a thread,
		// their workers run in lock-acquisition order, not call order.
		new Thread() {

			@Override
			public void run()
			{
				openDmcWorker(wdFileApplication);
			}

		}.start();
	}
	
	public synchronized void openDmcWorker(PrineTorApplication wdFileApplication)
	{
		Log.d(tag, "openDmc");
		
		if (wdFileApplication == null)
		{
			Log.d(tag, "openDmc - null app parameter passed in, exiting");
			return;
		}

		try
		{
   			// A second open while discovery is running is ignored, so the finder and its listeners
   			// are never doubled.
   			if (_discoveryRunning)
   			{
   	   			Log.d(tag, "openDmc - already running, return");
   	   			return; // already Running
			}
			
   			_discoveryRunning = true;
			
			mWdFileApplication = wdFileApplication;
			if (mAllDevicesList == null) {
				mAllDevicesList = new ArrayList<LocalDevice>();
			}
			// Starting from an empty list means every device is re-validated and re-sent to the
			// application in this session.
			mAllDevicesList.clear();
			
			_finder = new WDDeviceFinder();
			// Each found device is handled in DeviceFound, which serializes callbacks on the
			// static lock.
			_finder.DeviceFoundEvent.AddListener(new EventTask<DeviceFinder.DeviceFoundEventArgs>() {
				@Override
				public void run(DeviceFinder.DeviceFoundEventArgs value) {
					DeviceFound(value);
				}
			});
	        _finder.FinishedEvent.AddListener(new EventTask<DeviceFinder.FinishedEventArgs>(){
				
	        	@Override
	        	public void run(DeviceFinder.FinishedEventArgs value)
	        	{
	        		FinishedEvent.RaiseEvent(new DiscoveryFinishedArgs(value.Success));
	        	}});		
	        _finder.Start();
		}
		catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Method name: closeDmc
	 * Description: Disposes the Dmc and its related objects. Also stops the devices discovery
	 */
	public void closeDmc()
	{
		new Thread() {

			@Override
			public void run()
			{
				closeDmcWorker();
			}

		}.start();
	}

	/**
	 * Listeners are detached before the finder reference is dropped, so callbacks arriving
	 * afterwards no longer reach DeviceFound or FinishedEvent.
	 */
	public synchronized void closeDmcWorker()
	{
		Log.d(tag, "closeDmc");
		
		if (!_discoveryRunning)
   		{
   			Log.d(tag, "closeDmc - not running, return");
			return; // already Stopped
		}
		
		try
		{
			if (_finder != null)
			{
		        _finder.DeviceFoundEvent.RemoveAllListeners();
		        _finder.FinishedEvent.RemoveAllListeners();
		        
		        _finder = null;
			}
			
			if (mAllDevicesArray != null) {
				mAllDevicesArray = null;
			}
		}
		catch (Exception e)
		{
			//ignore
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
		finally 
		{
			// The finally block resets state even when detaching throws, so a later openDmc can
			// always start again.
			_finder = null;

			_discoveryRunning = false;
			
	  		Log.d(tag, "closeDmc - FINISHED");
		}
	}

	/**
	 * Static, so DeviceFound calls from every instance are serialized, not only those on one
	 * object.
	 */
	static Object _deviceFoundLock = new Object();
	/**
	 * This method is invoked for each device found by the finder
	 * 
	 * @param args
	 */
	private void DeviceFound(final DeviceFinder.DeviceFoundEventArgs args)
	{
		synchronized (_deviceFoundLock) 
		{
            try 
            {
            	Log.d(tag, "##### " + args.Device.getmodelName());
            	
    			if (args.Device.getmodelName().equals("WDMyCloudDL4050"))
    			{
    				Log.d(tag, ">>>> " + args.Device.getmodelName());
    			}

            	nflcDevice newDevice = new nflcDevice();
            	newDevice._propModelName = args.Device.getmodelName();
            	newDevice._deviceIconURL = "http://" + args.Device.getIPAddress().replace("/", "") + ":";
            	newDevice._propManufacturerName = args.Device.getmanufacturer();
            	newDevice._deviceUUID = args.Device.getUDN();
            	newDevice._deviceName = args.Device.getName();
            	
            	newDevice._propManufacturerURL = args.Device.getmodelURL();
            	newDevice._propModelURL = args.Device.getmodelURL();
            	newDevice._propModelDecsription = args.Device.getmodelDescription();
            	newDevice._propTXTVersion = args.Device.getTXTVersion();
            	newDevice._propModelNumber = args.Device.getmodelNumber();
            	newDevice._propSerialNumber = args.Device.getserialNumber();

            	//To reject some un-supported devices, e.g.Orion1.0
            	if(ValidateOrionVersion(newDevice))
            	{        	            
		            // Only devices passing the version check reach setList, through a fresh
		            // one-element array.
		            mAllDevicesArray = new nflcDevice[1];
		            mAllDevicesArray[0] = newDevice;
		            setList();
            	}        	           
			} 
            catch (Exception e) 
            {
            	
			}
		}
	}
	
	/**
	 * Models in the fixed list pass without a network call; any other model, including one with a
	 * null name, passes only if checkOrionVersion confirms it.
	 */
	private boolean ValidateOrionVersion(nflcDevice srcDevice)
	{
		boolean bResult = true;
		
		String deviceModelName = "";			
		String[] arrayDefaultModelName = { "MyBookLive", "MyBookLiveDuo", "wdvenue", "WD TV Live Hub", "WDMyCloud", "WDMyCloudWiFi", "MyNetN900C", "WDMyCloudEX4", "WDMyCloudEX2", "WDMyCloudMirror" };
		
		if (null != srcDevice._propModelName){
			deviceModelName = srcDevice._propModelName;
		}
		
		boolean isContained = Arrays.asList(arrayDefaultModelName).contains(deviceModelName);
		if(!isContained)
		{
			String deviceIconUrl = LocalDevice.getDeviceHost(srcDevice.deviceIconURL());
			bResult = checkOrionVersion(deviceIconUrl, srcDevice.deviceUUID());
		}
		
		return bResult;
	}

	/**
	 * Sends a GET to the device's port_test endpoint and reads the X-Orion-Version response
	 * header. Returns true only when that header is present and is not 1.0: a value of 2.1 gives
	 * true, 1.0 gives false, and a missing header, a null URL or an I/O error gives false.
	 */
	private boolean checkOrionVersion(String deviceIconURL, String deviceUDN) 
	{
		String OrionVersion = null;		
		String urlAPIVersion = null;
		boolean bResult = false;

		if (deviceIconURL != null) 
		{
			// Url format: http://192.168.0.1 
			// Remove the prefix --> 192.168.0.1
			String hostAddress = deviceIconURL.substring("http://".length());
			
			if (hostAddress != null) 
			{
				urlAPIVersion = String.format("http://%s/api/1.0/rest/port_test?format=xml", hostAddress);
			}

			WdHttpClient client = null;
			try 
			{
				if(urlAPIVersion != null)
				{
					client = new DefaultWdHttpClient(90000, 90000);
					WdHttpResponse response = client.executeGet(urlAPIVersion);
					if(response != null)
					{
						Header[] headers = response.getHeaders("X-Orion-Version");
						if(headers != null && headers.length > 0 && headers[0] != null)
						{
							if(StringUtils.isEquals(headers[0].getName(), "X-Orion-Version"))
							{
								OrionVersion = headers[0].getValue();
							}
						}
					}
				}
				
				if(OrionVersion != null)
				{
					if (Log.DEBUG.get())
					{
						Log.i(tag, "X-Orion-Version = " + OrionVersion);
					}
					
					if (!StringUtils.isEquals(OrionVersion,"1.0"))
					{
						bResult = true;
					}
				}
			} 
			catch (MalformedURLException e) 
			{
				Log.d(tag, e.getMessage(), e);
			} 
			catch (IOException e) 
			{
				Log.d(tag, e.getMessage(), e);
			} 
		}
		
		return bResult;
	}
	
	private static final Object _setListLock = new Object();
	/**
	 * This method is used to set Device list
	 */
	private void setList() {
		// The static lock serializes list updates across instances. Each device must pass
		// isCorrectDevice and is skipped if contain already knows it; otherwise it becomes a
		// LocalDevice tagged with the current Wi-Fi SSID.
		synchronized (_setListLock) {
			try {

				if (mAllDevicesArray != null) {
					for (int i = 0; i < mAllDevicesArray.length; i++) {
						nflcDevice device = mAllDevicesArray[i];
						if (device != null && isCorrectDevice(device)) {
							if (!contain(mAllDevicesList, device)) {
								Log.d(tag, String.format("nflcDevice -->> \n"
										+ "\t[deviceIconURL : %s]\n"
										+ "\t[deviceName : %s]\n"
										+ "\t[propModelName : %s]\n"
										+ "\t[propModelNumber : %s]",
										device.deviceIconURL(), device.deviceName(),
										device.propModelName(), device.propModelNumber()));

								LocalDevice localDevice = new LocalDevice(device, mWdFileApplication.getWifiSSID());
								//Initializing the actived status
								detectDeviceActived(localDevice);
								
								// Activation is detected before the device is handed to the
								// application and added, so both see the final isActivedDevice and
								// orionDeviceId values.
								mWdFileApplication.refreshDevice(localDevice);
								
								add(mAllDevicesList, localDevice);
							}
						}
					}

					Log.d(tag, "ALL length: ----------->>>>>>" + mAllDevicesList.size());
				}
				
			} catch (Exception e) {
				Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}
	}

	/**
	 * Requires an icon URL starting with http: in any letter case and a UUID longer than five
	 * characters; a five-character UUID such as abcde is rejected.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isCorrectDevice(nflcDevice device) {
		if (device.deviceIconURL() != null
				&& device.deviceIconURL().toLowerCase().startsWith("http:")
				&& device.deviceUUID() != null
				&& device.deviceUUID().length() > 5) {
			return true;
		}

		return false;
	}
	
	/**
	 * While scanning, entries whose SSID differs from the current Wi-Fi SSID are removed through
	 * the iterator so the loop can continue. A matching UUID returns without adding, so each UUID
	 * appears once per network.
	 */
	private void add(List<LocalDevice> deviceList, LocalDevice device) {
		
		if(null == device)
		{
			return;
		}
		
		try {
			
			if (null == deviceList) {							
				deviceList = new ArrayList<LocalDevice>();
			}
			else if (!deviceList.isEmpty()) {				
				for (Iterator<LocalDevice> iterator = deviceList.iterator(); iterator.hasNext();) {
					LocalDevice lDevice = iterator.next();
					//check if the existing device on the list can be contacted with current Router.
					if(!lDevice.getSsid().equals(mWdFileApplication.getWifiSSID()))
					{
						iterator.remove();
						continue;
					}
					if (lDevice.getUuid().equals(device.getUuid())) {
						return;//UUID is same, return, don't add
					}
				}
			}
								
			// Reached when no remaining entry shares the UUID, including when the list is empty.
			deviceList.add(device);						
		} catch (Exception e) {
			Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
		}
	}
	
	/**
	 * Returns true only when an entry has the device's normalized UUID and the same name and host.
	 * A matching entry whose name or host changed is removed from the list and from the
	 * application's device list, and false is returned so setList adds the fresh version.
	 */
	private boolean contain(List<LocalDevice> deviceList,
			nflcDevice device) {
		boolean bResult = false;
		if (null != deviceList && !deviceList.isEmpty()) {
			try {
				for (LocalDevice lDevice : deviceList) {
					if (lDevice.getUuid().equals(LocalDevice.getDeviceUuid(device.deviceUUID()))) {
						bResult = true;
						
						//check device name
						if(!lDevice.getName().equals(device.deviceName()))
						{
							bResult = false;
							// The loop breaks right after removal, so the for-each iterator is
							// never advanced over the modified list.
							deviceList.remove(lDevice);
							
							mWdFileApplication.removeDeviceFromLocalDeviceList(lDevice);
							
							break;
						}
						
						//check IP
						if(!lDevice.getHost().equals(LocalDevice.getDeviceHost(device.deviceIconURL())))
						{
							bResult = false;
							
							deviceList.remove(lDevice);
							
							mWdFileApplication.removeDeviceFromLocalDeviceList(lDevice);
							
							break;
						
						}
						
						break;
					}
				}
			} catch (Exception e) {
				Log.w(tag, e.getStackTrace()[0].getMethodName(), e);
			}
		}
		return bResult;
	}
	
	/**
	 * Detecting whether the device actived, and set the status to device
	 * @param localDevice
	 */
	public void detectDeviceActived(LocalDevice localDevice) {
		// Compares the local device against every device stored in the device manager for the
		// server address, stopping at the first match; with no match, isActivedDevice stays false.
		try {
			List<Device> DBActivedDevices = PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress);
			
			// reset the localDevice status.
			localDevice.isActivedDevice = false;
			
			for (Iterator<Device> iterator = DBActivedDevices.iterator(); iterator
					.hasNext();) {
				Device activedDevice = (Device) iterator.next();
				
				// check if UUID is the same
				if (localDevice.getUuid() != null && activedDevice.localUUID != null && StringUtils.isEquals(localDevice.getUuid(), activedDevice.localUUID)) {
					localDevice.isActivedDevice = true;
					// copy device_id from active device
					localDevice.orionDeviceId = activedDevice.orionDeviceId;
					// check whether nflcDevice name has been modified
					if (!StringUtils.isEquals(localDevice.getName(), activedDevice.deviceName)) {
						activedDevice.deviceName = localDevice.getName();
						mWdFileApplication.getDeviceManager().updateDevice(activedDevice);
					}
					Log.d(tag, "the local device has been actived --> " + localDevice);
					return;
				}
				
				// UUIDs are different, but check whether the device may be actived by the same user 
				// by sending the Token (deviceUserAuth) to the device to verify its validity
				try {
					// Url format: http://192.168.0.1
					// e.g. Remove the prefix --> 192.168.0.1
					String fullHost = localDevice.getHost();
					
					if (fullHost != null) {
						int startIndex = "http://".length();
						String hostAddress = fullHost.substring(startIndex);
						// A successful probe shows the device is activated for the stored user;
						// the stored record then gets this device's UUID, so later scans match on
						// UUID without probing.
						if (isLocalDeviceHasActivated(hostAddress, activedDevice)) {
							localDevice.isActivedDevice = true;
							
							activedDevice.localUUID = localDevice.getUuid();// update UUID for activedDevice
							mWdFileApplication.getDeviceManager().updateDevice(activedDevice);
							return;
						}
					}
				} catch (Exception e) {
					Log.d(tag, e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Log.i(tag, e.getMessage(), e);
		}
	}
	
	/**
	 * Trying to search the device by host-IP
	 * return: null if can't be found
	 * @param uuid
	 * @return the host of the device with the given UUID
	 */
	public String getAvatarNewIPAddress(String uuid)
	{
		// Case-insensitive linear search of the session list; it needs an earlier openDmcWorker
		// run, since that run creates the list.
		for (Iterator<LocalDevice> iterator = mAllDevicesList.iterator(); iterator.hasNext();) {
			LocalDevice device = iterator.next();
            if(device.getUuid().equalsIgnoreCase(uuid))
            {
            	return device.getHost();
            }
		}
		
		return null;
	}
	
	/**
	 * Calls the device's REST device endpoint over HTTPS with the stored user id and auth code.
	 * Returns true only when the returned device.device_id equals the stored orionDeviceId,
	 * ignoring case; HTTP errors, empty bodies and bad JSON are logged and yield false.
	 */
	private boolean isLocalDeviceHasActivated(String hostAddress, Device activedDevice){
		boolean isLocalDeviceHasActivated = false;
		String deviceURL = "https://%s/api/1.0/rest/device" +
				"?device_user_id=%s"+
				"&device_user_auth_code=%s" +
				"&format=json";
		
		String devicePort = hostAddress;
				
		String url = null;
	    try {	    	
			if(activedDevice.deviceType != null){
				if(activedDevice.deviceType.orionDeviceTypeId.equals("5")) {
			    	// using port 1643 for device type 5
		    		devicePort =  hostAddress + ":1643";
		    	}
			}				
			
			url = StringUtils.format(deviceURL,
					devicePort,
					activedDevice.deviceUserId,
					activedDevice.deviceUserAuth);
			WdHttpClient client = new DefaultWdHttpClient(90000, 90000);
	    	WdHttpResponse response = client.executeGet(url);
			
			// Throws OrionException for statuses of 400 and above, which the catch below turns
			// into false.
			getAndCheckStatusCode(response, null);
		
		
			if (response.isSuccess()) {
				// parse JSON
				String jsonString = response.getSimpleString();

				if (TextUtils.isEmpty(jsonString)) {
					Log.w(tag, "JSON string is null!");
					throw new OrionException(668);
				}

				if (Log.DEBUG.get())
					Log.d(tag,"JSON: " + jsonString);

				if (TextUtils.isEmpty(jsonString)) {
					Log.e(tag, "json string is NULL!", new Exception());
				} else {
					JSONObject jsonObject = JSONObjectInstrumentation.init(jsonString);
					
					// getJSONObject and getString throw JSONException when device or device_id is
					// absent, which again gives false.
					String strDeviceid = jsonObject.getJSONObject("device").getString("device_id");
					if (null != strDeviceid && null != activedDevice.orionDeviceId)
					{
						if (activedDevice.orionDeviceId.equalsIgnoreCase(strDeviceid))
							isLocalDeviceHasActivated = true;
					}
				}
			}			
		}  
		catch (IOException e) {
			Log.w(tag,e.getMessage(),e);
		} catch (OrionException e) {
			Log.w(tag,e.getMessage(),e);
		} catch (JSONException e) {
			Log.w(tag,e.getMessage(),e);
		}

		return isLocalDeviceHasActivated;
	}
	
	/**
	 * Returns the status code unchanged below 400, for example 200 or 302. From 400 up, for
	 * example 404, it throws OrionException carrying the response's error and component codes and
	 * the given map.
	 */
	protected static int getAndCheckStatusCode(WdHttpResponse response, Map<Integer, String> errorCodeMap) throws OrionException {
		int statusCode = response.getStatusCode();
		if (statusCode >= 400) {
			throw new OrionException(statusCode, response.getErrorCode(), response.getCompCode(),errorCodeMap);
		}
		return statusCode;
	}
}
