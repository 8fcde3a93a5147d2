/*
 * Opens the activated device's hub and drives its options menu. It sorts the albums by name,
 * switches to the folder tree and steps into a folder, then switches to all images. Each step
 * waits until the list or grid has the expected number of children before its labels are read.
 */
package com.prinetor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.PhotosDisplayActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The opened device's albums, folders and all photos, switched and sorted from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderListFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestDevice world;

	@Before
	public void start() throws Exception {
		world = new TestDevice(tmp.getRoot(), 443).disk(new File("/"), 1000000).wifi().start().activate();
	}

	@After
	public void stop() {
		world.stop();
	}

	/**
	 * The list is read anew each time, because the view is looked up again after every menu
	 * switch.
	 */
	private static ListView folders(PhotosDisplayActivity hub) {
		return (ListView) hub.findViewById(R.id.folder_list);
	}

	@Test
	public void menuSortsAndSwitchesAlbumsFoldersAndImages() throws Exception {
		PhotosDisplayActivity hub = world.openDevice();
		shadowOf(hub).clickMenuItem(R.id.sort_name);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("2019", "Holiday", "Pets", "Shared Pictures"), TestDevice.labels(folders(hub), R.id.folder_label));

		shadowOf(hub).clickMenuItem(R.id.folder_menu_folder);
		// There are two top-level folders, Media with 1 photo and Public with 4, and their labels
		// come back in that order.
		TestDevice.idleUntil(() -> folders(hub) != null && folders(hub).getChildCount() == 2);
		assertEquals(Arrays.asList("Media", "Public"), TestDevice.labels(folders(hub), R.id.folder_label));
		assertEquals(Arrays.asList("1 Photo", "4 Photos"), TestDevice.labels(folders(hub), R.id.folder_status));
		// Position 1 is Public, whose one subfolder, Shared Pictures, then fills the list.
		shadowOf(folders(hub)).performItemClick(1);
		TestDevice.idleUntil(() -> folders(hub) != null && folders(hub).getChildCount() == 1);
		assertEquals(Arrays.asList("Shared Pictures"), TestDevice.labels(folders(hub), R.id.folder_label));

		shadowOf(hub).clickMenuItem(R.id.folder_menu_image);
		TestDevice.idleUntil(() -> hub.findViewById(R.id.thumbnail_grid) != null);
		// All images counts every photo: 1 in Media plus 4 in Public gives 5.
		assertEquals(5, ((GridView) hub.findViewById(R.id.thumbnail_grid)).getAdapter().getCount());
	}
}
