/*
 * Sets up the app's folder tree on external storage and builds the cache paths that the download
 * managers read and write. initalizeDir must run first: it fills the path fields that every path
 * method reads, and it registers the mount and eject receivers. Cache names are MD5 hashes of
 * remote paths, so any remote path maps to a flat file name under a per-device UUID folder.
 * Storage mount and eject broadcasts, and failed blocking checks, are passed on to the registered
 * SDCardExistListener objects.
 */
package com.selrovik.common.core.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class CacheDirManager {
	private static final String tag = "CacheDirManager";

	public static final String  DIR_DATABASE  = "database" ;
	public static final String  DIR_FILES     = "files"    ;
	public static final String  DIR_ICON      = "icons"    ;
	public static final String  DIR_DOWNLOAD  = "download" ;

	/**
	 * Absolute paths filled by initalizeDir; they stay null until it runs, and the path methods
	 * below need mCacheDir or mIconDir to be set.
	 */
	public String mDataDir     = null       ;
	public String mIconDir     = null       ;
	public String mCacheDir    = null       ;
	public String mDownloadDir = null       ;
	
	private Context context = null;

	public CacheDirManager(Context context) {
		this.context = context;
	}

	public void initalizeDir() {

	    	File externalDir = Environment.getExternalStorageDirectory();
	    	// With no external storage directory, the receivers are not registered and the paths
	    	// are not built.
	    	if(externalDir == null){
	    		mIconDir     = null;
	    		mCacheDir    = null;
	    		mDownloadDir = null;
	    		Log.w(tag, "ExternalStorageDirectory is NOT exists!!!");
	    		return;
	    	}
	    	
	        IntentFilter mediaMountedFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
	        // Media broadcasts carry a file: URI for the mount point, and an IntentFilter with no
	        // data scheme only matches intents that carry no data, so the receivers would never
	        // fire without this.
	        mediaMountedFilter.addDataScheme("file");
	        context.registerReceiver(mMountedReceiver, mediaMountedFilter);
	        IntentFilter mediaEjectFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
	        mediaEjectFilter.addDataScheme("file");
	        context.registerReceiver(mEjectReceiver, mediaEjectFilter);

	        File dataDir = new File(externalDir, "Android/data/" + context.getPackageName());
	        // The .nomedia entry is made only when this folder is newly created, not when it
	        // already exists.
	        if(!dataDir.exists())
	        {
	        	dataDir.mkdirs();
	        	makeNomediaDir(dataDir);
            }
	        mDataDir = dataDir.getAbsolutePath();
	        
	        // Each subfolder is created if absent; its path is returned even if mkdirs fails.
	        mIconDir = createDir(dataDir , DIR_ICON);
	        mCacheDir  =  createDir(dataDir , DIR_FILES);
	        mDownloadDir = createDir(dataDir , DIR_DOWNLOAD);
	}

	/**
	 * Returns true only when the state is MEDIA_MOUNTED and the directory exists, so a read-only
	 * mount counts as absent.
	 */
	public boolean checkExternalStorageDirExists(){
		boolean result = false;

		String state = Environment.getExternalStorageState();
		Log.d(tag, "== getExternalStorageState >> " + Environment.getExternalStorageState());
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File externalDir = Environment.getExternalStorageDirectory();
			Log.d(tag, "== getExternalStorageDirectory >> " + externalDir);
			if(externalDir != null && externalDir.exists()){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks on the calling thread and, on failure, calls onNoSDCardNotify on every listener
	 * there; each listener's exception is logged so the rest are still told.
	 */
	public boolean checkSDCardInBlockingMode() {
		boolean result = checkExternalStorageDirExists();
    	if(!result){
			for(SDCardExistListener listener : sdCardExistListenerList){
				try{
					listener.onNoSDCardNotify();
				}catch (Exception ex) {
					Log.e(tag, "checkExternalStorageDirExists -> onNoSDCardMessageDialog", ex);
				}
			}
    	}
		
		return result;
	}

	private String createDir(File dirPath, String dirName){
		File cacheDirFile = new File(dirPath, dirName);
		if(!cacheDirFile.exists()){
			cacheDirFile.mkdirs();
		}
		return cacheDirFile.getAbsolutePath();
	}

	public static final String NO_MEDIA = ".nomedia";
	/**
	 * Creates .nomedia as a directory with mkdirs; returns false when dir is not a directory or
	 * the entry already exists.
	 */
	public static boolean makeNomediaDir(File dir) {
		boolean result = false;

		if (dir.isDirectory()) {
			File noMedia = new File(dir, NO_MEDIA);
			result = noMedia.mkdirs();
		}

		return result;
	}
	
	/**
	 * new File(mCacheDir) throws NullPointerException when initalizeDir has not set mCacheDir.
	 */
	public String createSubCacheDir(String dirPath){
		File cacheDirFile = new File(mCacheDir);
		String subCacheDir = createDir(cacheDirFile , dirPath);
		return subCacheDir;
	}
	public String createDeviceSubCacheDir(Device device){
		File cacheDirFile = new File(mCacheDir);
		String subCacheDir = createDir(cacheDirFile , device.getUUID());
		return subCacheDir;
	}
	/**
	 * Builds files/<device UUID>/<MD5 of fullPath> without creating the device folder;
	 * createDeviceSubCacheDir does that.
	 */
	public String getCacheFilePath(Device device, WdFile wdFile){
		return FileUtils.appendFilePath(mCacheDir, device.getUUID() , getCacheFileName(wdFile));
	}
	public String getCacheImagePath(Device device, PhotoFile photoFile){
		return FileUtils.appendFilePath(mCacheDir, device.getUUID() , getCacheImageName(photoFile));
	}
	public static String getCacheFileName(WdFile wdFile){
		return (wdFile == null ? null : StringUtils.getMD5HashCode(wdFile.fullPath));
	}
	public static String getCacheImageName(PhotoFile photoFile){
		return (photoFile == null ? null : getCacheImageName(photoFile.getVirtualPath(), photoFile.getTranscode()));
	}
	/**
	 * Returns null for a null virtualPath. For "/a/B.JPG", if getExtName yields "JPG": "original"
	 * gives MD5("original_/a/B.JPG")+".jpg"; "tn96s1" gives MD5("tn96s1_/a/B.JPG")+"_square"; any
	 * other transcode gets no suffix.
	 */
	public static String getCacheImageName(String virtualPath, String transcode){
		String result = null;
		if(virtualPath == null){
		}else{
			String ext = "";
			if(StringUtils.isEquals(transcode, "original")){
				ext = "." + FileUtils.getExtName(virtualPath).toLowerCase();
			}else if(StringUtils.isEquals(transcode, "transcode_hd")){
				ext = "_hd." + FileUtils.getExtName(virtualPath).toLowerCase();
				// An HD copy hashes like the original, so the two names differ only by the "_hd."
				// suffix.
				transcode = "original";
			}else if(StringUtils.isEquals(transcode, "tn96s1")){
				ext = "_square";
			}
			result = StringUtils.getMD5HashCode(transcode+"_"+virtualPath) + ext;
		}
		return result;
	}
	/**
	 * Joins the three type fields with " : " and a fixed " : tns128s4" tail before hashing; the
	 * icon manager's task key uses the same three fields without the tail.
	 */
	public static String getCacheFileName(DeviceType deviceType){
		return (deviceType == null ? null : StringUtils.getMD5HashCode(deviceType.technologyType + " : " + deviceType.technologyVersion + " : " + deviceType.typeName + " : tns128s4"));
	}
	public String getIconCacheFilePath(DeviceType deviceType){
		return FileUtils.appendFilePath(mIconDir, getCacheFileName(deviceType));
	}
	public String getImageCacheFilePath(Device device, PhotoFile photoFile){
		return (photoFile == null ? null : getImageCacheFilePath(device, photoFile.getVirtualPath(), photoFile.getTranscode()));
	}
	public String getImageCacheFilePath(Device device, String virtualPath , String transcode){
		return FileUtils.appendFilePath(mCacheDir, device.getUUID(), getCacheImageName(virtualPath, transcode));
	}

	/**
	 * The database file is files/database/<MD5 of orionDeviceId>.db.
	 */
	public String getMioDBFilePath(Device device){
		String fileName =  device.orionDeviceId ;
		return FileUtils.appendFilePath(getDatabaseDir(), StringUtils.getMD5HashCode(fileName) + ".db");
	}

	/**
	 * Creates the database folder on every call if it is absent.
	 */
	public String getDatabaseDir(){
		File cacheDirFile = new File(mCacheDir);
		String subDabataseDir = createDir(cacheDirFile , DIR_DATABASE);
		return subDabataseDir;
	}
	/**
	 * Each broadcast starts a new thread to call the listeners, so they run off the thread that
	 * received it and may block; null entries are skipped.
	 */
	private BroadcastReceiver mMountedReceiver = new BroadcastReceiver() {

        @Override
		public void onReceive(Context context, Intent intent) {
			final Runnable mountedReceiverRunnable = new Runnable() {
				@Override
				public void run() {
					for (SDCardExistListener listener : sdCardExistListenerList) {
						if (listener != null) {
							try {
								listener.onMountedSDCardNotify();
							} catch (Exception ex) {
								Log.e(tag, "mMountedReceiver", ex);
							}
						}
					}
				}
			};
			Thread mountedReceiverThread = new Thread(mountedReceiverRunnable);
			mountedReceiverThread.setName("Mounted Receiver Thread");
			mountedReceiverThread.start();
		}
	};
	/**
	 * An eject is reported through the same onNoSDCardNotify call as a failed blocking check.
	 */
	private BroadcastReceiver mEjectReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			final Runnable ejectReceiverRunnable = new Runnable() {
				@Override
				public void run() {
					for (SDCardExistListener listener : sdCardExistListenerList) {
						if (listener != null) {
							try {
								listener.onNoSDCardNotify();
							} catch (Exception ex) {
								Log.e(tag, "mEjectReceiver", ex);
							}
						}
					}
				}
			};
			Thread ejectReceiverThread = new Thread(ejectReceiverRunnable);
			ejectReceiverThread.setName("Eject Receiver Thread");
			ejectReceiverThread.start();
		}
	};
	/**
	 * A list that allows duplicates; remove drops only the first match.
	 */
	private ArrayList<SDCardExistListener> sdCardExistListenerList = new ArrayList<SDCardExistListener>();
	public void addSDCardExistListener(SDCardExistListener listener){
		sdCardExistListenerList.add(listener);
	}
	public void removeSDCardExistListener(SDCardExistListener listener){
		sdCardExistListenerList.remove(listener);
	}
	/**
	 * The argument is ignored; every listener is removed.
	 */
	public void removeAllSDCardExistListener(SDCardExistListener listener){
		sdCardExistListenerList.clear();
	}
	
	public static interface SDCardExistListener{
		public void onNoSDCardNotify();
		public void onMountedSDCardNotify();
	}
}
