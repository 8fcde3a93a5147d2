/*
 * Logs each received broadcast and, only for a time zone change, tells the app widget provider to
 * refresh its data.
 */
package com.prinetor.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinetor.util.Log;

public class PrineTorBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("PrineTorBroadcastReceiver", "intent=" + intent);
    String action = intent.getAction();
    if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
      PrineTorAppWidgetProvider.updateDataInfo();
    }
  }

}
