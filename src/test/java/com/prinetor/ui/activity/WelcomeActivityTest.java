/*
 * Starts the launcher activity through a MAIN/LAUNCHER intent resolved against the manifest, then
 * checks where it leads for the saved state. Before each test, external storage is mounted and the
 * cache database emptied, so a launch sees no device unless the test adds one. The tests cover
 * three cases: the bare welcome controls, a device row inserted straight into the cache database,
 * and a device activated through TestDevice whose hub list is then opened.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.core.CacheDBManager;
import com.prinetor.core.CacheAgentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The launcher that the manifest declares starts through the Application class and shows the
 * welcome controls, or the devices list when a device is saved (the hub's, for a device added by
 * its code).
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Before
	public void mountStorage() {
		// This is set before every launch, so the app always sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cache database is a singleton that outlives Robolectric's reset between tests.
		CacheDBManager.getInstance().deleteAllDevice();
	}

	/** Starts the activity that the manifest declares as MAIN / LAUNCHER. */
	public static Activity launch() throws Exception {
		// setPackage limits resolution to this app, so the activity found is the one its own
		// manifest declares, whatever its class is.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// asSubclass throws ClassCastException right here if the resolved class is not an
		// Activity, instead of failing later inside buildActivity.
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, main).setup().get();
	}

	@Test
	public void firstLaunchShowsTheWelcomeControls() throws Exception {
		Activity welcome = launch();
		View controls = welcome.findViewById(R.id.wel_linearlayout);
		TestDevice.idleUntil(() -> controls.getVisibility() == View.VISIBLE);

		assertEquals(View.VISIBLE, controls.getVisibility());
		assertTrue(welcome.findViewById(R.id.welcome_login).isShown());
		assertTrue(welcome.findViewById(R.id.view_Demo).isShown());
		// The version label only has to end with app_version_name, so any text before the version
		// is allowed.
		assertTrue(((TextView) welcome.findViewById(R.id.welcome_version)).getText().toString()
				.endsWith(welcome.getString(R.string.app_version_name)));
	}

	@Test
	public void aSavedDeviceOpensTheDevicesList() throws Exception {
		// One cached device row is enough for the launcher to go to the devices list. The other
		// fields are fixed test values.
		CacheDBManager.getInstance().insertWDTVDevice(3, "Family", "1", "2", "auth", "family", "127.0.0.1",
				"", "phone", "1.0", "1.1", "", "");
		Activity welcome = launch();
		// peek leaves the intent in place, so getNextStartedActivity below can still take it.
		TestDevice.idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);

		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(CacheAgentManager.getInstance().hasMyDevices());
	}

	@Test
	public void aDeviceAddedByItsCodeOpensTheHubsDevicesList() throws Exception {
		TestDevice world = new TestDevice(null, 0).start().activate();
		try {
			// The launched activity is not kept. The next started intent is read through
			// TestDevice instead of through this activity's shadow.
			launch();
			Intent next = TestDevice.nextActivity();
			assertEquals(PhotosDisplayActivity.class.getName(), next.getComponent().getClassName());
			ListView devices = (ListView) Robolectric.buildActivity(PhotosDisplayActivity.class, next).setup().get()
					.findViewById(R.id.devices_list);
			TestDevice.idleUntil(() -> devices.getChildCount() == 1);

			// back on the welcome screen, Connect now goes there too
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class,
					new Intent().putExtra(WelcomeActivity.INTENT_PARAM_KEY_IS_BACKED, true)).setup().get();
			// Tapping welcome_login on this second welcome screen must start PhotosDisplayActivity
			// again, the same target the launch reached.
			welcome.findViewById(R.id.welcome_login).performClick();
			assertEquals(PhotosDisplayActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());
		} finally {
			// world is stopped even when an assertion fails, so its server does not run on into
			// later tests.
			world.stop();
		}
	}
}
