/*
 * Asks the Android media scanner to index one file. The constructor wires an anonymous client into
 * a new MediaScannerConnection, and scanFile opens the connection. Once connected, the client
 * scans the path as a JPEG. A completed scan, a null path or a scan error all lead to shutdown,
 * which disconnects and clears the shared connection field.
 */
package com.selrovik.common.utils;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanUtility {
    private static final String tag = "MediaScanUtility";

    private MediaScannerConnection mConnection;
    private Activity activity;

    public MediaScanUtility(final String path, Activity activity) {
        this.activity = activity;
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {

                // This is null once shutdown has run, so a late connect callback does nothing.
                if (mConnection != null) {
                    try {
                        if (path != null)
                            mConnection.scanFile(path, "image/jpg");
                        else
                            shutdown("");
                    } catch (Exception e) {
                        Log.e(tag, "MediaScanUtility", e);
                        shutdown("");
                    }
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // uri is null when the scan failed
                shutdown(uri != null ? uri.toString() : "");
            }

            // Clears mConnection after disconnecting, so a second shutdown call skips the
            // disconnect and only logs.
            public void shutdown(String msg) {
                Log.i(tag, msg.toString() + " is scanned by MediaScanner");

                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
            }
        };
        mConnection = new MediaScannerConnection(this.activity, client);
    }

    public void scanFile() {
        mConnection.connect();
    }
}
