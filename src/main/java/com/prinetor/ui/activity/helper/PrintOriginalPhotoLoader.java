/*
 * Downloads one photo through the shared image download manager, then opens the cached file in
 * another app with a view intent. doInBackground makes this loader the manager's status listener,
 * queues the photo and blocks on the loader's monitor. onSuccess, onFailure and onCancelled each
 * wake it with notifyAll. Download progress is published to the dialog. When the activity is a
 * PhotoBrowserActivity, both onPostExecute and onCancelled hand the listener back to it.
 */
package com.prinetor.ui.activity.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.selrovik.common.core.download.DownloadImageTaskManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.core.widget.ProgressDialog;
import com.selrovik.common.utils.AsyncLoader;
import com.selrovik.common.utils.DialogUtils;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.MimeTypeUtils;
import com.prinetor.R;
import com.prinetor.ui.activity.PhotoBrowserActivity;

import java.io.File;
import java.util.List;

public class PrintOriginalPhotoLoader extends AsyncLoader<String, Integer, String>
											implements DownloadImageTaskManager.DownloadImageStatusChangeListener{
	
	private static final String tag="DownloadOriginalPhotoLoader";
	private PhotoFile photo;
	private DownloadImageTaskManager downloadImageTaskManager;
	
	/**
	 * Set by onSuccess from the download manager's callback and read by the waiting background
	 * loop.
	 */
	private boolean isSuccess=false;
	protected static final int HANDLER_KEY_SHOW_MSG = 0;	
	
	public PrintOriginalPhotoLoader(Activity mActivity, PhotoFile photo,
			String mMessage,
			DownloadImageTaskManager downloadImageTaskManager) {
		super(mActivity, mMessage, true);
		this.photo = photo;
		this.downloadImageTaskManager = downloadImageTaskManager;
	}

	@Override
	protected void onCancelled() {
		synchronized(this)
		{
			this.notifyAll();
		}
		resetTaskListener();
		super.onCancelled();
	}
	
	public void setTitle(String title) {
		this.mMessage = title;
	};

	@Override
	public ProgressDialog getProgressDialog() {
		// The dialog is built once; later calls only refresh its title from mMessage, which
		// setTitle may have changed.
		if(mDialog==null)
		{
			mDialog = new ProgressDialog(mActivity, R.style.Theme_Dialog_Alert);
			mDialog.setTitle(mMessage);
			mDialog.setProgressStyle(1);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(false);
			// A maximum of 100 matches the full-progress value onSuccess publishes through
			// FileUtils.toProgress(100, 100).
			mDialog.setMax(100);
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean ret=false;
					// Back cancels the download, and dismissing the dialog by any route also
					// cancels, so the waiting thread is released either way.
					if(keyCode==KeyEvent.KEYCODE_BACK)
					{
						cancel(true);
						dialog.dismiss();
						ret=true;
					}
					return ret;
				}
			});	
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
		}
		else
		{
			mDialog.setTitle(mMessage);
		}
		return mDialog;
	}

	private void resetTaskListener()
	{
		if(mActivity!=null && mActivity instanceof PhotoBrowserActivity)
		{
			downloadImageTaskManager.statusChangeListener=(PhotoBrowserActivity)mActivity;
		}			
	}
	
	@Override
	protected String doInBackground(String... params) {
		if(photo!=null)
		{
			//route download callbacks to this loader until it finishes
			downloadImageTaskManager.statusChangeListener=this;
			
			downloadImageTaskManager.addTask(photo);
		}
		else
		{
			return null;
		}
		// Loops until success, cancellation or thread interruption. Each pass waits for a notify,
		// then pauses 200 ms before checking again.
		while(Thread.currentThread().isInterrupted()==false && isCancelled()==false && isSuccess==false)
		{
			try
			{
				synchronized (this) {
					// Checking again under the lock skips the wait when success or cancellation
					// was already signalled before this thread got here.
					if(isSuccess==false && isCancelled()==false)
					{
						this.wait();
					}
				}
			}catch(InterruptedException ex)
			{
				Log.e(tag,"doInBackground --> sleep 1 second",ex);
				// An interrupt during the wait abandons the download and returns null, so
				// onPostExecute opens nothing.
				return null;
			}
			
			try{
				Thread.sleep(200);
			}catch(InterruptedException ex)
			{
				// Catching this interrupt clears the thread's interrupt flag, so the loop keeps
				// running until success or cancellation.
				ex.printStackTrace();
			}
		}
		return photo.getCachePath();
	}

	/**  
	 * Call the onProgress handler on the UI thread
	 *
	 * @param total  current progress
	 */
	@Override
	public void onProgress(String fullPath, long total, long toal) {
		// Converts the two byte counts with FileUtils.toProgress and passes the result to
		// publishProgress.
		int progress=FileUtils.toProgress(total, toal);
		this.publishProgress(progress);	
	}
	
	@Override
	protected void onPreExecute() {
		this.getProgressDialog().setProgress(0);
	}
	
	@Override
	protected void onPostExecute(String imgCachePath) {
		resetTaskListener();
		if(imgCachePath!=null){
			printImage(mActivity, imgCachePath);
		}
	}
	
    public static void printImage(Activity activity, String imagePath){
    	if(imagePath!=null)
    	{
	    	File imageFile = new File(imagePath);
	    	printImage(activity, imageFile);
    	}
    }
    
	public static void printImage(Activity activity, File localFile){
		Intent theIntent = new Intent(
				Intent.ACTION_VIEW);
		
		try
		{
			// The MIME type comes from the file. If no app handles it, the same intent is retried
			// as text/plain; a second ActivityNotFoundException is not caught here.
			theIntent.setDataAndType(Uri.fromFile(localFile), MimeTypeUtils.getMimeType(localFile));
			activity.startActivity(theIntent);
		}catch(ActivityNotFoundException ex)
		{
			//no handler for the mime type, fall back to text/plain
            Log.d(tag, "ActivityNotFoundException and try with text/plain mine type for file:"+localFile.getName());
			theIntent.setDataAndType(Uri.fromFile(localFile), "text/plain");
			activity.startActivity(theIntent);
		}
	}	
	
	@Override
	public void onSuccess(List<PhotoFile> images) throws Exception {
		int progress=FileUtils.toProgress(100, 100);
		this.publishProgress(progress);	
		isSuccess=true;
		synchronized(this)
		{
			this.notifyAll();
		}
	}

	@Override
	public void onFailure(PhotoFile image, String reason) throws Exception {
		Log.w(tag, "exception --> " + image.getVirtualPath()+" : "+reason);
		
		// The failure reason goes through the handler so the alert is shown on that handler's
		// thread. The task is then cancelled and the waiting thread is woken.
		Message msg = new Message();
		msg.what = HANDLER_KEY_SHOW_MSG;
		msg.obj = reason;
		handler.sendMessage(msg);
		
		//cancel the current task
		this.cancel(true);
		
		synchronized(this)
		{
			this.notifyAll();
		}
	}
	
	/**
	 * Created with the default constructor, so it is tied to the looper of the thread that
	 * constructs the loader.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			try
			{
				switch(msg.what)
				{
				case HANDLER_KEY_SHOW_MSG:
					String message = (String)msg.obj;
					DialogUtils.makeAlertDialogWithSpecifyTitle(mActivity, mActivity.getString(R.string.AppName), message, null).show();
					break;
				}
			}catch(Exception ex)
			{
				Log.e(tag,"handleMessage",ex);
			}
		}
	};	
}
