/*
 * Marks the photo shown in the full-screen browser as a favourite, replaces the application's
 * DeviceManager to act as a restart, and opens the favourites grid from the hub's menu. Opening
 * the grid's one item brings the browser back on the same photo, still marked. Unmarking it and
 * returning to the hub empties the grid. The browser is always left through close, which hands the
 * hub the result a real return would deliver.
 */
package com.prinetor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.ui.activity.PhotoBrowserActivity;
import com.prinetor.TestDevice;
import com.selrovik.common.core.device.DeviceManager;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A photo marked in the full-screen browser is in the favourites grid after a restart, and
 * leaves it when unmarked there.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritelFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestDevice device;

	@Before
	public void open() throws Exception {
		device = TestDevice.opened(tmp.getRoot());
	}

	@After
	public void stop() {
		device.stop();
	}

	@Test
	public void favouriteSurvivesARestartAndLeavesTheListWhenUnmarked() throws Exception {
		PhotoBrowserActivity browser = device.openFullScreen(1);
		String name = browser.getCurrectPhotoName();
		browser.findViewById(R.id.button_favorite).performClick();
		assertTrue(browser.findViewById(R.id.button_favorite).isSelected());
		close(browser);

		// the app starts again: its device manager reads the favourites from its database
		PrineTorApplication.deviceManager = new DeviceManager(PrineTorApplication.getInstance(), PrineTorApplication.globalNotifyManager);
		// The hub's favourite menu entry now lists what the newly created manager loaded, since it
		// sits in the static field the app reads.
		shadowOf(device.hub).clickMenuItem(R.id.folder_menu_favorite);
		TestDevice.idleUntil(() -> grid() != null && grid().getCount() == 1);
		assertEquals(name, ((PhotoFile) grid().getItemAtPosition(0)).getName());

		shadowOf(grid()).performItemClick(0);
		browser = device.showFullScreen();
		assertEquals(name, browser.getCurrectPhotoName());
		assertTrue(browser.findViewById(R.id.button_favorite).isSelected());
		browser.findViewById(R.id.button_favorite).performClick();
		close(browser);
		TestDevice.idleUntil(() -> grid().getCount() == 0);
	}

	private GridView grid() {
		// The grid is looked up anew on every call instead of being kept, so a grid created later
		// is still found.
		return (GridView) device.hub.findViewById(R.id.thumbnail_grid);
	}

	/** Back from the browser to the hub, which gets its result. */
	private void close(PhotoBrowserActivity browser) throws Exception {
		Intent started = browser.getIntent();
		browser.onBackPressed();
		// The test passes the hub RESULT_CANCELED itself, with the intent that started the
		// browser, instead of relying on Robolectric to deliver it.
		shadowOf(device.hub).receiveResult(started, Activity.RESULT_CANCELED, null);
		// The condition is always true, so the wait only serves to idle the loopers once.
		TestDevice.idleUntil(() -> true);
	}
}
