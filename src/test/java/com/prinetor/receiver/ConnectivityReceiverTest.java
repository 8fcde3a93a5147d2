/*
 * Puts Wi-Fi into a known disconnected state and loads NetworkManager's types directly as the
 * baseline. It then marks Wi-Fi connected and only sends the broadcast, so the list can only
 * change through the receiver's reload.
 */
package com.prinetor.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.prinetor.PrineTorApplication;
import com.prinetor.core.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A connectivity broadcast makes ConnectivityReceiver load the network types anew, which the
 * LAN/WAN detection then works from.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

	@Test
	public void connectivityChangeReloadsTheNetworkTypes() throws Exception {
		PrineTorApplication app = PrineTorApplication.getInstance();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The direct load sets the starting list from the disconnected Wi-Fi entry, before any
		// broadcast.
		NetworkManager.loadNetworkTypes();
		assertFalse(NetworkManager.getNetworkTypes().contains(ConnectivityManager.TYPE_WIFI));

		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The reload may finish off the main thread, so the list is polled at most 100 times 50
		// ms, five seconds, before the final assertion.
		for (int i = 0; i < 100 && !NetworkManager.getNetworkTypes().contains(ConnectivityManager.TYPE_WIFI); i++) {
			Thread.sleep(50);
		}
		assertTrue(NetworkManager.getNetworkTypes().contains(ConnectivityManager.TYPE_WIFI));
	}
}
