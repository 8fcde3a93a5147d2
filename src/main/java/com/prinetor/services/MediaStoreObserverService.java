/*
 * Watches the external image and video MediaStore tables and, on each change, asks
 * UploadCameraManager to upload new camera media. onCreate starts one-time application
 * initialization if it is needed. onStartCommand (re)registers the two observers and onDestroy
 * unregisters them, so observation lasts while the service runs. Both observers funnel into
 * handleOnChangeEvent, which fetches the manager singleton each time and skips the upload when it
 * is null.
 */
package com.prinetor.services;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import com.selrovik.common.core.upload.UploadCameraManager;
import com.selrovik.common.utils.Log;
import com.prinetor.PrineTorApplication;

/**
 * The Android media store table content observer. Used to upload new taken photos or media files to server.
 *
 */
public class MediaStoreObserverService extends Service {
	private final static String tag = MediaStoreObserverService.class.getSimpleName();

	/**
	 * Handed to every in-process client by onBind; its getService returns this service instance.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		Log.d(tag, ">> onCreate >>");
		super.onCreate();
		
		checkAndInitApplicationIfNeeded();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag, ">> onBind >> intent: " + intent);
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, ">> onStartCommand >> intent: " + intent + ", flags: " + flags + ", startId: " + startId);

		try
		{
			// Unregistering first lets repeated start commands re-register without stacking
			// duplicate observer registrations, so one media change triggers one upload pass.
			getContentResolver().unregisterContentObserver(cobImage);
			getContentResolver().unregisterContentObserver(cobVideo);
			
			// The intent is null when the system restarts the service after a kill, which
			// START_STICKY at the end requests.
			if (intent != null)
			{
				try {
					// A media-mounted broadcast rebuilds the scanning filter before the observers
					// are re-registered; a failure here is logged and does not stop registration.
					if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
						UploadCameraManager mgr = UploadCameraManager.getInstance();
						if (mgr != null) {
							mgr.reBuildScanningFilterString();
						}
					}
				}
				catch (Exception e) {
					//ignore
					Log.w(tag, e.getMessage(), e);
				}
			}
			
			// Passing true also reports changes to descendant URIs of the external image and video
			// tables.
			getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
					cobImage);
			getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
					cobVideo);
		}
		catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}

        return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.d(tag, ">> onDestroy >> ");
		super.onDestroy();
		
		try
		{
			getContentResolver().unregisterContentObserver(cobImage);
			getContentResolver().unregisterContentObserver(cobVideo);
		}
		catch (Exception e) {
			Log.w(tag, e.getMessage(), e);
		}
	}

	/**
	 * Binder for this {@link MediaStoreObserverService}.
	 */
	public class LocalBinder extends Binder {
		MediaStoreObserverService getService() {
			return MediaStoreObserverService.this;
		}
	}

	/**
	 * Reacts to on changed events from the MediaStore.Images content
	 */
	private ContentObserver cobImage = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d(tag, "cobImage onChange");
			// Forwarding with a null URI routes both callback forms into the single upload path.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d(tag, "cobImage onChange with uri: " + uri);
			handleOnChangeEvent();
		};
	};

	/**
	 * Reacts to on changed events from the MediaStore.Video content
	 */
	private ContentObserver cobVideo = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.d(tag, "cobVideo onChange");
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			Log.d(tag, "cobVideo onChange with uri: " + uri);
			handleOnChangeEvent();
		};
	};
	
	/**
	 * Both observers end here; any failure of the upload manager is logged and swallowed so the
	 * observer keeps receiving changes.
	 */
	private void handleOnChangeEvent()
	{
		try
		{
			UploadCameraManager mgr = UploadCameraManager.getInstance();
			if (mgr != null) {
				mgr.uploadCameraNew();
			}
		}
		catch (Exception e)
		{
			//ignore
			Log.w(tag, e.getMessage(), e);
		}
	}	
	
	/**
	 * Initialization runs on a new thread so onCreate returns at once; when the application is
	 * already initialized no thread is started, and errors are only logged.
	 */
	private void checkAndInitApplicationIfNeeded()
	{
		if (PrineTorApplication.getInstance().isInitialized())
		{
			Log.d(tag, ">> checkAndInitApplicationIfNeeded >> done...");
			return;
		}
		
		Log.d(tag, ">> checkAndInitApplicationIfNeeded >> will initialize prinetor application at first time...");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					PrineTorApplication.getInstance().initialize();
					
					Log.d(tag, ">> checkAndInitApplicationIfNeeded >> initialize done...");
				}
				catch (Exception e)
				{
					Log.e(tag, ">> checkAndInitApplicationIfNeeded >> initialize prinetor application error: ", e);
				}
			}
		}).start();
	}
}
