/*
 * Uploads selected media files from the phone to a NAS device through OrionServerAgent on one
 * background thread, and reports progress and failures to the UI through a Handler. start() sizes
 * the selected files, fetches or creates the target share directory, then runs doUploadFile, which
 * walks the list and calls handleUpload for each file. handleUpload skips files already on the
 * server and waits out network loss or logs in again before retrying, then calls fileUpload.
 * fileUpload sends the file in ranged chunks to a hidden temp name, resuming from what the server
 * already holds, and renames it when done. The counters and progress bean are reset in start() and
 * shared by these steps. stop() interrupts the thread, and the steps check the interrupt flag and
 * return quietly once it is set.
 */
package com.prinetor.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.model.Camera;
import com.prinetor.model.NasDevice;
import com.prinetor.model.OrionCameraPhoto;
import com.prinetor.model.UploadProgressBean;
import com.prinetor.ui.activity.DevicesActivity;
import com.prinetor.ui.activity.helper.OpenDeviceHelper;
import com.prinetor.ui.widget.UploadProgress;
import com.prinetor.util.DialogUtils;
import com.prinetor.util.Log;
import com.prinetor.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.xmlpull.v1.XmlPullParserException;

public class UploadFileManager {
	private static final String tag = "UploadFileManager";
	private static UploadFileManager instance = null;
	private static final String SHARED_PICTURES = "Shared Pictures";
	private static final String SHARED_VIDEOS = "Shared Videos";
	public static String UPLOAD_FOLDER = null;
	/**
	 * Chunk sizes in bytes use 1000 for the last factor, so CHUNK_SIZE_LAN is 3,072,000 and
	 * CHUNK_SIZE_WAN is 256,000.
	 */
	private static final int CHUNK_SIZE_LAN = 3 * 1024 * 1000;// 3M
	private static final int CHUNK_SIZE_WAN = 256 * 1000;// 256K
	/**
	 * Current chunk size for fileUpload. It is static, so all uploads share it. doUploadFile and a
	 * re-login choose it from the device status, and each chunk's timing then grows or shrinks it.
	 */
	private static int chunks = CHUNK_SIZE_WAN;
	public NasDevice currentDevice;
	/**
	 * Listings of the target directories, keyed by file name and filled in start(). handleUpload
	 * checks them for name clashes, and renameUploadFileName and the rename step in fileUpload
	 * search and extend orionPhotos.
	 */
	public Map<String, OrionCameraPhoto> orionPhotos;
	public Map<String, OrionCameraPhoto> orionVideos;
	public OrionServerAgent orionAgent = OrionServerAgent.getInstance();
	/**
	 * Files that failed in the current run, carrying their error code strings.
	 * handleUnUploadNotify turns it into one message and UPLOAD_STOP clears it.
	 */
	private List<Camera> unuploadList = null;

	private OrionServerAgent orionInstance = OrionServerAgent.getInstance();
	/**
	 * Attempts at the current file, reset per file in doUploadFile and raised in handleUpload;
	 * used only in log text.
	 */
	private short handleUploadTime = 0;
	public static final int UPLOAD_PROGRESS = 1;
	public static final int UPLOAD_FAILED = 2;
	public static final int UPLOAD_ERROR = 3;
	public static final int UPLOAD_STOP = 4;
	public Long totalFileSize = 0L;
	/**
	 * Bytes of finished files so far. Progress reports add the current file's offset to it, and
	 * fileUpload adds that offset on rename or on a failing status.
	 */
	public Long totalUploadedFileSize = 0L;
	public int uploadFileCount = 0;
	public int uploadFileTotal = 0;
	/**
	 * One bean is reused for every progress message, so the UI reads whatever values it holds when
	 * the message is handled, not when it was sent.
	 */
	private UploadProgressBean bean = new UploadProgressBean();
	private Activity activity = null;
	public UploadProgress progressDialog = null;

