/*
 * Two Robolectric tests drive the app widget through ShadowAppWidgetManager. The first opens the
 * hub on the sample folder served in place and checks the photo-count text after the user leaves.
 * The second changes the default time zone and compares the last-update text before and after the
 * broadcast. The default zone is saved when the test is constructed and restored after each test,
 * because setDefault affects the whole JVM.
 */
package com.prinetor.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The widget shows the photos of the saved devices; a time-zone change broadcast redraws its
 * last-update time in the new zone.
 */
@RunWith(RobolectricTestRunner.class)
public class PrineTorBroadcastReceiverTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void leavingTheAppShowsTheDevicesPhotoCountOnTheWidget() throws Exception {
		// null serves the sample folder in place; the finally block stops the servers even when
		// the assertion fails.
		TestDevice world = TestDevice.opened(null);
		try {
			ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(world.app));
			int id = widgets.createWidget(PrineTorAppWidgetProvider.class, R.layout.prinetor_appwidget);
			// Delivers the user-leaving callback to the hub; the widget's text is read right
			// after, without idling the looper.
			ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(world.hub);
			assertEquals("5 photos", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_photo_count)).getText().toString());
		} finally {
			world.stop();
		}
	}

	@Test
	public void timeZoneChangeRedrawsTheWidget() {
		PrineTorApplication app = PrineTorApplication.getInstance();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(PrineTorAppWidgetProvider.class, R.layout.prinetor_appwidget);
		String before = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_last_updated)).getText().toString();

		// Asia/Tokyo is nine hours off UTC with no daylight saving, so a redraw in the new zone
		// shows a different time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();

		String after = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_last_updated)).getText().toString();
		assertNotEquals(before, after);
	}
}
