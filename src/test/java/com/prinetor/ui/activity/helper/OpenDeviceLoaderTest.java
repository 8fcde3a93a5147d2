/*
 * Opens the activated device through the hub, checks the downloaded catalog file and the album
 * rows built from it, then forces a catalog refresh and waits for the new photo to be counted. A
 * TestDevice with a temporary folder, a disk and Wi-Fi is started before each test and stopped
 * after it. The refresh is driven through MiocrawlerDBManager's fields instead of waiting out its
 * real interval.
 */
package com.prinetor.ui.activity.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDBManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tapping the listed device logs in, downloads its catalog and shows its folders; the catalog
 * refresh brings a photo added on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDeviceLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestDevice world;

	@Before
	public void start() throws Exception {
		// a phone with 2 GB free for its cache (the cache is cut down to its share of the free
		// space, which Robolectric reports as none)
		world = new TestDevice(tmp.getRoot(), 443).disk(new File("/"), 1000000).wifi().start().activate();
	}

	@After
	public void stop() {
		world.stop();
	}

	@Test
	public void tappedDeviceDownloadsItsCatalogAndShowsItsFolders() throws Exception {
		PhotosDisplayActivity hub = world.openDevice();
		File miodb = new File(PrineTorApplication.cacheDirManager.getMioDBFilePath(PrineTorApplication.currentDevice));
		// A non-empty file at the device's mio database path shows the catalog was downloaded
		// before the folders are read.
		assertTrue(miodb.length() > 0);
		ListView folders = (ListView) hub.findViewById(R.id.folder_list);
		// the albums: the folders holding photos
		List<String> albums = TestDevice.labels(folders, R.id.folder_label);
		// The row is looked up by label before the list is sorted, so the status comes from the
		// row that really shows Holiday.
		assertEquals("2 Photos", TestDevice.labels(folders, R.id.folder_status).get(albums.indexOf("Holiday")));
		Collections.sort(albums);
		assertEquals(Arrays.asList("2019", "Holiday", "Pets", "Shared Pictures"), albums);
		assertEquals(world.device.deviceName, ((TextView) hub.findViewById(R.id.title)).getText().toString());

		// a photo added on the device, then the refresh's three minutes are up
		File holiday = new File(world.disk, "Public/Shared Pictures/Holiday");
		File pier = new File(holiday, "pier.jpg");
		Files.copy(new File(holiday, "beach.jpg").toPath(), pier.toPath());
		// The copy is dated 2000 ms in the future, so its modification time differs from that of
		// the beach.jpg it was copied from.
		pier.setLastModified(System.currentTimeMillis() + 2000);
		MiocrawlerDBManager refresh = PrineTorApplication.miocrawlerDBManager;
		// Zeroing the last sync time makes the refresh interval look elapsed. notifyAll on
		// scheduleUpdateDbStop then wakes any thread waiting on that monitor, and it must hold the
		// monitor, as wait/notify requires.
		refresh.lastSyncDeviceDbTime = 0;
		synchronized (refresh.scheduleUpdateDbStop) {
			refresh.scheduleUpdateDbStop.notifyAll();
		}
		TestDevice.idleUntil(() -> "3 Photos".equals(TestDevice.labels(folders, R.id.folder_status)
				.get(TestDevice.labels(folders, R.id.folder_label).indexOf("Holiday"))));
	}
}
