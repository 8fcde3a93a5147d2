/*
 * Runs a background loop that probes internet reachability about once a minute and reports each
 * result to registered listeners. scheduleNetworkDetection starts the loop thread, stop interrupts
 * it, and notifyConnectivityChanged wakes it early for an extra round. The probe opens an HTTP
 * connection to a configurable host, but only while Wi-Fi is an active network type. Each round
 * also refreshes the cache manager's storage state every tenth time and records the last result in
 * internetAccessable.
 */
package com.selrovik.common.base.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.PhoneInfoUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class InternetDetect {

	protected static final String tag = "InternetDetect";

	public static final int INTERNET_TIMEOUT = 10;
	public static final int NETWORK_DETECTION_TIMEOUT = 10000;
	public static final int NETWORK_DETECTION_INTERVAL = 60000;
	public static final String NETWORK_DETECTION_HOST = "http://www.yahoo.com";
	/**
	 * When false, the loop skips both the probe and the listener callbacks, so connStatus stays at
	 * its default of true.
	 */
	public boolean scheduleNetworkDetectionEnable = true;
	private boolean internetAccessable = true;
	private CacheSizeManager cacheSizeManager = null;
	
	private Thread scheduleNetworkDetectionThread;
	private Context context;
	/**
	 * Static, so the round count behind the storage refresh is shared by all instances.
	 */
	private static int count = 0;
	
	public ArrayList<InternetConnectListener> internetConnectListeners;
	
	public InternetDetect(Context context, InternetConnectListener listener) {
		super();
		internetConnectListeners = new ArrayList<InternetDetect.InternetConnectListener>();
		this.context = context;
		if(!internetConnectListeners.contains(listener)) {
			internetConnectListeners.add(listener);
		}
	}

	public void setCacheSizeManager(CacheSizeManager cacheSizeManager){
		this.cacheSizeManager = cacheSizeManager;
	}
	
	public void scheduleNetworkDetection() {

		// A thread is started only when none exists, the previous one has died, or its interrupt
		// flag is set, so repeated calls don't start duplicate loops.
		if (scheduleNetworkDetectionThread == null
				|| !scheduleNetworkDetectionThread.isAlive()
				|| scheduleNetworkDetectionThread.isInterrupted()) {
			scheduleNetworkDetectionThread = new Thread(work);
			scheduleNetworkDetectionThread
					.setName("InternetDetect--> schedule Network Detection Thread");
			scheduleNetworkDetectionThread.start();
		}
	}
	
	private Runnable work = new Runnable() {

		@Override
		public void run() {
			try {
				while (!Thread.currentThread().isInterrupted()) {

					try {
						boolean connStatus = true;
						if(scheduleNetworkDetectionEnable) {
							connStatus = reachabilityForInternetConnection(context);
							setInternetAccessable(connStatus);
						}
					
						if(scheduleNetworkDetectionEnable ) {
							for (InternetConnectListener internetConnectListener : internetConnectListeners) {
								internetConnectListener.onInternetConnectChanged(connStatus);
							}
						}
						// If the thread field is null or not alive, the system connectivity check
						// is used, and listeners hear false only when it reports no connection.
						if (scheduleNetworkDetectionThread == null
								|| !scheduleNetworkDetectionThread.isAlive()) {
							Log.i(tag,
									"taskThread --> "
											+ (scheduleNetworkDetectionThread == null ? "null"
													: scheduleNetworkDetectionThread
															.isAlive()));
									if (!NetworkDetect.isNetworkOk(context)) {
										setInternetAccessable(false);
										if (internetConnectListeners != null) {
											for (InternetConnectListener internetConnectListener : internetConnectListeners) {
												internetConnectListener
														.onInternetConnectChanged(false);
											}
										}
									}
						}

						Log.i(tag, "internet connection status="
								+ connStatus + " : scheduleNetworkDetectionEnable=" + scheduleNetworkDetectionEnable);
						// count runs 1, 2, …, 10; on the tenth round the storage state is
						// refreshed and count restarts at 0.
						if(cacheSizeManager != null && ++count % 10 ==0){
							// refresh the storage state every tenth round
							cacheSizeManager.refreshStorageState();
							count = 0;
						}
						
					} catch (Exception e) {
						Log.e(tag, "work", e);
					} finally {
						// Sleeps up to NETWORK_DETECTION_INTERVAL ms on this object's monitor;
						// notifyConnectivityChanged ends the wait early, and an interrupt from
						// stop exits the thread through return.
						synchronized (InternetDetect.this) {
							try {
								InternetDetect.this
										.wait(NETWORK_DETECTION_INTERVAL);
							} catch (InterruptedException e) {
								Log.e(tag, e.getMessage(), e);
								return;
							}
						}
					}

				}
			} catch (Exception e) {
				Log.e(tag, "scheduleNetworkDetection", e);
			}

		}
	};
	
	public synchronized void stop() {
		if (scheduleNetworkDetectionThread != null
				&& scheduleNetworkDetectionThread.isAlive()
				&& !scheduleNetworkDetectionThread.isInterrupted()) {
			Log.d(tag, "interrupt " + scheduleNetworkDetectionThread.toString());
			scheduleNetworkDetectionThread.interrupt();
		}
	}
	
	/**
	 * Wakes the loop's timed wait so the next round starts at once instead of after the full
	 * interval.
	 */
	public void notifyConnectivityChanged() {
		try {
				synchronized (InternetDetect.this) {
					InternetDetect.this.notifyAll();
				}
		} catch (Exception ex) {
			Log.e(tag, "notifyConnectivityChanged", ex);
		}
	}
	
	/**
	 * Check if we have internet connection by connecting to NETWORK_DETECTION_HOST.
	 * The check is only done on Wi-Fi; otherwise false is returned.
	 * 
	 * @param context
	 *            - the application context
	 */
	public static boolean reachabilityForInternetConnection(Context context) {
		boolean result = false;
		try {
			// On any network without Wi-Fi active, no request is made and false is returned.
			if (PhoneInfoUtils.getActiveNetworkTypes(context).contains(ConnectivityManager.TYPE_WIFI)) {
				String action = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("networkDetectionHost", NETWORK_DETECTION_HOST).toLowerCase();
				if (!action.startsWith("http://") && !action.startsWith("https://"))
					action = "http://" + action;

				URL url = new URL(action);
				HttpURLConnection urlc = null;
				try {
					urlc = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
					// Only the connect step is limited, to NETWORK_DETECTION_TIMEOUT ms; no
					// response is read.
					urlc.setConnectTimeout(NETWORK_DETECTION_TIMEOUT);
					urlc.connect();
				} finally {
					if (urlc != null)
						urlc.disconnect();
				}
				// Reached only if connect returned without throwing; any exception leaves the
				// result false.
				result = true;
			}
		} catch (Exception e) {
			Log.d(tag, e.getMessage(), e);
		}
		return result;
	}

	public void setInternetAccessable(boolean internetAccessable) {
		this.internetAccessable = internetAccessable;
	}

	public boolean isInternetAccessable() {
		return internetAccessable;
	}

	/**
	 * Called from the loop thread, not the caller's thread.
	 */
	public interface InternetConnectListener {
		public void onInternetConnectChanged(boolean enable);
	}
	
}
