/*
 * One test sends a media eject broadcast and then a media mount broadcast, and checks the
 * application's card flag and the no-card notification after each. The flag is read right after
 * the main looper idles. The eject notification is polled for a while before the assertion, while
 * its removal on mount is asserted at once.
 */
package com.prinetor.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prinetor.PrineTorApplication;
import com.selrovik.common.core.notify.GlobalNotifyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media broadcasts the manifest routes to BootReceiver set the storage flag and the
 * no-card notification. (Robolectric registers manifest receivers by action only, so the intents
 * carry no file URI here.)
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void ejectAndMountSetTheStorageFlagAndTheNotification() throws Exception {
		PrineTorApplication app = PrineTorApplication.getInstance();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.hasSDCardMounted());
		// the notification is posted from a thread of its own
		for (int i = 0; i < 100 && shadowOf(notifications).getNotification(GlobalNotifyManager.NOTIFY_ID_NO_SDCARD) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(shadowOf(notifications).getNotification(GlobalNotifyManager.NOTIFY_ID_NO_SDCARD));

		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.hasSDCardMounted());
		assertNull(shadowOf(notifications).getNotification(GlobalNotifyManager.NOTIFY_ID_NO_SDCARD));
	}
}
