/*
 * Keeps a singleton queue of Cache items and runs one background thread that takes the newest item
 * first, downloads it through MionetServerAgent or OrionServerAgent, and records the outcome as
 * the item's cache status. addTask pushes to the front and addTaskToLast appends; both wake the
 * waiting thread and call start(). A separate detection thread, started once by
 * scheduleNetworkDetection, wakes every 60 seconds or on notifyConnectivityChanged and updates the
 * shared networkAccessable flag that decides whether polled items are downloaded. downloadFile
 * retries according to error codes, waits for the network between attempts, and puts the item back
 * in the queue if its thread is interrupted.
 */
package com.prinetor.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.Cache;
import com.prinetor.model.DeviceCache;
import com.prinetor.model.DeviceTypeCache;
import com.prinetor.model.NasDevice;
import com.prinetor.util.Log;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkManager {
	private static final String tag = "NetworkManager";
	private static final boolean DEBUG = false;

	/**
	 * Cap on pending items: 128, raised to 512 by the constructor on non-phone devices. It is
	 * static and non-final, so that change holds for the whole process. addTask trims the tail to
	 * keep the cap, while addTaskToLast refuses new items instead.
	 */
	public static int MAX_TASK_COUNT = 128;

	/**
	 * Compared with NetworkInfo.getType() alongside the platform's WIFI and MOBILE constants.
	 */
	private static final int TYPE_WIMAX = 6;
	/**
	 * Returned by getNetworkStatus when there is no usable connection; callers test for "> -1".
	 */
	private static final int TYPE_NO_CONNECTION = -1;

	private static NetworkManager instance = null;

	/**
	 * Pending items, front first. The list is also the wait/notify monitor between the add methods
	 * and the download thread.
	 */
	private final LinkedList<Cache> downloadTaskStack = new LinkedList<Cache>();
	/**
	 * Items taken from the queue and not yet finished. When polling reaches an item that is still
	 * here, it is discarded rather than downloaded twice.
	 */
	private final LinkedList<Cache> downloadingTaskStack = new LinkedList<Cache>();
	/**
	 * Starts true so the first items are tried. downloadFile sets it false after retries fail and
	 * true after a success. The download loop drops any polled item while it is false.
	 */
	private final AtomicBoolean networkAccessable = new AtomicBoolean(true);
	/**
	 * Serves two purposes: compareAndSet makes the detection thread start only once, and its
	 * monitor carries the 60-second wait that notifyConnectivityChanged cuts short.
	 */
	private final AtomicBoolean checkNetworkWorker = new AtomicBoolean(false);
	
	private static int count = 0;

	/**
	 * downloadFile clears this just before a transfer and sets it again in its finally block, so
	 * the detection thread skips its HTTP probe while a download is running.
	 */
	public boolean scheduleNetworkDetectionEnable = true;

	private static Set<Integer> networkTypes = null;

	/**
	 * The item currently inside downloadFile. addTask reads it to pass a new listener to an
	 * in-flight item instead of queueing a duplicate.
	 */
	private Cache downloadingCache;

	/**
	 * The only download thread. start() replaces it when it is missing, dead or interrupted.
	 */
	private Thread taskThread;

	private NetworkManager() {
		if (!PrineTorApplication.getInstance().isPhone()) {
			MAX_TASK_COUNT = 512;
		}
	}

	/**
	 * Synchronized lazy creation, so concurrent first callers share one instance.
	 */
	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}

	/**
	 * Only sets the interrupt flag. The download loop and downloadFile check that flag often, and
	 * downloadFile's finally block puts the current item back in the queue before the thread ends.
	 */
	public synchronized void stop() {
		if (taskThread != null && taskThread.isAlive() && !taskThread.isInterrupted()) {
			Log.d(tag, "interrupt " + taskThread.toString());
			taskThread.interrupt();
		}
	}

	public synchronized void start() {
		// A thread that was interrupted or has ended is replaced, never restarted. An interrupted
		// thread that requeues its item on the way out starts no successor.
		if (taskThread == null || !taskThread.isAlive()
				|| (taskThread.isInterrupted() && taskThread != Thread.currentThread())) {
			// Each new thread runs the shared downloadRunnable. A replaced interrupted thread
			// leaves its loop at its next interrupt check.
			taskThread = new Thread(downloadRunnable);
			taskThread.setName("NetworkManager--> download image thread");
			taskThread.start();
			Log.w(tag, "start download image thread --> " + taskThread.toString());
		}
	}

	/**
	 * Lowercases the URL and looks for the extension anywhere in it. "/Pics/IMG.JPEG?x=1" matches,
	 * and so does a path with ".png" in a folder name.
	 */
	private boolean isImageUrl(String url) {
		url = url.toLowerCase();
		return (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png"));
	}

	/**
	 * Returns without touching the item when needIgnore says so, and sets status 3 when the device
	 * is offline. Otherwise it downloads only non-empty paths of device items or image URLs. Each
	 * pass sets status 1 and then ends in 2 on success, 4 where the server reports the file
	 * missing, 3 for offline, or 5 after network retries run out. An attempt with no outcome is
	 * reset to 0 in the finally block.
	 */
	private void downloadFile(Cache item) {
		if (needIgnore(item)) {
			return;
		}

		Log.d(tag, ">> polled download task " + ((Cache) item).photoFile.getVirtualPath() + " : " + Thread.currentThread().toString());

		CacheAgentManager cacheAgentManager = CacheAgentManager.getInstance();
		if (!cacheAgentManager.isOnline()) {
			Log.d(tag, item.getTitle() + " : device --> off line");
			item.setCacheStatus(3);
			return;
		}

		String fileUrl = item.getVirtualPath();

		if (!StringUtils.isEmpty(fileUrl) && (item instanceof DeviceCache || item instanceof DeviceTypeCache || isImageUrl(fileUrl))) {
			// bContinue marks a requested retry. reloadCount counts attempts in this call and
			// redirectCount counts successful re-logins; both reset on every fresh call.
			boolean bContinue = false;
			int reloadCount = 0;
			int redirectCount = 0;
			// A retry requested through bContinue runs even if the shared flag went false
			// meanwhile.
			while ((bContinue || (isInternetAccessable()))&&!Thread.currentThread().isInterrupted()) {
				try {
					// While the application is busy, sleep for 2 s and loop again without counting
					// an attempt. The continue still passes through the finally block, which
					// requeues the item if the sleep was interrupted.
					if(PrineTorApplication.getInstance().mBusy.get()){
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							Log.w(tag, e.getMessage());
							if (e instanceof InterruptedException) {
								Thread.currentThread().interrupt();
							}
						}
						continue;	
					}
					if(Thread.currentThread().isInterrupted()){
						return;
					}
					// The first attempt sets both counters to 1 and each retry adds one to
					// reloadCount. After two retries, for example, reloadCount is 3.
					if (bContinue) {
						++reloadCount;
						bContinue = false;
					} else {
						redirectCount = 1;
						reloadCount = 1;
					}
					// Marking the item in progress makes addTask hand new listeners to it instead
					// of queueing it again.
					setDownloadingCache(item);
					item.setCacheStatus(1);
					StopWatch stopWatch = null;
					if ("true".equals(StopWatch.appStopWatch)) {
						stopWatch = new StopWatch("download_file");
						stopWatch.begin();
					}
					scheduleNetworkDetectionEnable = false;
					if(Thread.currentThread().isInterrupted()){
						return;
					}
					// DeviceTypeCache is tested before technologyType. Type-0 items go to Mionet
					// with transcode, DeviceCache items with another type go to Mionet without it,
					// and every other item goes to Orion.
					if (item instanceof DeviceTypeCache) {
						MionetServerAgent.getInstance().downloadImage(fileUrl, item.getFile());
					} else if(item.technologyType == 0){
						MionetServerAgent.getInstance().downloadImage(fileUrl, item.transcode, item.getFile());
					} else if(item instanceof DeviceCache){
						MionetServerAgent.getInstance().downloadImage(fileUrl, item.getFile());
					} else {
						OrionServerAgent.getInstance().downloadImage(fileUrl, item.transcode, item.getFile());
					} 
					if (stopWatch != null) {
						stopWatch.end(fileUrl + " : " + item.transcode);
					}
					// On success the item is counted in the cache size, and both the device-online
					// state and the shared flag are set true.
					item.setCacheStatus(2);
					CacheSizeManager.getInstance().addCache(item);
					cacheAgentManager.setOnline(true); // download image
															// successes, change
					// device online.
					setInternetAccessable(true);
					break;// success, break while.
				} catch (MionetServerException e) {
					if (e.getErrorCode() == 660) {
						Log.d(tag, "no file " + item.getVirtualPath());
						item.setCacheStatus(4);
						cacheAgentManager.setOnline(true);
						setInternetAccessable(true);
						break;
					} else if(e.getErrorCode() == 668){
						cacheAgentManager.setOnline(false);
						setInternetAccessable(true);
						item.setCacheStatus(3);
						break;
					} else if (e.getErrorCode() == 400){
						Log.e(tag, "download img(" + item.getVirtualPath() + ") failed!", e);
						Log.d(tag, "download failure times : " + reloadCount + " for " + ((Cache) item).getFile().getName() + " : " + item.getVirtualPath()
								+ Thread.currentThread().toString());
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						// The first attempt has reloadCount 1, so a 400 is retried once. The
						// second 400 clears the flag and sets status 5.
						if (reloadCount >= 2) {
							setInternetAccessable(false);
							item.setCacheStatus(5);
							break;
						}
						// Checks the network every 5 s. The timeout is tested before each sleep,
						// so sleeps start at 0, 5, … 30 s and the wait can last about 35 s. It
						// ends early as soon as isNetworkOk reports a connection.
						long currentTime = System.currentTimeMillis();
						while (!Thread.currentThread().isInterrupted()) {
							long delta = System.currentTimeMillis() - currentTime;
							if (delta > 30 * 1000) {
								Log.d(tag, "wait newtwork connection time out (30000ms) for " + item.getVirtualPath()
										+ Thread.currentThread().toString());
								break;
							}
							try {
								Log.d(tag, "wait newtwork connection on 5000ms for " + item.getVirtualPath() + Thread.currentThread().toString());
								Thread.sleep(5 * 1000);
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								if (Thread.currentThread().isInterrupted()) {
									break;
								}
							}
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
							if (isNetworkOk()) {
								break;
							}
						}
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						// Retrying goes through the finally block, which sees bContinue and keeps
						// the item marked as downloading and the probe suppressed.
						if (isNetworkOk()) {
							Log.d(tag, "retry download task for " + item.getVirtualPath() + Thread.currentThread().toString());
							MionetServerAgent.getInstance().refreshConnectionManager();
							bContinue = true;
							continue;
						} else {
							setInternetAccessable(false);
							item.setCacheStatus(5);
						}
					}
					break;
				} catch (OrionServerException e) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					if (e.getErrorCode() == 401) {
						cacheAgentManager.setOnline(false);
						item.setCacheStatus(3);
						item.setErrorCodeString(e.getErrorCodeString());
						if(!OrionServerAgent.getInstance().checkDeviceUserVaild(cacheAgentManager.currentDevice()))
							PrineTorApplication.getInstance().showOrion401Message(e.getErrorCodeString());
						break;
					} else if (e.getErrorCode() == 404) {
						if (reloadCount >= 1) {
							Log.d(tag, "no file (" + e.getErrorCodeString() + ") " + item.getVirtualPath());
							item.setErrorCodeString(e.getErrorCodeString());
							item.setCacheStatus(4);
							break;
						}
					}
					item.setErrorCodeString(e.getErrorCodeString());
					Log.w(tag, "download img(" + item.getVirtualPath() + ") failed! " + e.getErrorCodeString() + (e.getMessage() == null ? "" : e.getMessage()));
					Log.d(tag, "download failure times : " + reloadCount + " for " + ((Cache) item).getFile().getName() + " : " + item.getVirtualPath()
							+ Thread.currentThread().toString() + Thread.currentThread().toString());
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					// Code 907, or a third attempt, first tries a re-login through
					// DetectOrionLanAccess.
					if (e.getErrorCode() == 907 || reloadCount >= 3) {
						boolean redirect = false;
						boolean loginSucess = false;
						try {
							NasDevice dev = cacheAgentManager.currentDevice();
							// The subdomain and LAN address are saved first, so a change made to
							// the device object by the re-login shows up as a redirect.
							String subDomain = dev.subdomain;
							String lanAddress = dev.lanAddress;
							if (isNetworkOk()&& DetectOrionLanAccess.getInstance().detectLanAccessByReLogin(cacheAgentManager.currentDevice())) { // redirect,
								// reLogin.
								Log.d(tag, "redirct success at " + redirectCount + " times and reload download task for " + item.getVirtualPath());
								redirectCount++;
								if (!StringUtils.isEquals(subDomain, dev.subdomain) || !StringUtils.isEquals(lanAddress, dev.lanAddress)) {
									// re-login changed the device domain or lan address
									redirect = true;
								}
								loginSucess = true;
							}
						} catch (OrionServerException e1) {
							Log.w(tag, "deviceRedirect exception " + e1.getErrorCodeString(), e1);
						} catch (Exception e1) {
							Log.w(tag, "deviceRedirect exception", e1);
						}
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						// redirectCount starts at 1, and each successful re-login adds one. The
						// first redirect (count 2) resets reloadCount and retries after the wait.
						// A second successful re-login reaches 3 and ends the item here.
						if (redirect && redirectCount < 3) { // change domain,
							// reload
							reloadCount = 0;
						} else {
							// Login works but no redirect helped, so the device is reachable and
							// the file is marked with status 4 rather than as a network failure.
							if (loginSucess) {
								Log.w(tag, "Can login to the device, but can't download the photo --> " + item.getVirtualPath());
								item.setCacheStatus(4);
								break;
							}
							setInternetAccessable(false);
							item.setCacheStatus(5);
							break;
						}
					}

					// Same 5-second polling, bounded by about 35 s, as in the Mionet branch. It is
					// reached for any Orion code not ended above.
					long currentTime = System.currentTimeMillis();
					while (!Thread.currentThread().isInterrupted()) {
						long delta = System.currentTimeMillis() - currentTime;
						if (delta > 30 * 1000) {
							Log.d(tag, "wait newtwork connection time out (30000ms) for " + item.getVirtualPath()
									+ Thread.currentThread().toString());
							break;
						}
						try {
							Log.d(tag, "wait newtwork connection on 5000ms for " + item.getVirtualPath() + Thread.currentThread().toString());
							Thread.sleep(5 * 1000);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
						}
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						if (isNetworkOk()) {
							break;
						}
					}
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					// Unlike the Mionet branch, this retry does not refresh a connection manager
					// first.
					if (isNetworkOk()) {
						Log.d(tag, "reload download task for " + item.getVirtualPath() + Thread.currentThread().toString());
						bContinue = true;
						continue;
					}
					setInternetAccessable(false);
					item.setCacheStatus(5);
					break;
				} catch (Exception e) {
					Log.e(tag, "download file exception ... " + Thread.currentThread().toString(), e);
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					if (e instanceof IllegalStateException) {
						if (reloadCount >= 5) {
							setInternetAccessable(false);
							break;
						}
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						if (isNetworkOk()) {
							Log.d(tag, "retry download task for " + item.getVirtualPath() + Thread.currentThread().toString());
							if(item.technologyType == 0){
								MionetServerAgent.getInstance().refreshConnectionManager();
							} else {
								DetectOrionLanAccess.getInstance().switchNetworkType();
							}
							bContinue = true;
							continue;
						}
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
					} else {
						Log.e(tag, "download img(" + item.getVirtualPath() + ") failed!" + Thread.currentThread().toString(), e);
						if (Thread.currentThread().isInterrupted()) {
							break;
						}

					}
					break;
				} finally {
					if (Thread.currentThread().isInterrupted()) {
						item.setCacheStatus(0);
						// queue the interrupted task again
						setDownloadingCache(null);
						addTask(item);
						return;
					}
					// A pending retry skips cleanup, so the item stays marked as downloading and
					// detection stays suppressed.
					if (bContinue)
						continue;
					// Status 1 here means the attempt ended without an outcome. Resetting it to 0
					// lets a later addTask download the item again.
					if (item.getCacheStatus() == 1) {
						item.setCacheStatus(0);
					}
					setDownloadingCache(null);
					scheduleNetworkDetectionEnable = true;
				}
			}
		}
	}

	/**
	 * Drops only pending items. A download already inside downloadFile continues.
	 */
	public void cancelNetworkRequests() {
		synchronized (downloadTaskStack) {
			downloadTaskStack.clear();
		}
	}

	/**
	 * Returns true to skip the item: for null; for status 2 only while its file exists and is
	 * non-empty, so a deleted file is fetched again; and whenever a storage check fails. Failed
	 * mount and free-space checks also send a notification.
	 */
	private boolean needIgnore(Cache item) {
		boolean result = true;

		if (item == null) {
			// nothing to download
		} else if (item.getCacheStatus() == 2) {
			// a cached item is only skipped while its file is still on disk
			result = item.fileExists() && item.getFile().length() > 0;
		} else {
			if (!PrineTorApplication.getInstance().checkSDCard()) {
				// storage not usable
			} else if (!PrineTorApplication.getInstance().hasSDCardMounted()) {
				PrineTorApplication.getInstance().sendNoSDCardNotification();
			} else if (!PrineTorApplication.getInstance().hasEnoughFreeSpace()) {
				PrineTorApplication.getInstance().sendNoSpaceOnSDCardNotification();
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * An item equal to the one in flight that carries a listener only moves that listener over.
	 * Otherwise the item is moved to the front, its error string is cleared, and the oldest tail
	 * entries are dropped above the cap. With 128 already queued on a phone, for example, the
	 * 129th add removes the last one. Always returns true.
	 */
	public boolean addTask(Cache item) {
		Cache previousCache = getDownloadingCache();
		if (item.equals(previousCache) && item.getChangedListener() != null) {
			previousCache.setChangedListener(item.getChangedListener());
		} else {
			synchronized (downloadTaskStack) {
				if (downloadTaskStack.contains(item)) {
					downloadTaskStack.remove(item);
				}
				item.setErrorCodeString(null);
				downloadTaskStack.addFirst(item);
				while (downloadTaskStack.size() > MAX_TASK_COUNT) {
					downloadTaskStack.removeLast();
					Log.i(tag, "do remove element size=" + downloadTaskStack.size());
				}
				// Wakes the download thread if it is blocked in wait().
				downloadTaskStack.notify();
			}
			// start() replaces a missing, interrupted or ended thread and leaves a running one alone.
			start();
		}
		return true;
	}

	/**
	 * Returns false instead of evicting when the queue is full. The size test comes before the
	 * duplicate removal, so a full queue rejects even an item it already holds.
	 */
	public boolean addTaskToLast(Cache item) {
		synchronized (downloadTaskStack) {
			if (downloadTaskStack.size() >= MAX_TASK_COUNT) {
				Log.d(tag, "downloadTaskStack.size() >= " + MAX_TASK_COUNT + " addTaskToLast: " + item.getCacheStatus() + " :::: " + item.getTitle());

				return false;
			}
			if (downloadTaskStack.contains(item)) {
				downloadTaskStack.remove(item);
			}
			item.setErrorCodeString(null);
			downloadTaskStack.addLast(item);
			downloadTaskStack.notify();
		}
		// start() replaces a missing, interrupted or ended thread and leaves a running one alone.
		start();
		return true;
	}

	/**
	 * addTask always returns true, so the result equals the list size.
	 */
	public int addTaskList(List<? extends Cache> cachedFiles) {
		int result = 0;

		for (Cache item : cachedFiles) {
			if (addTask(item)) {
				++result;
			}
		}

		return result;
	}

	/**
	 * detect internet connection status
	 */
	public static boolean reachabilityForInternetConnection() {
		boolean ret = false;
		String checkUrl = PrineTorApplication.getInstance().getDefaultSharedPreferences().getString("networkDetectionHost", "http://www.yahoo.com");

		int networkStatus = getNetworkStatus();
		if (networkStatus > -1 ) {
			if (networkStatus != ConnectivityManager.TYPE_MOBILE && networkStatus != TYPE_WIMAX) {
				// mobile and wimax networks count as reachable without a check.
				checkUrl = checkUrl.toLowerCase();
				if (!checkUrl.startsWith("http://")) {
					checkUrl = "http://" + checkUrl;
				}

				URL url;
				try {
					url = new URL(checkUrl);
					HttpURLConnection urlc = null;
					try {
						urlc = (HttpURLConnection) url.openConnection();
						urlc.setConnectTimeout(PrineTorApplication.INTERNET_TIMEOUT * 1000);
						urlc.connect();
						ret = true;
					} finally {
						if (urlc != null) {
							urlc.disconnect();
						}
					}
				} catch (Exception e) {
					Log.d(tag, e.getMessage(), e);
				}
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * check network status.
	 */
	public static boolean isNetworkOk() {
		// Has a side effect: when there is no connection and the preference allows it, the title
		// bar is told to show the offline state.
		boolean result = getNetworkStatus() > -1;

		if (!result && Preferences.getInstance().isShowNetworkStatus()) {
			CacheAgentManager.getInstance().showTitleNetworkStatus(0);
		}
		return result;
	}

	/**
	 * Returns the type for Wi-Fi, mobile or WiMAX only while that network is connected. Null info,
	 * any other type, or an exception all give -1.
	 */
	public static int getNetworkStatus() {
		int result = TYPE_NO_CONNECTION;

		NetworkInfo networkInfo = PrineTorApplication.getInstance().getSystemNetworkInfo();
		try {
			if (networkInfo != null) {
				result = networkInfo.getType();
				if (result == ConnectivityManager.TYPE_WIFI || result == ConnectivityManager.TYPE_MOBILE || result == TYPE_WIMAX) {
					result = networkInfo.isConnected() ? result : TYPE_NO_CONNECTION;
				} else {
					result = TYPE_NO_CONNECTION;
				}
			}
		} catch (Exception e) {
			result = TYPE_NO_CONNECTION;
			Log.w("NetworkManager", e.toString());
		}

		return result;
	}

	/**
	 * notifyAll needs the monitor to be held, hence the synchronized block; it cuts the detection
	 * thread's 60-second wait short.
	 */
	public void notifyConnectivityChanged() {
		try {
			synchronized (checkNetworkWorker) {
				checkNetworkWorker.notifyAll();
			}
		} catch (Exception ex) {
			Log.e(tag, "notifyConnectivityChanged", ex);
		}
	}

	/**
	 * A new Runnable is built on every call, but compareAndSet lets only the first call start a
	 * thread. Each pass probes only while no download runs and reports a successful probe to
	 * CacheAgentManager. When the download thread is missing or dead, the shared flag follows
	 * isNetworkOk instead.
	 */
	public void scheduleNetworkDetection() {
		final Runnable work = new Runnable() {

			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						try {
							boolean checkResult = true;

							/*
							 * check network only when done downloading.
							 */
							if (scheduleNetworkDetectionEnable) {
								checkResult = reachabilityForInternetConnection();
							}

							if (scheduleNetworkDetectionEnable && checkResult) {
								CacheAgentManager.getInstance().notifyConnectivityChanged(false, checkResult);
							}
							if (taskThread == null || !taskThread.isAlive()) {
								Log.i(tag, "taskThread --> " + (taskThread == null ? "null" : taskThread.isAlive()));
								if (isNetworkOk()) {
									setInternetAccessable(true);
									CacheAgentManager.getInstance().notifyConnectivityChanged(false, true);
								} else {
									setInternetAccessable(false);
									CacheAgentManager.getInstance().notifyConnectivityChanged(false, false);
								}
							}
							Log.i(tag, "internet connection status=" + networkAccessable.get() + " : scheduleNetworkDetectionEnable="
									+ scheduleNetworkDetectionEnable);
							
							if (((count++) % 10) == 0) {
								CacheSizeManager.getInstance().checkEnoughFreeSpace();
								count = 0;
							}

						} catch (Exception e) {
							Log.e(tag, e.getMessage(), e);
						} finally {
							// The wait sits in finally, so even a failed pass pauses up to 60 s
							// rather than looping hot. An interrupt during the wait ends the
							// thread.
							synchronized (checkNetworkWorker) {
								try {
									checkNetworkWorker.wait(60000);
								} catch (InterruptedException ex) {
									Log.e(tag, ex.getMessage(), ex);
									break;
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e(tag, "scheduleNetworkDetection", e);
				}
			}
		};

		if (checkNetworkWorker.compareAndSet(false, true)) {
			final Thread scheduleNetworkDetectionThread = new Thread(work);
			scheduleNetworkDetectionThread.setName("NetworkManager--> schedule Network Detection Thread");
			scheduleNetworkDetectionThread.start();
		}
	}

	public boolean isInternetAccessable() {
		return networkAccessable.get();
	}

	/**
	 * Written by downloadFile outcomes and by the detection thread, and read by the download loop
	 * before each item.
	 */
	public void setInternetAccessable(boolean isInternetAccessable) {
		this.networkAccessable.set(isInternetAccessable);
	}

	/**
	 * Each pass lowers its thread priority, blocks until the queue has items, takes one, marks it
	 * in downloadingTaskStack, and unmarks it after downloadFile. An interrupt while waiting
	 * returns and leaves the queue as it was.
	 */
	private Runnable downloadRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				CacheAgentManager.getInstance().notifyConnectivityChanged(false, isInternetAccessable());
				while (!Thread.currentThread().isInterrupted()) {
					Cache item = null;
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					synchronized (downloadTaskStack) {
						if(Thread.currentThread().isInterrupted()){
							return;
						}
						while (true) {
							try {
								if (!downloadTaskStack.isEmpty()) {
									// Takes front items until one is not already in flight or the
									// queue runs out. With queue [A, B] and A in flight, A is
									// discarded and B is taken.
									do {
										if (downloadTaskStack.isEmpty()) {
											item = null;
										} else {
											item = downloadTaskStack.removeFirst();
										}
									} while (item != null && downloadingTaskStack.contains(item));
									if (item != null) {
										downloadingTaskStack.add(item);
									}
									break;
								}
								// wait() releases the queue monitor so the add methods can insert
								// and notify.
								downloadTaskStack.wait();
							} catch (InterruptedException ex) {
								Log.w(tag, Thread.currentThread().toString() + " Interrupted the wait for empty task");
								Thread.currentThread().interrupt();
							}
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
						}
					}
					try {
						// When the shared flag is false, the item has already left the queue and
						// is not put back.
						if (item != null && !Thread.currentThread().isInterrupted() && isInternetAccessable()) {
							downloadFile(item);
						}
					} finally {
						if (item != null) {
							downloadingTaskStack.remove(item);
						}
					}

				}
			} catch (IllegalArgumentException e) {
				Log.e(tag, "download task thread", e);
			} catch (SecurityException e) {
				Log.e(tag, "download task thread", e);
			} catch (Exception e) {
				Log.e(tag, "download task thread", e);
			} finally {
				Log.i(tag, "stop...." + Thread.currentThread().toString());
			}
		}
	};

	/**
	 * Synchronized on the manager instance, the same monitor that start and stop use.
	 */
	public synchronized Cache getDownloadingCache() {
		return downloadingCache;
	}

	public synchronized void setDownloadingCache(Cache downloadingCache) {
		this.downloadingCache = downloadingCache;
	}

	/**
	 * Built on first use and kept until loadNetworkTypes runs again.
	 */
	public static Set<Integer> getNetworkTypes() {
		if (networkTypes == null) {
			loadNetworkTypes();
		}
		return networkTypes;
	}

	/**
	 * Replaces the set with the types of networks that are both available and connected at the
	 * time of the call.
	 */
	public static void loadNetworkTypes() {
		final ConnectivityManager connManager = (ConnectivityManager) PrineTorApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo[] networks = connManager.getAllNetworkInfo();
		networkTypes = new HashSet<Integer>();
		for (int i = 0; i < networks.length; i++) {
			final NetworkInfo networkInfo = networks[i];
			Log.d(tag, String.format("%s: isAvailable-%b, isConnected-%b, isFailover-%b, isRoaming-%b", networkInfo.toString(),
					networkInfo.isAvailable(), networkInfo.isConnected(), networkInfo.isFailover(), networkInfo.isRoaming()));
			if (networkInfo.isAvailable() && networkInfo.isConnected()) {
				networkTypes.add(networkInfo.getType());
			}
		}
	}
}
