/*
 * Runs up to MAX_RETRY rounds. Each round first calls deviceRedirect, and a false result ends the
 * run with nothing saved. It then picks a phone name not already used by the cached entries for
 * the same device and calls updateDeviceUser through the subdomain. If that fails, it tries the
 * LAN address when network type 1 is present. Rounds are 20 seconds apart. On success the chosen
 * name is stored on the device and in CacheDBManager, and the pending runnable is cleared in
 * ActivateOrionDeviceHelper. An OrionServerException ends the whole run.
 */
package com.prinetor.ui.activity.helper;

import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheDBManager;
import com.prinetor.core.DetectOrionLanAccess;
import com.prinetor.core.NetworkManager;
import com.prinetor.core.OrionServerAgent;
import com.prinetor.core.OrionServerException;
import com.prinetor.model.NasDevice;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers this mobile device's name as the device user on the Orion device,
 * picking a unique name and retrying a few times.
 */
class UpdateDateUserRunnable implements Runnable{
	private final static String tag = "ActivateOrionDeviceHelper.UpdateDateUserRunnable";
	private final static int MAX_RETRY = 3;
	/**
	 * Updated in place with the registered phone name on success.
	 */
	public NasDevice device;

	public UpdateDateUserRunnable(NasDevice device){
		this.device = device;
	}
	@Override
	public void run() {
		try {
			boolean isUpdateUserSuccess = false;
			String mobileDeviceName = PrineTorApplication.getInstance().getMobileDeviceName();
			for(int i = 0; i < MAX_RETRY; i++){
				boolean ret = DetectOrionLanAccess.getInstance().deviceRedirect(device);
				if(!ret)
					return;
				// Cached entries for the same device ID are used to find names that other entries
				// already registered.
				Map<String,NasDevice> devices = CacheDBManager.getInstance().findOrionDeviceByDeviceId(device.userName, device.serverType, device.deviceID);
				if(devices != null){
					Map<String, String> phoneNames = new HashMap<String, String>();
					for(NasDevice device : devices.values()){
						phoneNames.put(device.deviceName, device.registerPhoneName);
					}
					// Renaming trace: if the plain name is taken and there are two entries, "-1"
					// is tried, then "-2", stopping at the first unused one. If every candidate is
					// taken, the last one tried is used anyway.
					if(phoneNames.containsValue(mobileDeviceName)){
						for(int j = 0; j < phoneNames.size(); j++){
							mobileDeviceName = PrineTorApplication.getInstance().getMobileDeviceName("-"+(j+1));
							if(!phoneNames.containsValue(mobileDeviceName)){
								break;
							}
						}
					}
				}
				// The phone and tablet calls differ only in the numeric type and the label they
				// send.
				if(PrineTorApplication.getInstance().isPhone())
					isUpdateUserSuccess = OrionServerAgent.getInstance().updateDeviceUser(
							device.subdomain, device.deviceUserID, device.deviceUserAuth, 4, "Android Phone", mobileDeviceName, PrineTorApplication.getInstance().getMailAddress(),
							device.technologyVersion);
				else
					isUpdateUserSuccess = OrionServerAgent.getInstance().updateDeviceUser(
							device.subdomain, device.deviceUserID, device.deviceUserAuth, 5, "Android Tablet", mobileDeviceName, PrineTorApplication.getInstance().getMailAddress(),
							device.technologyVersion);
				if(!isUpdateUserSuccess){
					// The LAN address is tried only after the subdomain call fails and a LAN
					// address is known.
					if(NetworkManager.getNetworkTypes().contains(1)
							&& !StringUtils.isEmpty(device.lanAddress)){
						if(PrineTorApplication.getInstance().isPhone())
							isUpdateUserSuccess = OrionServerAgent.getInstance().updateDeviceUser(
									device.lanAddress, device.deviceUserID, device.deviceUserAuth, 4, "Android Phone", mobileDeviceName, PrineTorApplication.getInstance().getMailAddress(),
									device.technologyVersion);
						else
							isUpdateUserSuccess = OrionServerAgent.getInstance().updateDeviceUser(
									device.lanAddress, device.deviceUserID, device.deviceUserAuth, 5, "Android Tablet", mobileDeviceName, PrineTorApplication.getInstance().getMailAddress(),
									device.technologyVersion);
					}
				}
				if(isUpdateUserSuccess){
					Log.d(tag, "update device user success ... " + device);
					break;
				}
				// 5*1000*4 is 20,000 ms. There is no wait after the final round, and an
				// interrupted sleep is logged and the next round still runs.
				if(i+1 < MAX_RETRY){
					try{
						Thread.sleep(5*1000*4);
					}catch(InterruptedException e){
						Log.w(tag, "updateDeviceUser --> updateDeviceUserThread", e);
					}
				}
			}
			if(isUpdateUserSuccess){
				device.registerPhoneName = mobileDeviceName;
				CacheDBManager.getInstance().updateDeviceUserPhone(device.registerPhoneName,
						device.userName, device.serverType, device.deviceID, device.deviceUserID);
				Log.i(tag, "register phone name : " + mobileDeviceName + " to " + device);
				// The pending runnable is cleared only after a successful registration.
				ActivateOrionDeviceHelper.clearUpdateDeviceUserRunnable(device);
			}
		} catch (OrionServerException e) {
			Log.e(tag, "updateDeviceUser --> updateDeviceUserThread", e);
		}
	}
}
