/*
 * Runs under Robolectric with the stubbed router and Play services classes, which post their
 * callbacks to the main looper, so the test idles that looper wherever it needs one to have run.
 */
package com.selrovik.mobile.common.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.cast.RemoteMediaPlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The cast manager the application starts finds the stand-in cast device, the picker lists
 * it, picking it connects, and a photo sent then reaches the device's media player by its URL.
 */
@RunWith(RobolectricTestRunner.class)
public class CastDeviceDialogTest {

	@Test
	public void pickedCastDeviceGetsThePhotoUrl() throws Exception {
		// Runs the stub router's posted onRouteAdded for the callback added at application start,
		// which the adapter's one entry below relies on.
		shadowOf(Looper.getMainLooper()).idle();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CastDeviceDialog dialog = new CastDeviceDialog(activity);
		assertEquals(1, dialog.mCastAdapter.getCount());
		TextView name = (TextView) dialog.mCastAdapter.getView(0, null, null).findViewById(R.id.chromecast_choose_list_item);
		assertEquals("Cast device (this machine)", name.getText().toString());

		dialog.show();
		// Lets the stub client's posted onConnected run, so that a connection begun by showing the
		// dialog has finished before isReady is asked.
		shadowOf(Looper.getMainLooper()).idle();
		CastManager manager = CastManager.getInstance();
		assertTrue(manager.isReady());

		String url = "https://127.0.0.1:8443/api/1.0/rest/file_contents/Public/beach.jpg";
		manager.sendImage("beach.jpg", url);
		// The player field is private, so it is read by reflection; the stub player keeps the
		// MediaInfo it was last loaded with.
		Field player = CastManager.class.getDeclaredField("mRemoteMediaPlayer");
		player.setAccessible(true);
		assertEquals(url, ((RemoteMediaPlayer) player.get(manager)).getMediaInfo().getContentId());
	}
}
