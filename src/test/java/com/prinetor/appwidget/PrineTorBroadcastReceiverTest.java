package com.prinetor.appwidget;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * J24: a time-zone change broadcast redraws the widget's last-update time in the new zone.
 */
@RunWith(RobolectricTestRunner.class)
public class PrineTorBroadcastReceiverTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void timeZoneChangeRedrawsTheWidget() {
		PrineTorApplication app = PrineTorApplication.getInstance();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(PrineTorAppWidgetProvider.class, R.layout.prinetor_appwidget);
		String before = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_last_updated)).getText().toString();

		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();

		String after = ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_last_updated)).getText().toString();
		assertNotEquals(before, after);
	}
}
