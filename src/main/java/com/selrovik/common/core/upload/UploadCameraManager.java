/*
 * Keeps a local SQLite table of media files queued for upload and turns its rows into Camera
 * objects for an upload task manager, using Settings for the device list, timestamps and upload
 * flags. The public constructor opens the database through a helper whose onCreate builds the
 * UploadFile table. It also publishes the object as the static instance and creates a
 * CameraScanning over the configured devices. The upload and clearing entry points each hand a
 * Runnable to ThreadPool. Those that queue work call the scanner first, read status-0 rows from
 * the table and pass the converted list to the task manager. The task manager must be supplied
 * through setUploadImageTaskManager before any of this runs.
 */
package com.selrovik.common.core.upload;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.camera.Camera;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.UploadFile;
import com.selrovik.common.base.settings.Settings;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;
import com.selrovik.common.utils.ThreadPool;
import com.selrovik.common.utils.database.DatabaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadCameraManager {

	private static final String tag = "UploadCameraManager";

	/**
	 * The file name is the class name plus ".db", for example
	 * "com.selrovik.common.core.upload.UploadCameraManager.db".
	 */
	private static final String CACHE_DB_NAME = UploadCameraManager.class
			.getName() + ".db";

	/**
	 * onUpgrade below is empty, so raising this number would open the database without altering or
	 * recreating the table.
	 */
	private static final int CACHE_DB_VERSION = 1;

	private UploadFileDBAgent dbAgent;

	/**
	 * Set only through setUploadImageTaskManager; the background tasks call it without a null
	 * check, so a missing manager only shows up as a logged exception.
	 */
	private UploadImageTaskManager uploadImageTaskManger;

	private CameraScanning scanning;

	/**
	 * Serves two roles: an on/off flag that keeps setStorageDevices from queuing a second device
	 * change while one is pending, and the monitor that the three upload runnables lock so their
	 * scan-and-queue passes never overlap each other.
	 */
	private AtomicBoolean hasChangeDeviceRunning = new AtomicBoolean(false);

	private Settings settings;

	private static UploadCameraManager instance;

	public void setUploadImageTaskManager(
			UploadImageTaskManager uploadImageTaskManger) {
		this.uploadImageTaskManger = uploadImageTaskManger;
	}

	/**
	 * Only builds the database helper and agent; settings and scanning stay null until the public
	 * constructor fills them in.
	 */
	private UploadCameraManager(Context context, String dbName, int dbVersion) {
		SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(context, dbName, null,
				dbVersion) {

			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			}

			public void onCreate(SQLiteDatabase db) {
				createTables(db);
			}

			public void onOpen(SQLiteDatabase db) {
				super.onOpen(db);
			}
		};
		dbAgent = new UploadFileDBAgent(dbHelper);
	}

	/**
	 * Assigns instance, settings and scanning while holding the class monitor, then wakes any
	 * thread waiting on that monitor; getInstance returns null until this has run.
	 */
	public UploadCameraManager(Context context, Settings settings) {
		this(context, CACHE_DB_NAME, CACHE_DB_VERSION);
		synchronized (UploadCameraManager.class) {
			UploadCameraManager.instance = this;
			this.settings = settings;
			scanning = new CameraScanning(this, context,
					settings.getUploadDevices());
			UploadCameraManager.class.notifyAll();
		}
	}

	/**
	 * Synchronized on the class, the same monitor the constructor holds while publishing, so a
	 * caller sees either null or a fully set instance.
	 */
	public synchronized static UploadCameraManager getInstance() {
		return instance;
	}

	/**
	 * Builds the CREATE TABLE statement from the UploadFile column list and runs it through the
	 * instrumentation wrapper when given a database object.
	 */
	private void createTables(SQLiteDatabase db) {
		try {
			String createTableSQL = DatabaseBean.getCreateTableSQL(
					"UploadFile",
					UploadFile.UploadFileTable.COLUMES);
			if (!(db instanceof SQLiteDatabase)) {
				db.execSQL(createTableSQL);
			} else {
				SQLiteInstrumentation.execSQL((SQLiteDatabase) db,
						createTableSQL);
			}

		} catch (SQLException e) {
			Log.e(tag, "dbHelper --> onCreate", e);
			// Rethrowing makes the helper's open fail instead of leaving a database without the
			// table.
			throw e;
		}
	}

	/**
	 * get all file from db
	 */
	public ArrayList<UploadFile> getAllUploadFileFromDB(int status,
			String orionDeviceId) {
		return dbAgent.getAllUploadFileByStatus(status, orionDeviceId);
	}

	/**
	 * get the files with the given status after the time stamp
	 * 
	 * @param status
	 *            : the status of the files
	 * @param timeStamp
	 *            : the time stamp to start from
	 */
	public ArrayList<UploadFile> getUploadFileAfterTimestampFromDB(int status,
			long timeStamp, String orionDeviceId) {

		return dbAgent.getUploadFileAfterTimestampByStatus(status, timeStamp,
				orionDeviceId);
	}

	public ArrayList<UploadFile> getUploadFileBeforeTimestampFromDB(int status,
			long timeStamp, String orionDeviceId) {

		return dbAgent.getUploadFileBeforeTimestampByStatus(status, timeStamp,
				orionDeviceId);
	}

	/**
	 * clear all file on DB
	 */
	public boolean clearAllUploadFileFromDB(int status, String orionDeviceId) {

		return dbAgent.clearAllUploadFileByStatus(status, orionDeviceId);
	}

	/**
	 * clearUploadFileBeforeTimestampFromDB
	 * 
	 * @param timeStamp
	 */
	public boolean clearUploadFileBeforeTimestampFromDB(int status,
			long timeStamp, String orionDeviceId) {
		return dbAgent.clearUploadFileBeforeTimestampByStatus(status, timeStamp,
				orionDeviceId);
	}

	/**
	 * delete a file on DB
	 */
	public void deleteUploadFile(UploadFile uploadFile) {
		dbAgent.delete(uploadFile);
	}

	/**
	 * update the upload file
	 */
	public void updateUploadFile(UploadFile uploadFile) {
		dbAgent.update(uploadFile);
	}

	/**
	 * find the file with imageid
	 * 
	 * @param imageID
	 */
	public UploadFile findUploadFileById(int imageID, String deviceId) {
		return dbAgent.findUploadFileById(imageID, deviceId);
	}

	/**
	 * add (insert) a file
	 */
	public void insertUploadFile(UploadFile uploadFile) {
		dbAgent.insert(uploadFile);
	}

	/**
	 * getSuccessUploadFileCount
	 */
	public int getSuccessUploadFileCount(Device device, String date_limit) {
		// Counts rows whose status is 1 for the device within date_limit, stores that number in
		// settings as a side effect, and returns 0 without touching settings when device is null.
		int count = 0;
		if (device == null)
			return 0;
		count = dbAgent.getUploadFileCountWithStatusAndDatelimit(
				String.valueOf(1),
				device.orionDeviceId, date_limit);
		settings.setAutoUploadPhotos(count);
		return count;
	}

	/**
	 * getRemainedUploadFileCount
	 */
	public int getRemainedUploadFileCount(Device device) {
		if (device == null)
			return 0;
		// Counts rows with status 0 for the device, with no date limit.
		return dbAgent.getUploadFileCountWithStatus(
				String.valueOf(0),
				device.orionDeviceId);
	}

	/**
	 * @param timeStamp
	 */
	public List<Camera> getUploadCameraAfterTimestamp(long timeStamp,
			String orionDeviceId) {
		// Reads only rows with status 0 and maps each to a Camera marked as selected.
		List<UploadFile> fileList = getUploadFileAfterTimestampFromDB(
				0, timeStamp,
				orionDeviceId);
		List<Camera> cameraList = new ArrayList<Camera>();
		if (fileList != null) {
			for (UploadFile file : fileList) {
				Camera camera = new Camera();
				camera.id = file.imageId;
				camera.deviceId = file.deviceId;
				camera.display_name = file.fileName;
				camera.fullPath = file.fileLocation;
				camera.size = file.fileSize;
				camera.date = file.date;
				camera.seleted = true;
				camera.mimeType = file.fileType;
				// The MIME type decides the video flag: "video/mp4" gives true, while "image/jpeg"
				// or a null type gives false.
				if (file.fileType != null
						&& file.fileType.startsWith("video/")) {
					camera.setVideo(true);
				} else {
					camera.setVideo(false);
				}
				// The virtual parent path and file name are copied only when the row has a
				// non-empty fullPath; otherwise they keep whatever the Camera constructor sets.
				if (StringUtils.isNotEmpty(file.fullPath)) {
					camera.virtualParentPath = file.fullPath;
					camera.virtualFileName = file.fileName;
				}
				cameraList.add(camera);
			}
		}
		return cameraList;
	}

	/**
	 * Same mapping as the after-timestamp variant, but the cutoff runs the other way and the
	 * virtual path fields are never copied.
	 */
	public List<Camera> getUploadCameraBeforeTimestamp(long timeStamp,
			String orionDeviceId) {
		List<UploadFile> fileList = getUploadFileBeforeTimestampFromDB(
				0, timeStamp,
				orionDeviceId);

		Log.d(tag, "== getUploadCameraBeforeTimestamp>> find count ="
				+ fileList.size());

		List<Camera> cameraList = new ArrayList<Camera>();
		if (fileList != null) {
			for (UploadFile file : fileList) {
				Camera camera = new Camera();
				camera.id = file.imageId;
				camera.deviceId = file.deviceId;
				camera.display_name = file.fileName;
				camera.fullPath = file.fileLocation;
				camera.size = file.fileSize;
				camera.date = file.date;
				camera.seleted = true;
				camera.mimeType = file.fileType;
				if (file.fileType != null
						&& file.fileType.startsWith("video/")) {
					camera.setVideo(true);
				} else {
					camera.setVideo(false);
				}
				cameraList.add(camera);
			}
		}
		return cameraList;
	}

	/**
	 * getCountCamera
	 * 
	 * @param timeStamp
	 */
	public int getCountCamera(long timeStamp) {
		// Uses the photos-only setting as the filter for the scanner's count.
		return getCountCamera(timeStamp, isUploadPhotosOnly());
	}

	public int getCountCamera(long timeStamp, boolean isPhotoOnly) {
		return scanning.getTotalCountFromCamera(timeStamp, isPhotoOnly);
	}

	/**
	 * get TimeStamp
	 */
	public long getTimeStamp(Device device) {
		return settings.getTimeStamp(device);
	}

	/**
	 * set the new TimeStamp
	 * 
	 * @param time
	 */
	public void setTimeStamp(Device device, long time) {
		// Tolerates a null settings field, unlike the other settings accessors here.
		if (settings != null)
			settings.setTimeStamp(device, time);
	}

	/**
	 * get the current upload exist time for upload existing camera
	 */
	public long getUploadExistingTimestamp(Device device) {
		return settings.getUploadExistingTimeStamp(device);
	}

	/**
	 * get all the selected upload device
	 */
	public List<Device> getDevices() {
		return settings.getUploadDevices();
	}

	public boolean getAutoUpload() {
		return settings.getAutoloadFlag();
	}

	public boolean isUploadPhotosOnly() {
		return settings.isPhotosOnly();
	}

	public int getUploadFolderType() {
		return settings.getUploadFolderType();
	}

	/**
	 * The flag is read and then set, and is cleared only at the end of the runnable, so calls made
	 * while a change is pending are dropped.
	 */
	public void setStorageDevices() {
		if (!hasChangeDeviceRunning.get()) {
			hasChangeDeviceRunning.set(true);
			Runnable runTask = new Runnable() {
				@Override
				public void run() {
					Log.d(tag, " >> start setStorageDevices taks... ");
					try {
						// Stopping and emptying the task manager first keeps queued tasks for
						// removed devices from running while their rows are deleted.
						uploadImageTaskManger.stopDoingTask();
						uploadImageTaskManger.clearTasks();
						uploadImageTaskManger.clearRunningTasks();
						List<Device> currentDevices = settings
								.getUploadDevices();
						List<Device> cachedDevices = scanning.getDevices();
						// Device lists are compared with List.contains, so this relies on
						// Device.equals; with cached [A, B] and settings [B, C], only A is closed
						// and loses its status-0 rows, then the scanner is given [B, C].
						for (Device dv : cachedDevices) {
							if (!currentDevices.contains(dv)) {
								uploadImageTaskManger.closeDevice(dv);
								clearAllUploadFileFromDB(
										0,
										dv.orionDeviceId);
							}
						}
						scanning.setDevcies(currentDevices);
						// Requeues the remaining pending rows for the new device list once the
						// scanner knows about it.
						uploadCameraContinue();
					} catch (Exception e) {
						Log.e(tag, e.getMessage());
					}
					// Sits after the catch, so the flag is cleared even when a step above throws.
					hasChangeDeviceRunning.set(false);
				}
			};
			ThreadPool.excuteShortTask(runTask);
		}
	}

	public boolean uploadExist() {
		return settings.getAutoloadFlag()
				&& settings.getUploadExistingPhotos();
	}

	/**
	 * @return true means only wifi can upload otherwise fasle means all network
	 *         type can upload
	 */
	public boolean wifiOnly() {
		return settings.getWifiOnly();
	}

	/**
	 * Does nothing unless auto upload is on; the actual scan runs later on a pool thread.
	 */
	public synchronized void uploadCameraNew() {
		if (getAutoUpload()) {
			Runnable runTask = new Runnable() {
				@Override
				public void run() {
					synchronized (hasChangeDeviceRunning) {
						Log.d(tag, "uploadCameraNew start...");
						try {
							int realCount = scanning
									.scanning(isUploadPhotosOnly());
							// A scan that reports zero new items ends the pass before any device
							// is examined.
							if (realCount == 0) {
								Log.d(tag,
										"uploadCameraNew >> no new photos be found from media store ...");
								return;
							}
							Log.d(tag,
									"uploadCameraNew device size = "
											+ getDevices().size());
							for (Device device : getDevices()) {
								// Checked before each device, so turning auto upload off or
								// interrupting the thread stops queuing partway through the device
								// list.
								if (Thread.currentThread().isInterrupted()
										|| !getAutoUpload())
									return;
								Log.d(tag,
										"cache scanning time stamp = "
												+ scanning.getTimeStamp(device));
								// Uses the scanner's per-device timestamp as the cutoff, so only
								// status-0 rows newer than that device's last scan are queued.
								List<Camera> taskList = getUploadCameraAfterTimestamp(
										scanning.getTimeStamp(device),
										device.orionDeviceId);
								uploadImageTaskManger.addTaskList(taskList);
								Log.d(tag,
										"upload new taskList size = "
												+ taskList.size());
							}
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
						}
						Log.d(tag, "uploadCameraNew end...");
					}
				}
			};
			ThreadPool.excuteShortTask(runTask);
		}
	}

	public void uploadCameraContinue() {
		if (getAutoUpload()) {
			Runnable runTask = new Runnable() {
				@Override
				public void run() {
					synchronized (hasChangeDeviceRunning) {
						try {
							Log.d(tag, "uploadCameraContinue start...");
							// The scan result is ignored here; the pass always goes on to requeue.
							scanning.scanning(isUploadPhotosOnly());
							for (Device device : getDevices()) {
								if (Thread.currentThread().isInterrupted()
										|| !getAutoUpload())
									return;
								// Passes 0 instead of a scan timestamp so every pending row for
								// the device is queued again, not only recent ones.
								List<Camera> taskList = getUploadCameraAfterTimestamp(
										0, device.orionDeviceId);
								uploadImageTaskManger.addTaskList(taskList);
								Log.d(tag, "continue taskList size = " + taskList.size());
							}
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
						}
					}
				}
			};
			ThreadPool.excuteShortTask(runTask);
		}
	}

	/**
	 * Requires both auto upload and the upload-existing setting; uploadExist re-reads the latter
	 * before each device.
	 */
	public synchronized void uploadExistingCamera() {
		if (getAutoUpload() && uploadExist()) {
			Runnable runTask = new Runnable() {
				@Override
				public void run() {
					synchronized (hasChangeDeviceRunning) {
						try {
							Log.d(tag, "uploadExistingCamera start...");
							List<Device> devices = getDevices();
							// The scanner is given the current device list before the
							// existing-media scan, so it covers devices added since construction.
							scanning.setDevcies(devices);
							scanning.scanningUploadExist(isUploadPhotosOnly());
							for (Device device : devices) {
								if (Thread.currentThread().isInterrupted()
										|| !uploadExist())
									return;
								long uploadTime = getUploadExistingTimestamp(device);
								Log.d(tag,
										"== uploadExistingCamera>> uploadTime ="
												+ uploadTime + ", device ="
												+ device);
								// Uses each device's upload-existing timestamp as an upper bound,
								// selecting pending rows older than it.
								List<Camera> taskList = getUploadCameraBeforeTimestamp(
										uploadTime, device.orionDeviceId);
								uploadImageTaskManger.addTaskList(taskList);
								Log.d(tag, "uploadExistingCamera>> taskList size = " + taskList.size());
							}
						} catch (Exception e) {
							Log.e(tag, e.getMessage());
						}

					}
				}
			};
			ThreadPool.excuteShortTask(runTask);
		}
	}

	/**
	 * stop the tasks and clear the not yet uploaded files from the db
	 */
	public void clearAllNotUploadCamera() {
		Runnable runTask = new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(tag, "clearAllNotUploadCamera start...");
					// Tasks are stopped and cleared before the rows are deleted, and devices are
					// closed last.
					uploadImageTaskManger.stopDoingTask();
					uploadImageTaskManger.clearTasks();
					uploadImageTaskManger.clearRunningTasks();
					// Passes null rather than a device id; what that selects is decided by the
					// database agent.
					clearAllUploadFileFromDB(
							0, null);
					uploadImageTaskManger.closeAllDevice();
				} catch (Exception e) {
					Log.e(tag, e.getMessage());
				}
			}
		};
		ThreadPool.excuteShortTask(runTask);
	}

	public void clearAllExistingCamera() {
		Runnable runTask = new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(tag, "clearAllExistingCamera start...");
					uploadImageTaskManger.stopDoingTask();
					uploadImageTaskManger.clearTasks();
					uploadImageTaskManger.clearRunningTasks();
					List<Device> devices = getDevices();
					for (Device device : devices) {
						// Deletes pending rows older than each device's upload-existing timestamp,
						// the same set uploadExistingCamera queues, leaving newer pending rows in
						// place.
						clearUploadFileBeforeTimestampFromDB(
								0,
								getUploadExistingTimestamp(device),
								device.orionDeviceId);
					}
					// Requeues the pending rows that survived the deletion, because the task
					// manager was emptied above.
					uploadCameraContinue();
					Log.d(tag, "clearAllExistingCamera end...");
				} catch (Exception e) {
					Log.e(tag, e.getMessage());
				}
			}
		};
		ThreadPool.excuteShortTask(runTask);

	}

	public void uploadCameras(final List<Camera> cameras) {
		// A null or empty list returns without scheduling anything.
		if (cameras == null || cameras.size() == 0)
			return;
		Runnable runTask = new Runnable() {
			@Override
			public void run() {
				try {
					for (Camera camera : cameras) {
						UploadFile uploadFile = new UploadFile();
						uploadFile.imageId = camera.id;
						uploadFile.fileLocation = camera.fullPath;
						uploadFile.fileName = camera.display_name;
						uploadFile.fileSize = camera.size;
						uploadFile.fileType = camera.mimeType;
						// The Camera carries one modification time, and it is stored as both the
						// modified and the created date.
						uploadFile.modifiedDate = camera.mdate;
						uploadFile.createDate = camera.mdate;
						uploadFile.date = camera.date;
						uploadFile.deviceId = camera.deviceId;
						uploadFile.fullPath = camera.virtualParentPath;
						// A row is inserted only when none exists for the same image id and device
						// id, so repeated calls do not add duplicate rows.
						if (findUploadFileById(uploadFile.imageId,
								uploadFile.deviceId) == null) {
							insertUploadFile(uploadFile);
						}
					}
					// The whole list is queued, including cameras whose rows already existed.
					uploadImageTaskManger.addTaskList(cameras);
					Log.d(tag, "uploadCameras end...");
				} catch (Exception e) {
					Log.e(tag, e.getMessage());
				}
			}
		};
		ThreadPool.excuteShortTask(runTask);
	}

	/**
	 * Runs on the caller's thread, and any failure from the scanner is logged rather than passed
	 * on.
	 */
	public void reBuildScanningFilterString() {
		try {
			scanning.reBuildMediaPathFilterString();
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
}
