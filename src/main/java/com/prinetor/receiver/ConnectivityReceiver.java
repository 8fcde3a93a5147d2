/*
 * Handles each connectivity broadcast by starting a new named thread. That thread reloads the
 * network types, passes them to the Orion LAN access detector and then notifies NetworkManager
 * that connectivity changed. The work runs off the receiver's thread, so onReceive returns right
 * after starting it.
 */
package com.prinetor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinetor.core.DetectOrionLanAccess;
import com.prinetor.core.NetworkManager;
import com.prinetor.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver
{
	private static final String tag = "ConnectivityReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.i(tag, "action: " + intent.getAction());

			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The reload must come first so that getNetworkTypes hands the detector
						// current values.
						NetworkManager.loadNetworkTypes();

						DetectOrionLanAccess.getInstance().changeNetworkStatus(
								NetworkManager.getNetworkTypes());

						NetworkManager.getInstance().notifyConnectivityChanged();
					} catch (Exception e)
					{
						Log.e(tag, "onReceive --> Thread", e);
					}
				}
			});

			t.setName(tag
					+ "--> schedule database refresh thread");

			t.start();
		} catch (Exception e)
		{
			Log.e(tag, "onReceive", e);
		}
	}
}
