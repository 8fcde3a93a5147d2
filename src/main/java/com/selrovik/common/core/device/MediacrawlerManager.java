/*
 * Runs a background thread that repeatedly walks a device list, makes sure each device's
 * WanLanDetector has it online, and fetches photo-crawl counts for the devices that are online.
 * Counts are written onto each Device and into a map keyed by orionDeviceId, and after every full
 * pass the whole list goes to the notice callback. setDeviceList starts the thread for a non-empty
 * list and stops it otherwise. stop sets a flag and interrupts the thread, which exits at its next
 * check or while sleeping. The pause between passes is static, so all instances share it.
 */
package com.selrovik.common.core.device;

import com.selrovik.common.base.orion.device.MediacrawlerStatusAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MediacrawlerManager implements Runnable {
	
	private static final String tag = MediacrawlerManager.class.getSimpleName();

	private DeviceManager deviceManager;
	public MediaCrawlerStatusNoticeInterface mediaCrawlerStatusNoticeInterface = null;
	/**
	 * Pause between passes in milliseconds; 180000 is three minutes.
	 */
	private static AtomicLong statusCheckInterval = new AtomicLong(180000);
	private Thread mediaCrawlerThread = null;
	public AtomicBoolean scheduleStop = new AtomicBoolean(false);
	private List<Device> deviceList;
	private WdHttpClient mHttpClient = null;
	
	/**
	 * Last count list per orionDeviceId; entries are only put, never removed, so a device dropped
	 * from the list keeps its last counts here.
	 */
	private ConcurrentHashMap<String, List<Integer>> statusMap;
	
	public interface MediaCrawlerStatusNoticeInterface {
		void sendMediaCrawlerStatusNotification(List<Device> deviceList);
	}
	
	public MediacrawlerManager(DeviceManager _deviceManager, MediaCrawlerStatusNoticeInterface vMediaCrawlerStatusNoticeInterface) {
		this.mediaCrawlerStatusNoticeInterface = vMediaCrawlerStatusNoticeInterface;
		this.deviceManager = _deviceManager;
		statusMap = new ConcurrentHashMap<String, List<Integer>>();
	}
	
	/**
	 * The new list is handed to the worker by reference; a running pass reads the field again on
	 * each step, so the swap takes effect mid-pass.
	 */
	public synchronized void setDeviceList(List<Device> vDeviceList) {
		try {
			Log.d(tag, "media crawler status, setDeviceList size :" + (vDeviceList == null ? 0 : vDeviceList.size()));
			this.deviceList = vDeviceList;
			if (this.deviceList != null && !this.deviceList.isEmpty()) {
				scheduleNASFreshnessMediaCrawlerStatus();
			} else {
				stop();
			}
				
		} catch (Exception e) {
			Log.e(tag, e.getMessage(), e);
		}
	}
	
	
	public List<Integer> getMediaStatusByOrionId( String orionId ) {
		return this.statusMap.get(orionId);
	}
	
	
	/**
	 * A new thread is created only when none is recorded or the recorded one has ended; the stop
	 * flag is cleared first so the new or current thread keeps looping.
	 */
	public synchronized void scheduleNASFreshnessMediaCrawlerStatus() {
		scheduleStop.set(false);
		if (mediaCrawlerThread == null || !mediaCrawlerThread.isAlive()) {
			mediaCrawlerThread = new Thread(this);
			mediaCrawlerThread.setName("MediacrawlerManager--> media crawler status refresh thread");
			mediaCrawlerThread.setPriority(Thread.MIN_PRIORITY);
			mediaCrawlerThread.start();
			Log.d(tag, "started media crawler status check thread...");
		}
	}
	
	/**
	 * The reference is dropped right after interrupting, so the next schedule call starts a fresh
	 * thread even while the old one is finishing its current device.
	 */
	public synchronized void stop() {
		this.scheduleStop.set(true);
		if (mediaCrawlerThread != null) {
			mediaCrawlerThread.interrupt();
			mediaCrawlerThread = null;
		}
		Log.d(tag, "stopped media crawler status check thread...");
	}
	
	/**
	 * Created on first use and reused by every later count query; synchronized so concurrent
	 * callers do not each create one.
	 */
	private synchronized WdHttpClient getMeidaCrawlerWdHttpClient() {
		
		if (mHttpClient == null) {
			mHttpClient = new DefaultWdHttpClient(90000, 90000);
		}
		return mHttpClient;
	}
	
	/**
	 * Per pass, each device is detected if offline, skipped if still offline, and otherwise
	 * queried; a failure on one device is logged and the loop moves on to the next.
	 */
	@Override
	public void run() {
		try {
			android.os.Process.setThreadPriority(19);
		} catch (Exception e) {
			Log.w(tag, e.getMessage());
		}
		// Checked once per pass; the per-device check below lets a stop take effect mid-pass.
		while(!Thread.currentThread().isInterrupted() && !this.scheduleStop.get()) {
			try {
				Log.i(tag, "-------scheduleNASFreshnessMediaCrawlerStatus------->>> device size: " +
						(this.deviceList == null ? 0 : this.deviceList.size()));
				if (this.deviceList != null) {
					for(int i=0; i < this.deviceList.size(); i++) {
						// Returning here ends the thread without sending a notification for the
						// partial pass.
						if(Thread.currentThread().isInterrupted() || this.scheduleStop.get())
							return;
						
						Device device = this.deviceList.get(i);
						try {
							WanLanDetector wanLanDetector = deviceManager.getDeviceWanLanState(device);
							// Detection runs only for an offline detector; an online one goes
							// straight to the count query.
							if (!wanLanDetector.isOnLine()) {
								wanLanDetector.detectDevice();
							}
							if (!wanLanDetector.isOnLine()) {
								Log.d(tag, device.deviceName + "-------isOnLine------->>>" + wanLanDetector.isOnLine());
							} else {
								// Index 0 becomes trans_count and index 1 total_count; a shorter
								// list throws inside the per-device try, so only that device is
								// skipped.
								List<Integer> lst = MediacrawlerStatusAgent.getPhotocrawlerCount(getMeidaCrawlerWdHttpClient(), wanLanDetector.isLan(), device);
								
								device.trans_count = lst.get(0);	//this count is status photo
								device.total_count = lst.get(1);	//this count is total photo
			
								Log.d(tag, "trans_count/total_count[" + device.trans_count + "/" + device.total_count + "]");
								// The same list is what getMediaStatusByOrionId returns.
								statusMap.put(device.orionDeviceId, lst);
								this.deviceList.set(i, device);
							}
						}
						catch (Exception e) {
							Log.w(tag, "scheduleNASFreshnessMediaCrawlerStatus get device status error:"+(device == null ? "" : device.deviceName) + "" + e.getMessage());
						}
					}
					
					// Runs on this worker thread after every completed pass, even when every
					// device was offline.
					if (mediaCrawlerStatusNoticeInterface != null)
						mediaCrawlerStatusNoticeInterface.sendMediaCrawlerStatusNotification(this.deviceList);
				}
			} catch(Exception e) {
				Log.e(tag, "scheduleNASFreshnessMediaCrawlerStatus", e);
			}
			try {
				// An interrupted sleep clears the interrupt flag, so the thread ends here when
				// stop() wakes it.
				Thread.sleep(statusCheckInterval.get());
			} catch(InterruptedException e) {
				// The interrupt from stop usually lands here, since most time is spent sleeping.
				return;
			} catch(Exception e) {}
		}
	}

	public static long getStatusCheckInterval() {
		return statusCheckInterval.get();
	}

	/**
	 * Takes effect at the next sleep of any running thread.
	 */
	public static void setStatusCheckInterval(long newInterval) {
		statusCheckInterval.set(newInterval);
	}
}
