package com.prinetor.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.prinetor.PrineTorApplication;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * For the add-device tests: the stand-in servers on loopback, the app pointed at them on Wi-Fi,
 * and a bounded wait for the app's background work.
 */
final class AddDeviceStandIn {
	private AddDeviceStandIn() {
	}

	/** devicePort: the device's https port, 0 for any; on the LAN the app calls it at 443. */
	static StandInServer start(int devicePort) throws Exception {
		StandInServer server = new StandInServer(resource("standin/photos"), resource("standin/accounts.txt"), 0, devicePort);
		PrineTorApplication app = PrineTorApplication.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("orionServerAddress", server.getCloudAddress())
				.putString("photoServerAddress", server.getCloudAddress()).commit();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		app.initialize();
		return server;
	}

	static File resource(String name) throws Exception {
		return new File(AddDeviceStandIn.class.getClassLoader().getResource(name).toURI());
	}

	/** Runs the main looper until the condition holds, at most 60 seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity the app started, waiting for it. */
	static Intent nextActivity() throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(PrineTorApplication.getInstance()).getNextStartedActivity()) != null);
		return next[0];
	}
}
