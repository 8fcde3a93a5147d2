package com.prinetor.ui.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.PhotosDisplayActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * J9: tapping the listed device logs in, downloads its catalog and shows its folders.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDeviceLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestDevice world;

	@Before
	public void start() throws Exception {
		world = world(tmp.getRoot());
	}

	@After
	public void stop() {
		world.server.stop();
	}

	/**
	 * The stand-in device, on a phone with 2 GB free for its cache (the cache is cut down to its
	 * share of the free space, which Robolectric reports as none).
	 */
	public static TestDevice world(File tmp) throws Exception {
		ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
		return new TestDevice(tmp);
	}

	/**
	 * Opens the hub as the code does, taps the device and waits for the folder list; returns the hub.
	 */
	public static PhotosDisplayActivity openDevice(TestDevice world) throws Exception {
		PhotosDisplayActivity hub = Robolectric.buildActivity(PhotosDisplayActivity.class,
				new Intent(world.app, PhotosDisplayActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
		ListView devices = (ListView) hub.findViewById(R.id.devices_list);
		TestDevice.idleUntil(() -> devices.getChildCount() == 1);
		shadowOf(devices).performItemClick(0);
		TestDevice.idleUntil(() -> hub.findViewById(R.id.folder_list) != null
				&& ((ListView) hub.findViewById(R.id.folder_list)).getChildCount() > 0);
		return hub;
	}

	/** The labels of the rows a list shows. */
	public static List<String> labels(ViewGroup list, int id) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			labels.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return labels;
	}

	@Test
	public void tappedDeviceDownloadsItsCatalogAndShowsItsFolders() throws Exception {
		PhotosDisplayActivity hub = openDevice(world);
		File miodb = new File(PrineTorApplication.cacheDirManager.getMioDBFilePath(PrineTorApplication.currentDevice));
		assertTrue(miodb.length() > 0);
		ListView folders = (ListView) hub.findViewById(R.id.folder_list);
		// the albums: the folders holding photos
		List<String> albums = labels(folders, R.id.folder_label);
		assertEquals("2 Photos", labels(folders, R.id.folder_status).get(albums.indexOf("Holiday")));
		Collections.sort(albums);
		assertEquals(Arrays.asList("2019", "Holiday", "Pets", "Shared Pictures"), albums);
		assertEquals(world.device.deviceName, ((TextView) hub.findViewById(R.id.title)).getText().toString());
	}
}
