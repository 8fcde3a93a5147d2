/*
 * Builds the hub with FLAG_ACTIVITY_CLEAR_TOP for a TestDevice activated before each test, then
 * waits until its device list has exactly one row with both the photo count and the icon shown.
 * The row's name and count text are then compared with the device and the Photos string.
 */
package com.prinetor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.prinetor.ui.widget.DevicesItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The hub lists the activated device with its icon and its photo count.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestDevice world;

	@Before
	public void start() throws Exception {
		world = new TestDevice(tmp.getRoot(), 443).wifi().start().activate();
	}

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void deviceIsListedWithIconAndPhotoCount() throws Exception {
		PhotosDisplayActivity hub = Robolectric.buildActivity(PhotosDisplayActivity.class,
				new Intent(world.app, PhotosDisplayActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
		ListView list = (ListView) hub.findViewById(R.id.devices_list);
		// The one-element array lets the lambda hand back the row it found, because a lambda
		// cannot assign a local variable.
		DevicesItemView[] row = new DevicesItemView[1];
		TestDevice.idleUntil(() -> {
			// The row is taken only when the list has exactly one child; otherwise null keeps the
			// wait going.
			row[0] = list.getChildCount() == 1 ? (DevicesItemView) list.getChildAt(0) : null;
			return row[0] != null && row[0].deviceFileCountView.getVisibility() == View.VISIBLE
					&& row[0].iconView.getVisibility() == View.VISIBLE;
		});
		assertEquals(world.device.deviceName, row[0].deviceNameView.getText().toString());
		// The expected text is the count 5, one space, and then the Photos string.
		assertEquals("5 " + hub.getString(R.string.Photos), row[0].deviceFileCountView.getText().toString());
		// the type's icon, fetched from the cloud
		assertNotNull(row[0].iconView.getBackground());
	}
}
