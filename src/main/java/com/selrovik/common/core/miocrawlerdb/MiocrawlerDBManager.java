/*
 * Keeps each device's cached crawler database file in step with the device, using one background
 * worker thread. scheduleNASFreshnessDBDownloading(boolean) picks the polling interval, then
 * starts the worker or wakes the one already running. Each pass of the worker checks either every
 * device that has a local database file (focus device first) or only the device given to
 * setCurrentDevice. When a device's reported status differs from the stored one and its version
 * matches, the worker downloads the database, saves the new status through DeviceManager and
 * notifies the callback. The shared AtomicBoolean scheduleUpdateDbStop is both the skip-work flag
 * and the monitor the worker waits on.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.os.Process;
import android.text.TextUtils;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.MiocrawlerStatusAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.MiocrawlerStatus;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.device.DeviceWanLanState;
import com.selrovik.common.core.device.WanLanDetector;
import com.selrovik.common.core.download.CacheDirManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MiocrawlerDBManager {

	private final static String tag = "MiocrawlerDBManager";
	private CacheDirManager cacheDirManager;
	private String serverAddress;
	private Device device;
	private DeviceManager deviceManager;
	
	/**
	 * Optional callback; the single-device path and all notification sites check it for null
	 * before use.
	 */
	public MioDBScheduleUpdateInterface mioDBScheduleUpdateInterface = null;
	/**
	 * Replaced by a new MiocrawlerDatabase on every setCurrentDevice call.
	 */
	public MiocrawlerDatabase currentDB = null;
	
	/**
	 * Worker thread handle; a new thread is started only when this is null, interrupted or no
	 * longer alive.
	 */
	private Thread downloadDeviceDb = null;
	/**
	 * 3 * 60 * 1000 = 180000 ms, used while the app is in the foreground.
	 */
	static final long SYNC_DEVICE_DB_INTERVAL = 3 * 60 * 1000; //default to 3 minutes
	/**
	 * 6 * 10 * 60 * 1000 = 3600000 ms, used while the app is in the background.
	 */
	static final long SYNC_DEVICE_DB_INTERVAL_MAX = 6 * 10 * 60 * 1000; //60 minutes
	/**
	 * The worker reads this again on every wait, so a new value applies at the next wake-up.
	 */
	private long interval = SYNC_DEVICE_DB_INTERVAL;
	/**
	 * When true, each pass skips its work and the device loops return early; it is also passed to
	 * updateDatabase.
	 */
	public AtomicBoolean scheduleUpdateDbStop = new AtomicBoolean(false);
	/**
	 * Starts at 0, so on the first pass the elapsed time is far above the interval and a sync runs
	 * at once.
	 */
	public long lastSyncDeviceDbTime;
	/**
	 * Compared with the version each device reports; on a mismatch no download or status change is
	 * made for that pass.
	 */
	public static final String orion_app_version_name = "2.0.0.0";
	
	public interface MioDBScheduleUpdateInterface{
		public void refreshPhotosTotalCount(long photosTotalCount);
		public Device getFocusDevice();
		public void sendDeviceDBUpdatedNotification(Device device);
		public boolean isSyncAllDeviceMioDB();
		public void updateDataInfo();
	}
	
	public MiocrawlerDBManager(CacheDirManager cacheDirManager, DeviceManager deviceManager, String serverAddress){
		this.cacheDirManager = cacheDirManager;
		this.deviceManager = deviceManager;
		this.serverAddress = serverAddress;
	}
	
	private ArrayList<Device> getAllDevices(){
		ArrayList<Device> allDeviceList = deviceManager.getAllDevices(serverAddress);
		return allDeviceList;
	}
	
	/**
	 * The worker's single-device branch reads and may replace this device field.
	 */
	public void setCurrentDevice(Device device){
		this.device = device;
		currentDB = new MiocrawlerDatabase(device, cacheDirManager.getMioDBFilePath(device));
	}
	
	/**
	 * Sums the file counts of every device whose database file exists. For example, counts "120"
	 * and "30" give 150. Empty counts are skipped, and a non-numeric count makes Long.parseLong
	 * throw out of this method.
	 */
	public void refreshAppWidgetInfo(){
		long pictureTotalCount = 0;
		ArrayList<Device> devicesList = getAllDevices();
		for(Device deviceItem:devicesList){
			if(isValidDatabase(deviceItem)){
				MiocrawlerDatabase currentDBInstance = new MiocrawlerDatabase(deviceItem, cacheDirManager.getMioDBFilePath(deviceItem));
				String pictureTotalCountStr = currentDBInstance.getFileTotalCount();
				if(!TextUtils.isEmpty(pictureTotalCountStr)){
					pictureTotalCount+=Long.parseLong(pictureTotalCountStr);
				}
			}
		}
		if(mioDBScheduleUpdateInterface != null){
			mioDBScheduleUpdateInterface.refreshPhotosTotalCount(pictureTotalCount);
		}
	}
	
	/**
	 * 定时刷新设备数据库
	 * @param isAppInBackground true - 在App后台运行时执行；false - 在App后台前台时执行。
	 */
	public void scheduleNASFreshnessDBDownloading(boolean isAppInBackground){
		// For example, passing true sets interval to 3600000 before the worker is started or
		// woken.
		interval = isAppInBackground ? SYNC_DEVICE_DB_INTERVAL_MAX : SYNC_DEVICE_DB_INTERVAL;
		Log.d(tag, "call scheduleNASFreshnessDBDownloading ............ isAppInBackground =" + isAppInBackground+ ", interval =" + interval );
		scheduleNASFreshnessDBDownloading();
	}
	
	/**
	 * Synchronized so two concurrent callers cannot both see no live thread and start two workers.
	 */
	private synchronized void scheduleNASFreshnessDBDownloading(){
		
		if(downloadDeviceDb == null || downloadDeviceDb.isInterrupted() || !downloadDeviceDb.isAlive()){
			
			Runnable work = new Runnable(){
			
				@Override
				public void run() {
					try{
						// A failure to lower the priority is only logged; the loop still runs.
						Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
					}catch(Exception e){
						try{
							Log.w(tag, e.getMessage());
						}catch(Exception ex){
							Log.e(tag, "scheduleNASFreshnessDBDownloading thread exited with exceptions.", ex);
							return;
						}
					}
					try{
					
						while(!Thread.currentThread().isInterrupted()){
							long waitingTime = System.currentTimeMillis() - lastSyncDeviceDbTime;
							try {
								// Example: interval 180000 and last sync 60000 ms ago gives a wait
								// of up to 120000 ms on scheduleUpdateDbStop.
								while(waitingTime < interval){
									if(Thread.currentThread().isInterrupted()){
										return;
									}
									synchronized (scheduleUpdateDbStop) {
										scheduleUpdateDbStop.wait(Math.abs(interval - waitingTime));
									}
									if(Thread.currentThread().isInterrupted()){
										return;
									}
									// the wait may end early on notify, so measure again
									waitingTime = System.currentTimeMillis() - lastSyncDeviceDbTime;
								}
								
							} catch (InterruptedException e) {
								// the interrupt flag is cleared here, so the status check below still runs
								Log.e(tag, "db sync thread of "+Thread.currentThread().getName()+" : "+ Thread.currentThread().getId(), e);
							}
							
							if(!Thread.currentThread().isInterrupted()){
								Log.d(tag, ">> scheduleNASFreshnessDBDownloading >> will check db status, waitingTime =" + waitingTime + ", interval =" + interval + ", scheduleUpdateDbStop = " +scheduleUpdateDbStop.get() );
								
								try {
	
									// The timestamp is set before the work, so a pass that throws
									// still waits a full interval before the next try.
									lastSyncDeviceDbTime = System.currentTimeMillis();
									if(!scheduleUpdateDbStop.get()){
										// With the sync-all option on, all devices with files are
										// checked; otherwise only the device field is checked.
										if(mioDBScheduleUpdateInterface != null && mioDBScheduleUpdateInterface.isSyncAllDeviceMioDB()){
											updateDevicesDB();
											if(Thread.currentThread().isInterrupted()){
												return;
											}
										}else{
											if(!Thread.currentThread().isInterrupted()){
												Log.i(tag, "update device status for --1--> " + device.deviceName);
												lastSyncDeviceDbTime = System.currentTimeMillis();
												boolean needNotiTheDeviceChanged = false;
												// A null status leaves needNotiTheDeviceChanged
												// false, so nothing is downloaded this pass.
												MiocrawlerStatus newStatus = getDeviceStatus(device, deviceManager);
												if(newStatus !=null){
													if(!device.checkMiocrawlerStatus(newStatus)){
														needNotiTheDeviceChanged = true;
													}
													// A version mismatch cancels the change, even when
													// the status differs.
													if(!DownloadMiocrawlerDatabase.isVersionMatched(orion_app_version_name, newStatus.version, null)){
														needNotiTheDeviceChanged = false;
													}
												}
												
												if(!Thread.currentThread().isInterrupted()){
													if(!scheduleUpdateDbStop.get()&&needNotiTheDeviceChanged){
														String currentDeviceName = device.deviceName;
														// Re-detects the device through its WAN/LAN state
														// and replaces the field; a changed name alone is
														// enough to notify.
														WanLanDetector detector = deviceManager.getDeviceWanLanState(device);
														device = detector.detectDevice();
														needNotiTheDeviceChanged = !TextUtils.equals(currentDeviceName, device.deviceName)?true:false;
														if(Thread.currentThread().isInterrupted()){
															return;
														}else{
															if(!scheduleUpdateDbStop.get()){
																Log.i(tag, "update database for " + device );
																// The status mdate is passed as a string, along with
																// the stop flag.
																boolean updated = DownloadMiocrawlerDatabase.updateDatabase(String.valueOf(newStatus.mdate), device, cacheDirManager.getMioDBFilePath(device), deviceManager, scheduleUpdateDbStop, null, null, null);
																if(updated){
																	// The new status is saved only after a successful
																	// update, so a failed download is tried again on a
																	// later pass.
																	updateDeviceStatus(newStatus, device,deviceManager);
																}
																// Notifies when the database was updated or when the
																// device name changed.
																needNotiTheDeviceChanged = updated?updated:needNotiTheDeviceChanged;
																if(needNotiTheDeviceChanged && mioDBScheduleUpdateInterface !=null){
																	try{
																		// Callback exceptions are only logged, so they do
																		// not end the pass.
																		mioDBScheduleUpdateInterface.sendDeviceDBUpdatedNotification(device);
																	}catch(Exception e){
																		Log.w(tag, e.getMessage());
																	}
																}
															}
														}
													}
													if(Thread.currentThread().isInterrupted()){
														return;
													}
												}else{
													return;
												}
											}else{
												return;
											}
										}
									}

								}catch(OrionException e){
									try {
										// A 401 causes the device to be re-detected; other errors
										// redirect the device in single-device mode, and redirect
										// failures are ignored.
										if(e.getStatusCode() == 401){
											Log.e(tag, "scheduleNASFreshnessDBDownloading", e);
											WanLanDetector detector = deviceManager.getDeviceWanLanState(device);
											device = detector.detectDevice();
										}else{
											Log.e(tag, "scheduleNASFreshnessDBDownloading", e);
											if(mioDBScheduleUpdateInterface!=null && !mioDBScheduleUpdateInterface.isSyncAllDeviceMioDB()){
												try{
													deviceManager.redirectDevice(device);
												}catch(OrionException ex){
													
												}
												
											}
										}
									} catch (Exception ex) {
										Log.e(tag, "scheduleNASFreshnessDBDownloading --> OrionException", ex);
									}
									
								} catch(Exception e){
									// Any other exception is logged and the loop continues with
									// the next wait.
									Log.e(tag, "scheduleNASFreshnessDBDownloading", e);
								}
								
							}else{
								return;
							}
								
						}
						Log.d(tag, "scheduleNASFreshnessDBDownloading thread exited normally.");
						// Only the normal loop exit clears the handle; after an early return the
						// thread is dead, so isAlive still lets a later call start a new one.
						downloadDeviceDb  = null;
						
					} catch(Exception ex){
						Log.e(tag, "scheduleNASFreshnessDBDownloading thread exited with exceptions.", ex);
					}
				}

				// Builds the order in which devices are checked, focus device first. For example,
				// with files for A and C and focus C, the list is [C, A]. Devices without a
				// database file are never checked.
				private void updateDevicesDB() {
					List<Device> devicesList = new ArrayList<Device>();
					ArrayList<Device> allDevicesList = getAllDevices();
					Device selectedDevices = mioDBScheduleUpdateInterface.getFocusDevice();
					
					if(selectedDevices !=null){
						Log.d(tag, "selected divecs ......... " + selectedDevices);
						for(Device deviceItem: allDevicesList){
							if(scheduleUpdateDbStop.get()||Thread.currentThread().isInterrupted()){
								return;
							}
							if(selectedDevices.equals(deviceItem) && isValidDatabase(deviceItem)){
								devicesList.add(deviceItem);
								break;
							}
						}
					}
					
					
					for(Device deviceItem : allDevicesList){
						if(scheduleUpdateDbStop.get()||Thread.currentThread().isInterrupted()){
							return;
						}else{
							if(isValidDatabase(deviceItem)){
								// The focus device was already added above, so it is excluded here
								// to avoid checking it twice.
								if(!deviceItem.equals(selectedDevices)){
									devicesList.add(deviceItem);
								}
							}
						}
					}
					for(int i=0; i<devicesList.size(); i++){
						// Each device has its own try, so one device's failure does not stop the
						// others.
						try {
							Device deviceItem = devicesList.get(i);
							if(scheduleUpdateDbStop.get()||Thread.currentThread().isInterrupted()){
								return;
							}else{
								String currentDeviceName = deviceItem.deviceName;
								WanLanDetector detector = deviceManager.getDeviceWanLanState(deviceItem);
								// The re-detected device is used for the status check and
								// download; a name change alone triggers a notification.
								deviceItem = detector.detectDevice();
								boolean needNotiTheDeviceChanged = !TextUtils.equals(currentDeviceName, deviceItem.deviceName)?true:false;
								Log.i(tag, "update device status for --2--> " +deviceItem.deviceName);
								boolean changed = false;
								MiocrawlerStatus status =  getDeviceStatus(deviceItem, deviceManager);
								if(status != null){
									if(!deviceItem.checkMiocrawlerStatus(status)){
										changed = true;
									}
									if(!DownloadMiocrawlerDatabase.isVersionMatched(orion_app_version_name, status.version, null)){
										changed = false;
									}
								}
								
								if(!scheduleUpdateDbStop.get() && changed){
									// The stop flag is checked again just before the download,
									// because the status request can take a long time.
									if(scheduleUpdateDbStop.get()||Thread.currentThread().isInterrupted()){
										return;
									}else{
										Log.i(tag, "update database for " + deviceItem );
										boolean updated = DownloadMiocrawlerDatabase.updateDatabase(String.valueOf(status.mdate), deviceItem, cacheDirManager.getMioDBFilePath(deviceItem), deviceManager, scheduleUpdateDbStop, null, null, null);
										if(updated){
											updateDeviceStatus(status, deviceItem, deviceManager);
										}
										needNotiTheDeviceChanged = updated?updated:needNotiTheDeviceChanged;
									}
								}
								
								// A stop or interrupt during the download suppresses the
								// notification for this device.
								if(scheduleUpdateDbStop.get()||Thread.currentThread().isInterrupted()){
									return;
								}else{
									if(needNotiTheDeviceChanged && mioDBScheduleUpdateInterface !=null){
										try{
											mioDBScheduleUpdateInterface.sendDeviceDBUpdatedNotification(deviceItem);
										}catch(Exception e){
											Log.w(tag, e.getMessage());
										}
									}
								}
							}
						} catch (Exception e1) {
							Log.w(tag, "scheduleNASFreshnessDBDownloading-->auto check devices", e1);
						}
					}
					
				}
				
			};
			downloadDeviceDb = new Thread(work);
			downloadDeviceDb.setName("MiocrawlerDBManager--> schedule database refresh thread");
			// The Java priority is set here, and the thread also lowers its own Android priority
			// when it starts.
			downloadDeviceDb.setPriority(Thread.MIN_PRIORITY);
			downloadDeviceDb.start();
			Log.d(tag, "call scheduleNASFreshnessDBDownloading ............"+ downloadDeviceDb.getName() + " : "+downloadDeviceDb.getId());
		}
		// Clears the stop flag and wakes a waiting worker, so it re-measures against the new
		// interval. For example, switching from 60 to 3 minutes with the last sync 5 minutes ago
		// makes it sync at once.
		scheduleUpdateDbStop.set(false);
		synchronized (scheduleUpdateDbStop) {
			scheduleUpdateDbStop.notifyAll();
		}
	}
	
	
	
	/**
	 * The HTTP client comes from DefaultWdHttpClient.getHttpClient for the given LAN flag.
	 */
	public static MiocrawlerStatus getMiocrawlerStatus(Device device, boolean isLAN) throws OrionException{
		WdHttpClient  httpClient = DefaultWdHttpClient.getHttpClient(device, isLAN);
		MiocrawlerStatus status = MiocrawlerStatusAgent.getMiocrawlerStatus(httpClient, isLAN, device);
		return status;
	}
	
	public MiocrawlerStatus getDeviceStatus(Device device)throws OrionException{
		return getDeviceStatus(device, deviceManager);
	}
	
	/**
	 * A null deviceManager argument falls back to the manager given to the constructor.
	 */
	public void updateDeviceStatus(MiocrawlerStatus status, Device device,DeviceManager deviceManager){
		device.updateLocalMiocrawlerStatus(status);
		if(deviceManager == null){
			this.deviceManager.updateDevice(device);
		}else{
			deviceManager.updateDevice(device);
		}
	}
	/**
	 * For device type id "1", the status stored on the device is returned whenever the shared
	 * client reports inConnection(). Other device types always query through a new client built
	 * with 30000 on LAN or 90000 otherwise.
	 */
	public static MiocrawlerStatus getDeviceStatus(Device device, DeviceManager deviceManager) throws OrionException{
		DeviceWanLanState  wlState = deviceManager.getDeviceWanLanState(device);
		WdHttpClient  httpClient;
		if(device.deviceType.orionDeviceTypeId!=null && 
				device.deviceType.orionDeviceTypeId.equals("1")){
			httpClient = DefaultWdHttpClient.getHttpClient(device, wlState.isLan());
			if(httpClient.inConnection()){
				return device.getLocalMiocrawlerStatus();
			}
		}else{
			if(wlState.isLan()){
				httpClient = new DefaultWdHttpClient(30000, 30000);
			}else{
				httpClient = new DefaultWdHttpClient(90000, 90000);
			}
		}
		MiocrawlerStatus status = MiocrawlerStatusAgent.getMiocrawlerStatus(httpClient,wlState.isLan(), device);
		return status;
	}
	
	public boolean isValidDatabase(Device deviceItem){
		return isValidDatabase(cacheDirManager, deviceItem);
	}
	
	/**
	 * Counts a database as valid purely because its file exists at the cache path.
	 */
	public static boolean isValidDatabase(CacheDirManager cacheDirManager, Device deviceItem){
		File file = new File(cacheDirManager.getMioDBFilePath(deviceItem));
		return file.exists();
	}
	
	/**
	 * Returns true whenever the file existed before delete was called.
	 */
	public boolean removeDBFile(Device deviceItem){
		boolean hasRemoved = false;
		File dbFile = new File(cacheDirManager.getMioDBFilePath(deviceItem));
		if(dbFile.exists()){
			dbFile.delete();
			hasRemoved = true;
		}
		return hasRemoved;
	}
	
}
