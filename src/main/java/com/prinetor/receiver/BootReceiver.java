/*
 * Tracks the SD card state from media broadcasts. On eject it marks the card unmounted and shows
 * the SD card notification; on mount it marks the card mounted and cancels that notification.
 * Every other action is only logged.
 */
package com.prinetor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinetor.PrineTorApplication;
import com.prinetor.util.Log;

public class BootReceiver extends BroadcastReceiver {

	private static final String tag = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(tag, "receive action:" + intent.getAction());

		// A null action would throw here, because equals is called on the action string.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
			PrineTorApplication.getInstance().setSDCardMounted(false);
			// show sdcard unmounted info
			PrineTorApplication.getInstance().sdCardNotification();
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			PrineTorApplication.getInstance().setSDCardMounted(true);
			PrineTorApplication.getInstance().cancelSdCardNotification();
		}
	}
}
