/*
 * Runs HealthCheckActivity against a StandInServer. The test activates a device through
 * ActivateAgent, refreshes its info through RedirectAgent, points it at this machine and passes it
 * in the Intent. After the done control appears, Share is clicked, and the text of the Intent
 * wrapped in the chooser is split into one entry per check. The rows on screen and the report
 * entries are then compared in count and content. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.server.ActivateAgent;
import com.selrovik.common.base.orion.server.RedirectAgent;
import com.selrovik.common.utils.http.DefaultWdHttpClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The health check of a device served by the stand-in runs its checks one after the other
 * on this machine, and Share sends the report of every request made with its result.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckActivityTest {

	@Test
	public void healthCheckRunsEachCheckAndSharesTheReport() throws Exception {
		// the cloud at the app's default address, no address set
		StandInServer server = new StandInServer(TestDevice.resource("standin/photos"), TestDevice.resource("standin/accounts.txt"), 8443, 0);
		try {
			// networkDetectionHost is pointed at the server's /help path so the first check
			// requests it; commit() writes the value synchronously, before the activity reads it.
			PrineTorApplication.getInstance().getDefaultSharedPreferences().edit()
					.putString("networkDetectionHost", "https://" + server.getCloudAddress() + "/help").commit();
			DefaultWdHttpClient client = new DefaultWdHttpClient(30000, 30000);
			// Activation uses the server's own activation code and returns a Device with ids the
			// server knows; the refresh then fills in the rest of its info.
			Device device = ActivateAgent.activate(client, server.getCloudAddress(), server.getActivationCode(), null);
			RedirectAgent.refreshDeviceInfo(client, device);
			// The domain address is replaced so every check reaches the server running on this
			// machine.
			device.domainAddress = "127.0.0.1";

			HealthCheckActivity activity = Robolectric.buildActivity(HealthCheckActivity.class,
					new Intent().putExtra(HealthCheckActivity.tag, device)).setup().get();
			View done = activity.findViewById(R.id.done_control);
			// The checks run one after another, and the done control shows only after the last one
			// finishes.
			TestDevice.idleUntil(() -> done.getVisibility() == View.VISIBLE);
			assertEquals(View.VISIBLE, done.getVisibility());

			activity.findViewById(R.id.share_btn).performClick();
			// Share starts a chooser; the report is the EXTRA_TEXT of the Intent the chooser
			// carries in EXTRA_INTENT.
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			String report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			// one report entry for each of the eight checks, the first ones passed against the stand-in
			ViewGroup rows = (ViewGroup) activity.findViewById(R.id.health_points);
			// Splitting on runs of 33 dashes yields the text before the first separator plus one
			// entry per check, so 8 rows give 9 pieces, as the length check below expects.
			String[] entries = report.split("-{33}");
			assertEquals(8, rows.getChildCount());
			assertEquals(Arrays.asList("User Account:", activity.getString(R.string.health_check_passed)),
					Arrays.asList(TestDevice.labels(rows, R.id.item_name).get(1), TestDevice.labels(rows, R.id.item_status).get(1)));
			assertEquals(rows.getChildCount(), entries.length - 1);
			// Entry 1 holds the first check's request to the /help address and entry 2 the request
			// for the device user; both must show HTTP 200.
			assertTrue(entries[1].contains(server.getCloudAddress() + "/help") && entries[1].contains("HTTP 200"));
			assertTrue(entries[2].contains("/device_user/" + device.deviceUserId) && entries[2].contains("HTTP 200"));
		} finally {
			server.stop();
		}
	}
}