	/**
	 * Handler() with no Looper binds to the thread that creates the singleton, so getInstance must
	 * first be called on a thread with a Looper, such as the main thread. The upload thread only
	 * posts messages here, and all dialog work runs on the Handler's thread.
	 */
	public Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Messages are dropped while no activity is set, because the dialogs below need
				// it.
				if (activity != null) {
					switch (msg.arg1) {
					case UPLOAD_PROGRESS:
						if (progressDialog != null) {
							UploadProgressBean bean = (UploadProgressBean) msg.obj;
							progressDialog.setProgress(bean);
						}
						break;
					case UPLOAD_FAILED:
						// The listener does nothing, so the error dialog simply closes on click.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						};
						String errMsg = (String) msg.obj;
						Log.i(tag, "fail uplaod,  errorMesgeage:" + errMsg);
						// On a DevicesActivity the shown error dialog is also stored in its
						// dialogErrorMsg field.
						Dialog dialog = DialogUtils.makeMessageDialog(activity,
								errMsg, listener);
						//error upload
						if (activity instanceof DevicesActivity) {
							((DevicesActivity) activity).dialogErrorMsg = dialog;
						}
						dialog.show();
						break;
					// Clears the list of files not uploaded and dismisses the progress dialog.
					case UPLOAD_STOP:
						if (activity != null) {
							if (unuploadList != null) {
								unuploadList.clear();
							}
						}
						// Dismissing and nulling the dialog makes uploadDialog build a fresh one
						// for the next run.
						if (progressDialog != null) {
							Log.w(tag, "stop progress ... ");
							progressDialog.dismiss();
							progressDialog = null;
						}
						break;
					}
				}
			} catch (Exception e) {
				Log.e(tag, "uploadHandler", e);
			}
		}
	};
	private Thread uploadThread = null;

	private UploadFileManager() {
	}

	/**
	 * Lazily created singleton; synchronized so two threads cannot create two instances, which
	 * would split the handler and counters.
	 */
	public synchronized static UploadFileManager getInstance() {
		if (instance == null) {
			instance = new UploadFileManager();
		}
		return instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts a new upload thread and returns true only when uploadThread is null (stop() nulls it)
	 * or has its interrupt flag set; otherwise it returns false and ignores the list.
	 * currentDevice must be set first, because the thread reads its technologyVersion.
	 */
	public synchronized boolean start(final List<Camera> cameras) {
		boolean result = false;
		if (uploadThread == null
				|| (uploadThread != null && uploadThread.isInterrupted())) {
			if (UPLOAD_FOLDER == null && StringUtils.isEmpty(UPLOAD_FOLDER)) {
				UPLOAD_FOLDER = PrineTorApplication.getInstance()
						.getUploadFolderName();
			}
			// Counters are reset before getAllFileSize because that method increments
			// uploadFileTotal as a side effect; e.g. three selected files of 100, 200 and 300
			// bytes give uploadFileTotal 3 and totalFileSize 600.
			totalFileSize = 0L;
			totalUploadedFileSize = 0L;
			uploadFileCount = 0;
			uploadFileTotal = 0;
			totalFileSize = getAllFileSize(cameras);
			bean.setByteSizeTotal(totalFileSize);
			bean.setFileTotal(uploadFileTotal);
			Runnable uploadRunnable = new Runnable() {
				@Override
				public void run() {
					String errMsg = null;
					try {
						if (!Thread.currentThread().isInterrupted()) {
							// Devices reporting technology version "1.1" get photos and videos in
							// separate share folders, and only the folders the list needs are
							// fetched or created. Other versions use UPLOAD_FOLDER alone and keep
							// its listing in orionPhotos.
							if ("1.1"
									.equals(UploadFileManager.this.currentDevice.technologyVersion)) {
								boolean isVideo = false;
								boolean isPhoto = false;
								Iterator<Camera> pIterator = cameras.iterator();
								while (pIterator.hasNext()) {
									Camera c = pIterator.next();
									if (isVideo && isPhoto) {
										break;
									}
									if (c.isVideo) {
										isVideo = true;
									}
									if (!c.isVideo) {
										isPhoto = true;
									}
								}
								if (isPhoto) {
									orionPhotos = createAndGetDirectory(SHARED_PICTURES
											+ "/" + UPLOAD_FOLDER);
								}
								if (isVideo) {
									orionVideos = createAndGetDirectory(SHARED_VIDEOS
											+ "/" + UPLOAD_FOLDER);
								}
							} else {
								orionPhotos = createAndGetDirectory(UPLOAD_FOLDER);
							}
							doUploadFile(cameras);
						}
					} catch (OrionServerException e) {
						Log.e(tag,
								"PhotoServerException exception: uploadfile fail,error code:"
										+ e.getErrorCode(), e);
						// Server errors show the server's own message; any other exception shows
						// the generic upload_fail string.
						errMsg = e.getErrorMessage();
					} catch (Exception e) {
						Log.e(tag, "uploadfile fail", e);
						errMsg = PrineTorApplication.getInstance().getString(
								R.string.upload_fail);
					} finally {
						// The photo listing is cleared after each run, so no entries from this run
						// remain for name checks in a later run.
						if (orionPhotos != null) {
							orionPhotos.clear();
						}
						// After an interrupt from stop() no error is shown; otherwise the error is
						// posted and stop() ends the run and dismisses the progress dialog.
						if (errMsg != null
								&& !Thread.currentThread().isInterrupted()) {
							notifyUploadFilaied(errMsg);
							UploadFileManager.this.stop();
						}
					}
				}
			};
			if (null != uploadThread && !uploadThread.isInterrupted()) {
				uploadThread.interrupt();
			}
			uploadThread = new Thread(uploadRunnable);
			uploadThread.setName("UploadFileManager--> upload file thread");
			uploadThread.start();
			// Posts an initial report of 0 bytes and 0 files so the dialog starts from zero.
			notifyUploadProgress(totalUploadedFileSize, uploadFileCount);
			result = true;
		}
		return result;
	}

	/**
	 * Returns the listing of shareFolder and creates the folder when the first lookup fails. A
	 * failed first lookup is only logged, but failures of createDirectory or the second lookup
	 * propagate. Returns null as soon as the thread is interrupted.
	 */
	private Map<String, OrionCameraPhoto> createAndGetDirectory(
			String shareFolder) throws OrionServerException {
		Map<String, OrionCameraPhoto> orionMedia = null;
		try {
			orionMedia = orionAgent.getDirectory(shareFolder);
		} catch (OrionServerException e) {
			Log.i(tag, "The upload directory does not exist, Create a directory "
					+ e.getErrorCodeString());
		}
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		if (null == orionMedia) {
			orionAgent.createDirectory(shareFolder);
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			orionMedia = orionAgent.getDirectory(shareFolder);
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
		}
		return orionMedia;
	}

	/**
	 * Interrupts the upload, allows a new start(), and posts UPLOAD_STOP so the handler clears
	 * unuploadList and dismisses the dialog. It then asks DeviceSyncManager to refresh its
	 * database. Called at the end of doUploadFile, after an error in the upload thread, and from
	 * the cancel confirmation.
	 */
	public void stop() {
		if (uploadThread != null) {
			if (!uploadThread.isInterrupted()) {
				uploadThread.interrupt();
			}
			uploadThread = null;
		}
		Message msg = new Message();
		msg.arg1 = UPLOAD_STOP;
		uploadHandler.sendMessage(msg);
		DeviceSyncManager.getInstance().setJustUpdateDB(10000L);
		DeviceSyncManager.getInstance().scheduleNASFreshnessDBDownloading();
	}

	/**
	 * when upload stoped, deal with the file which unuploaded
	 * 
	 */
	private void handleUnUploadNotify() {
		if (unuploadList != null && unuploadList.size() > 0) {
			String failureMsg = String.format(
					PrineTorApplication.getInstance().getResources()
							.getString(R.string.Confirm_reupload_more),
					unuploadList.size());
			String errorCodeString = "";
			int errorCount = 0;
			// Builds a summary of distinct error codes and caps it at five, followed by " ...".
			// Duplicates are found by searching the text built so far. E.g. codes 404, 404 and 500
			// add " [Error:404, 500]" after the count message.
			for (int i = 0; i < unuploadList.size(); i++) {
				String error = unuploadList.get(i).errorCodeString;
				if (!StringUtils.isEmpty(error)
						&& errorCodeString.indexOf(error) < 0) {
					if (errorCount >= 5) {
						errorCodeString += " ...";
						break;
					}
					if (!StringUtils.isEmpty(errorCodeString)) {
						errorCodeString += ", ";
					} else {
						errorCodeString += "[Error:";
					}
					errorCodeString += error;
					errorCount++;
				}
			}
			if (!StringUtils.isEmpty(errorCodeString)) {
				failureMsg += " " + errorCodeString + "]";
			}
			notifyUploadFilaied(failureMsg);
		}
	}

	private void doUploadFile(List<Camera> uploadPhotos)
			throws OrionServerException {
		// A null or empty list returns at once without calling stop(), so the upload thread just
		// ends.
		if (uploadPhotos == null || uploadPhotos.size() == 0) {
			return;
		}
		Log.i(tag, "start upload files. fileCount:" + uploadPhotos.size());
		int i = 0;
		Camera cameraPhoto = null;
		unuploadList = new ArrayList<Camera>();
		try {
			// Device status 2 selects the larger CHUNK_SIZE_LAN start size; any other status
			// starts at CHUNK_SIZE_WAN.
			if (DetectOrionLanAccess.getInstance().getDeviceStatus() == 2) {
				chunks = CHUNK_SIZE_LAN;
			} else {
				chunks = CHUNK_SIZE_WAN;
			}
			for (i = 0; i < uploadPhotos.size()
					&& !Thread.currentThread().isInterrupted(); i++) {
				boolean isContinue = false;
				try {
					cameraPhoto = uploadPhotos.get(i);
					// Unselected entries are skipped, but the finally block still counts them in
					// uploadFileCount.
					if (cameraPhoto.isSeleted()) {
						handleUploadTime = 0;
						if ("1.1".equals(currentDevice.technologyVersion)) {
							if (cameraPhoto.isVideo) {
								isContinue = handleUpload(cameraPhoto,
										orionVideos);
							} else {
								isContinue = handleUpload(cameraPhoto,
										orionPhotos);
							}
						} else {
							isContinue = handleUpload(cameraPhoto, orionPhotos);
						}
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						if (!isContinue) {
							// The network was not connected.
							unuploadList.clear();
							// Clearing the list first means handleUnUploadNotify reports nothing.
							// Code 900 is rethrown below, ending the loop, and start()'s catch
							// shows its message instead.
							throw new OrionServerException(900, null);
						}
					}
				} catch (OrionServerException e) {
					Log.e(tag, "upload file failed, fileName:"
							+ uploadPhotos.get(i).display_name
							+ ") failed! error code : "
							+ e.getErrorCodeString(), e);
					// Codes 401, 404 and 400 only get their own log lines. Like every code except
					// 900, they mark this file as failed and the loop moves on to the next file.
					if (e.getErrorCode() == 401) {
						Log.d(tag, "user is not logged-in : " + e.getErrorMessage());
					} else if (e.getErrorCode() == 404) {
						Log.d(tag, "file exists : " + e.getErrorMessage());
					} else if (e.getErrorCode() == 400) {
						Log.d(tag, " request is invalid or share name is missing in the file_path : " + e.getErrorMessage());
					} else if(e.getErrorCode() == 900) {
						throw e;
					}
					cameraPhoto.errorCodeString = e.getErrorCodeString();
					unuploadList.add(cameraPhoto);
				} catch (Exception e) {
					unuploadList.add(cameraPhoto);
					Log.e(tag, "upload file failed, fileName:"
							+ uploadPhotos.get(i).display_name, e);
				} finally {
					// Runs for each entry, whether it succeeded, failed or was skipped, so
					// progress advances per list item.
					uploadFileCount++;
					notifyUploadProgress(totalUploadedFileSize, uploadFileCount);
				}
			}
		} finally {
			// After an interrupt no failure summary is shown; stop() runs in either case.
			if (!Thread.currentThread().isInterrupted()) {
				handleUnUploadNotify();
			}
			stop();
		}
	}
	/**
	 * Returns true when the file is on the server, either sent now or found with the same name and
	 * size. Returns false when the thread was interrupted or the network stayed down for 30 s.
	 * Each pass of the do-while is one attempt. isContinue becomes true only after the network
	 * came back and any needed login succeeded, which starts another attempt.
	 */
	private boolean handleUpload(Camera cameraPhoto,
			Map<String, OrionCameraPhoto> orionPhotos)
			throws OrionServerException, IllegalStateException,
			XmlPullParserException, InterruptedException {
		boolean isContinue = false;
		boolean result = false;
		do {
			try {
				if (Thread.currentThread().isInterrupted()) {
					result = false;
					break;
				}
				isContinue = false;
				String uploadFileName = new File(cameraPhoto.fullPath)
						.getName();
				// A name already listed with an equal size counts as uploaded, and its size is
				// added to the total. A different size picks a free name such as IMG-1.jpg. An
				// entry with no size throws code 1, which takes the retry path below.
				if (cameraPhoto != null
						&& orionPhotos != null
						&& orionPhotos
								.containsKey(cameraPhoto.display_name)) {
					OrionCameraPhoto photo = orionPhotos
							.get(cameraPhoto.display_name);
					if (photo != null && photo.getSize() != null) {
						if (cameraPhoto.size == photo.getSize()) {
							// The photo had been uploaded
							Log.i(tag, cameraPhoto.display_name
									+ "have been uploaded!");
							totalUploadedFileSize += photo.getSize();
							result = true;
							break;
						} else {
							Log.i(tag, cameraPhoto.display_name
									+ "has same name file with different size");
							uploadFileName = renameUploadFileName(uploadFileName);
						}
					} else {
						throw new OrionServerException(1, null);
					}
				}
				if (Thread.currentThread().isInterrupted()) {
					result = false;
					break;
				}
				handleUploadTime++;
				Log.i(tag,
						cameraPhoto.display_name + " is uploaded at "
								+ handleUploadTime + " times");
				// The target folder follows the same version rule as start().
				if ("1.1".equals(currentDevice.technologyVersion)) {
					if (cameraPhoto.isVideo) {
						fileUpload(SHARED_VIDEOS + "/" + UPLOAD_FOLDER,
								cameraPhoto, uploadFileName);
					} else {
						fileUpload(SHARED_PICTURES + "/" + UPLOAD_FOLDER,
								cameraPhoto, uploadFileName);
					}
				} else {
					fileUpload(UPLOAD_FOLDER, cameraPhoto, uploadFileName);
				}
				if (Thread.currentThread().isInterrupted()) {
					result = false;
					break;
				}
				result = true;
			} catch (OrionServerException e) {
				// A status that the device sent, such as 404, 416 or 500, is passed to the caller
				// without retrying; 401 goes on to the login below. Other errors poll the network
				// every 5 s, for up to 30 s, before trying again.
				if (e.getErrorCode() >= 400 && e.getErrorCode() < 600 && e.getErrorCode() != 401) {
					throw e;
				} else {
					// Waits in 5 s sleeps until NetworkManager reports the network up, for at most
					// about 30 s. If it never comes up, retry stays true and continue jumps to the
					// loop test with isContinue still false. The method then returns false, and
					// doUploadFile aborts the run with code 900.
					long beginWaitTime = System.currentTimeMillis();
					boolean retry = true;
					while (retry) {
						if (System.currentTimeMillis() - beginWaitTime > 30000) {
							Log.d(tag,
									"wait newtwork connection time out (30000ms) for "
											+ cameraPhoto.fullPath);
							result = false;
							break;
						}
						try {
							if (Thread.currentThread().isInterrupted()) {
								result = false;
								break;
							}
							Log.d(tag,
									"wait newtwork connection on 5000ms for "
											+ cameraPhoto.fullPath);
							Thread.sleep(5000);
						} catch (Exception e2) {
							Log.e(tag, "sleep(5000)", e);
							// The InterruptedException cleared the flag, so it is set again for
							// the checks that follow.
							if (e2 instanceof InterruptedException) {
								Thread.currentThread().interrupt();
							}
						}
						if (Thread.currentThread().isInterrupted()) {
							result = false;
							break;
						}
						if (NetworkManager.isNetworkOk()) {
							retry = false;
						}
					}
					if (retry) {
						continue;
					}

					// Once the network is back, a null device throws code 1 and a network that
					// dropped again rethrows the original error. If the device is still the
					// cache's current device, it logs in again and the chunk size is reselected; a
					// failed login rethrows the original error.
					if (currentDevice == null) {
						throw new OrionServerException(1, null);
					}
					if (!NetworkManager.isNetworkOk()) {
						throw e;
					}
					if (Thread.currentThread().isInterrupted()) {
						result = false;
						break;
					}
					Log.i(tag, "retry login at " + handleUploadTime
							+ " times for the device of " + currentDevice);
					if (currentDevice.equals(CacheAgentManager.getInstance()
							.currentDevice())) {
						boolean ret = DetectOrionLanAccess.getInstance().login(
								currentDevice, true);
						if (!ret) {
							throw e;
						}
						if (Thread.currentThread().isInterrupted()) {
							result = false;
							break;
						}
						if (DetectOrionLanAccess.getInstance().getDeviceStatus() == 2) {
							chunks = CHUNK_SIZE_LAN;
						} else {
							chunks = CHUNK_SIZE_WAN;
						}
					}
					isContinue = true;
				}
			}
		} while (isContinue);
		return result;
	}

	/**
	 * Appends -1, -2, ... before the last dot and returns the first name missing from orionPhotos;
	 * e.g. IMG.jpg becomes IMG-1.jpg, or IMG-2.jpg if IMG-1.jpg is listed. At most
	 * orionPhotos.size() names are tried, and if all are taken the last one is returned. With a
	 * null or empty listing, -1 is appended directly. The name must contain a dot, since
	 * lastIndexOf gives -1 otherwise and substring throws StringIndexOutOfBoundsException.
	 */
	public String renameUploadFileName(String srcFileName) {
		String newFileName = srcFileName;
		int seprator = srcFileName.lastIndexOf(".");
		if (orionPhotos != null && orionPhotos.size() > 0) {
			for (int i = 0; i < orionPhotos.size(); i++) {
				newFileName = srcFileName.substring(0, seprator) + "-" + (i + 1)
						+ srcFileName.substring(seprator, srcFileName.length());
				if (!orionPhotos.containsKey(newFileName)) {
					return newFileName;
				}
			}
		} else {
			newFileName = srcFileName.substring(0, seprator) + "-1"
					+ srcFileName.substring(seprator, srcFileName.length());
		}
		return newFileName;
	}

	/**
	 * Sums the sizes of selected entries and counts them into uploadFileTotal, which start()
	 * resets beforehand.
	 */
	private Long getAllFileSize(List<Camera> uploadPhotos) {
		Long size = 0L;
		for (int i = 0; i < uploadPhotos.size(); i++) {
			if (uploadPhotos.get(i).isSeleted()) {
				uploadFileTotal++;
				size += uploadPhotos.get(i).size;
			}
		}
		return size;
	}

	/**
	 * Uploads one file into serverSubPath as a temp file named after the local file with a leading
	 * dot, e.g. a.jpg goes up as .a.jpg, then renames it to destination. It resumes from the temp
	 * file's server size when the last 512 bytes match the local data. Returns true when all bytes
	 * were sent and false when interrupted; HTTP and I/O failures become OrionServerException.
	 */
	private boolean fileUpload(final String serverSubPath,
			final Camera camera, final String destination)
			throws OrionServerException, IllegalStateException,
			XmlPullParserException, InterruptedException {
		final String localFilePath = camera.fullPath;
		Long fileFactSize = -1L;
		try {
			File photoFile = new File(camera.fullPath);
			fileFactSize = photoFile.length();
		} catch (Exception e) {
			Log.w(tag, "get photo file fact length", e);
		}
		if (fileFactSize != camera.size) {
			Log.w(tag, "the size(" + camera.size
					+ ") of media store is different with the size of photo fact size("
					+ fileFactSize + ")!");
		}
		// The on-disk length is preferred over the media store size, which is used only when
		// reading the length failed.
		Long fileSize = fileFactSize == -1L ? camera.size : fileFactSize;
		String serverPath = serverSubPath + "/";
		String tempFileName = "";
		long offset = 0;
		RandomAccessFile localFile = null;
		int statusCode = -1;
		boolean isContinue = false;
		boolean result = false;
		try {
			if (Thread.currentThread().isInterrupted()) {
				return result;
			}
			tempFileName = "."
					+ localFilePath.substring(
							localFilePath.lastIndexOf("/") + 1,
							localFilePath.length());
			// get file size on server
			long uploadedFileSize = orionInstance.getFileSize(serverPath,
					tempFileName);
			Log.d(tag,
					serverPath + "/" + tempFileName + " size is "
							+ uploadedFileSize);
			if (Thread.currentThread().isInterrupted()) {
				return result;
			}
			// A matching tail resumes at the server's size; otherwise offset stays 0 and the whole
			// file is sent again. If the server already holds every byte, the return below still
			// passes through finally. There the temp file is renamed, because statusCode is still
			// -1 and offset equals fileSize.
			if (uploadedFileSize != 0) {
				Log.d(tag, tempFileName
						+ " compare with the last 512 Byte Data.");
				boolean fileExist = orionInstance.compareLast512ByteData(
						serverPath, localFilePath, uploadedFileSize);
				if (fileExist) {
					Log.d(tag, uploadedFileSize + " of " + tempFileName
							+ " has been uploaded!");
					// Data exists
					offset = uploadedFileSize;
					notifyUploadProgress(totalUploadedFileSize + offset,
							uploadFileCount);
				} else {
					Log.d(tag,
							+offset + " of " + tempFileName
									+ " has been uploaded!");
				}
				if (offset == fileSize) {
					Log.d(tag, tempFileName + " has finished to upload!");
					result = true;
					return result;
				}
			}
			if (Thread.currentThread().isInterrupted()) {
				return result;
			}
			localFile = new RandomAccessFile(localFilePath, "r");
			if (Thread.currentThread().isInterrupted()) {
				return result;
			}
			// The buffer is reallocated whenever chunks changed since the last pass, so each read
			// asks for exactly the current chunk size.
			byte[] b = new byte[chunks];
			while (offset < fileSize) {
				int readData = 0;
				if (b.length != chunks) {
					b = new byte[chunks];
				}
				Log.d(tag, "upload chunk size is " + chunks);
				if (Thread.currentThread().isInterrupted()) {
					return result;
				}
				if (localFile == null) {
					try {
						Log.d(tag,
								"open a local file of " + localFilePath);
						localFile = new RandomAccessFile(localFilePath, "r");
					} catch (IOException e) {
						Log.e(tag, "read file error", e);
					} catch (Exception e) {
						Log.e(tag, "read file error", e);
					}
				}
				try {
					if (localFile != null) {
						localFile.seek(offset);
						readData = localFile.read(b, 0, chunks);
						Log.d(tag, String.format(
								"read offset=%d, readData=%d of %s", offset,
								readData, localFilePath));
						// A read of -1 ends the loop before fileSize is reached; the rename below
						// is then skipped because offset differs from fileSize.
						if (readData == -1) {
							break;
						}
					}
				} catch (IOException e) {
					Log.e(tag, "read file error", e);
				} catch (Exception e) {
					Log.e(tag, "read file error", e);
				}
				if (Thread.currentThread().isInterrupted()) {
					return result;
				}
				ByteArrayBody baSource = null;
				// A short read, normally the last chunk, is copied into an exact-length array so
				// the request body carries only the bytes read.
				if (readData < chunks) {
					byte[] byteSource = new byte[readData];
					System.arraycopy(b, 0, byteSource, 0, readData);
					baSource = new ByteArrayBody(byteSource, tempFileName);
				} else {
					baSource = new ByteArrayBody(b, tempFileName);
				}
				String url = orionInstance.getFileUplaodUrl(serverPath,
						localFilePath);
				// The range is written as start-end with end equal to offset + readData; e.g. the
				// first 256,000-byte chunk is sent as 0-256000.
				String httpRange = offset + "-" + (offset + readData);

				if (Thread.currentThread().isInterrupted()) {
					return result;
				}
				long startUploadDataTime = System.currentTimeMillis();
				statusCode = -1;
				HttpResponse resp = null;
				try {
					resp = orionInstance.fileUploadPutInchunks(url,
							httpRange, baSource);
				} catch (SocketTimeoutException se) {
					Log.e(tag, "fileUploadPutInchunks", se);
					if (readData < chunks) {
						chunks = readData;
					}
					chunks = chunks - getChunksChangeSize(chunks);
					chunks = chunks < 1024 ? 1024 : chunks;
					continue;
				}
				if (Thread.currentThread().isInterrupted()) {
					return result;
				}

				if (resp == null) {
					throw new OrionServerException(501, resp);
				}

				StatusLine sLine = resp.getStatusLine();
				statusCode = sLine.getStatusCode();
				Log.d(tag, String.format(
						"statusCode %d; fileSize %s; httpRange %s; readCount %d; tempFileName %s",
						statusCode, fileSize, httpRange, readData,
						tempFileName));

				// Only 200 and 201 accept a chunk. Any other status adds the bytes sent so far to
				// the total and throws with that status, which handleUpload passes on for 400-599
				// except 401.
				if (statusCode != HttpStatus.SC_OK
						&& statusCode != HttpStatus.SC_CREATED) {
					totalUploadedFileSize += offset;
					throw new OrionServerException(statusCode, resp);
				}
				offset += readData;

				// Only full chunks tune the size. A chunk sent within 1 s grows it, e.g. 256,000
				// to 266,240. One taking over 2 s shrinks it, but only while it is above
				// CHUNK_SIZE_WAN.
				if (readData >= chunks) {
					if ((System.currentTimeMillis() - startUploadDataTime) <= 1000) {
						chunks = chunks + getChunksChangeSize(chunks);
					} else if (chunks > CHUNK_SIZE_WAN
							&& (System.currentTimeMillis() - startUploadDataTime) > 2000) {
						chunks = chunks - getChunksChangeSize(chunks);
					}
					chunks = chunks < 1024 ? 1024 : chunks;
				}

				if (Thread.currentThread().isInterrupted()) {
					return result;
				}
				if (offset != fileSize) {
					notifyUploadProgress(totalUploadedFileSize + offset,
							uploadFileCount);
				}
			}
			result = true;
		} catch (OrionServerException e) {
			Log.e(tag, "fileUpload()", e);
			throw e;
		} catch (IOException e) {
			Log.e(tag, "fileUpload()", e);
			throw new OrionServerException(e);
		} catch (Exception e) {
			Log.e(tag, "fileUpload()", e);
			throw new OrionServerException(e);
		} finally {
			try {
				if (localFile != null) {
					localFile.close();
					Log.d(tag, "close the file of " + camera.display_name);
				}
			} catch (IOException e) {
				Log.e(tag, "fileUpload()", e);
				throw new OrionServerException(e);
			}
			// The rename runs only when every byte is on the server and no failing status was
			// seen; -1 covers the resume case where no chunk was sent.
			if ((statusCode == -1 || statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED)
					&& offset == fileSize) {
				// finish the uploading file, to rename the temp file.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				isContinue = true;
				do {
					try {
						Log.d(tag,
								"rename the temp file to destination file name : "
										+ destination);
						orionInstance.renameFile(serverPath, tempFileName,
								destination);
						notifyUploadProgress(totalUploadedFileSize + offset,
								uploadFileCount);
						totalUploadedFileSize += offset;
						isContinue = false;
					} catch (OrionServerException e) {
						// A 403 from the rename marks the name as taken in orionPhotos and asks
						// renameUploadFileName for another. If that returns the same name, the
						// loop gives up and the temp file keeps its name; otherwise the rename is
						// tried again.
						if (e.getErrorCode() == 403) {
							orionPhotos.put(destination, null);
							String newdestination = renameUploadFileName(destination);
							Log.d(tag,
									"rename the temp file to new destination file name : "
											+ destination);
							if (StringUtils.isEquals(newdestination,
									destination)) {
								Log.e(tag,
										"can't rename the temp file. "
												+ orionPhotos);
								break;
							}
							isContinue = true;
						} else {
							Log.e(tag, "renameFile()", e);
							throw e;
						}
					} catch (Exception e) {
						Log.e(tag, "renameFile()", e);
						throw new OrionServerException(e);
					}
				} while (isContinue);
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
			}
			// A final progress report is posted however the method ends.
			notifyUploadProgress(totalUploadedFileSize + offset,
					uploadFileCount);
		}
		return result;
	}

	/**
	 * Step for growing or shrinking chunks: 1024 up to 5120 bytes, 2048 up to 10240, and 10240
	 * above that.
	 */
	private int getChunksChangeSize(int chunks) {
		return chunks <= 5120 ? 1024 : (chunks <= 10240 ? 2048 : 10240);
	}

	/**
	 * Updates the shared bean and posts it; called from the upload thread and from start().
	 */
	private void notifyUploadProgress(Long uploadDataSize, int uploadFileCount) {
		bean.setByteSizeCount(uploadDataSize);
		bean.setFileCount(uploadFileCount);
		onCacheUploadStateChanged(bean);
	}

	public void onCacheUploadStateChanged(UploadProgressBean bean) {
		Message msg = new Message();
		msg.arg1 = UPLOAD_PROGRESS;
		msg.obj = bean;
		uploadHandler.sendMessage(msg);
	}

	/**
	 * Posts an UPLOAD_FAILED message, and the handler shows errMsg in a dialog.
	 */
	public void notifyUploadFilaied(String errMsg) {
		Message msg = new Message();
		msg.arg1 = UPLOAD_FAILED;
		msg.obj = errMsg;
		uploadHandler.sendMessage(msg);
	}

	/**
	 * Builds the progress dialog once per run, with a cancel button that asks for confirmation.
	 * When files are given, it interrupts the passed helper and starts an OpenDeviceHelper for
	 * currentDevice with the account-changed flag. setActivity must be called first. Errors are
	 * logged, and the current dialog, which may be null, is returned.
	 */
	public UploadProgress uploadDialog(final List<Camera> uploadCameras,
			OpenDeviceHelper openDeviceHelper) {
		try {
			if (progressDialog == null) {
				final UploadFileManager manager = this;
				progressDialog = new UploadProgress(activity);
				final UploadProgress progress = progressDialog;

				DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							showConfirmDialog(progress, manager);
						} catch (Exception e) {
							Log.e(tag, "showProgress->cancel", e);
						}
					}
				};
				progressDialog.setTitle("Uploading");
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.setActivity(activity);
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						activity.getString(android.R.string.cancel), cancel);
				progressDialog.setProgressStyle(1);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
			}
			if (uploadCameras != null && uploadCameras.size() > 0) {
				if (openDeviceHelper != null) {
					openDeviceHelper.interruptProgress();
				}
				boolean isAccountChanged = CacheAgentManager.getInstance()
						.isUserAccountChanged(getInstance().currentDevice);
				OpenDeviceHelper open = new OpenDeviceHelper(activity,
						this.currentDevice, isAccountChanged, 1);
				open.startProgressThread("UploadFileManager --> open device : "
						+ this.currentDevice);
			}
		} catch (Exception e) {
			Log.e(tag, "uploadDialog()", e);
		}
		return progressDialog;
	}

	/**
	 * OK stops the upload. Cancel shows the progress dialog again.
	 */
	private static void showConfirmDialog(final UploadProgress progressDialog,
			final UploadFileManager uploader) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (progressDialog != null) {
						uploader.stop();
					}
				} catch (Exception e) {
					Log.e(tag, "showConfirmDialog --> ok", e);
				}
			}
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				progressDialog.show();
			}
		};
		String msg = PrineTorApplication.getInstance().getResources()
				.getString(R.string.upload_backup);
		Dialog dialog = DialogUtils.makeConfirmDialogYes(uploader.activity,
				msg, ok, cancel);
		dialog.show();
	}

	/**
	 * Multipart content body over a byte array. writeTo writes the stored array as given, the
	 * length is the array length and the transfer encoding is binary. fileUpload uses the
	 * two-argument form, which sets application/octet-stream, for each chunk.
	 */
	class ByteArrayBody extends AbstractContentBody {
		private final byte[] data;
		private final String filename;

		public ByteArrayBody(byte[] data, String mimeType, String filename) {
			super(mimeType);
			if (data == null) {
				throw new IllegalArgumentException("byte[] may not be null");
			}
			this.data = data;
			this.filename = filename;
		}

		public ByteArrayBody(byte[] data, String filename) {
			this(data, "application/octet-stream", filename);
		}

		public String getFilename() {
			return filename;
		}

		public void writeTo(OutputStream out) throws IOException {
			out.write(data);
		}

		public String getCharset() {
			return null;
		}

		public String getTransferEncoding() {
			return "binary";
		}

		public long getContentLength() {
			return data.length;
		}
	}
}
