/*
 * Asks the Android media scanner to index one file as "image/jpg". The constructor only builds the
 * connection and its callback client; scanFile connects, onMediaScannerConnected starts the scan,
 * and onScanCompleted disconnects. shutdown clears mConnection, so each instance drives a single
 * scan.
 */
package com.prinetor.util;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanUtility {

	private static final String tag = "MediaScanUtility";
	
	private Activity activity;
	
	private MediaScannerConnection mConnection;
	
	public MediaScanUtility(final String path, Activity activity) {
		this.activity = activity;
		MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {  
            public void onMediaScannerConnected() {  
            	if (mConnection != null){
            		try {
            			// A null path disconnects right away without scanning.
            			if (path != null) {
            				mConnection.scanFile(path, "image/jpg");   
            			} else {
            				shutdown("");
            			}
            		} catch (Exception ex){
            			Log.e(tag, "MediaScanUtility", ex);
            			shutdown("");
            		}
            	}
            }   
  
            public void onScanCompleted(String path, Uri uri) {  
            	// uri is null when the scan failed
            	shutdown(uri != null ? uri.toString() : "");
            }  
            public void shutdown(String uri) {
            	Log.i(tag, uri.toString() + " is scanned by MediaScanner");
        		if (mConnection != null) {
        			mConnection.disconnect();  
                    mConnection = null;  
        		}
            }
        };  
        mConnection = new MediaScannerConnection(this.activity, client);
	}
	
	/**
	 * Connects the scanner; the scan itself starts in the connected callback.
	 */
	public void scanFile(){
		mConnection.connect();
	}
}
