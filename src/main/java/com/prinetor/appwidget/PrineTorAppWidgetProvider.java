/*
 * Redraws every placed instance of the widget from the stored photo count and last-update time,
 * whether the system asks through onUpdate or the application calls updateDataInfo after a catalog
 * refresh.
 */
package com.prinetor.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.WelcomeActivity;

import java.text.DateFormat;
import java.util.Date;

/**
 * Home screen widget: the number of photos on the saved devices and when it was last updated, as
 * kept in Preferences. The time is shown in the phone's time zone, so PrineTorBroadcastReceiver
 * redraws it when the zone changes. A tap opens the app.
 */
public class PrineTorAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Ignores the ids passed in and redraws all instances, since updateDataInfo looks them up
		// itself.
		updateDataInfo();
	}

	public static void updateDataInfo() {
		Context context = PrineTorApplication.getInstance();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, PrineTorAppWidgetProvider.class));
		// No placed widget means nothing is built or sent.
		if (ids == null || ids.length == 0) {
			return;
		}
		Preferences preferences = Preferences.getInstance();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.prinetor_appwidget);
		views.setTextViewText(R.id.widget_photo_count,
				context.getString(R.string.widget_photo_count, preferences.getPhotosTotalCount()));
		views.setTextViewText(R.id.widget_last_updated, context.getString(R.string.widget_last_updated,
				DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(preferences.getLastUpdatedDate()))));
		views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0,
				new Intent(context, WelcomeActivity.class), PendingIntent.FLAG_IMMUTABLE));
		manager.updateAppWidget(ids, views);
	}
}
