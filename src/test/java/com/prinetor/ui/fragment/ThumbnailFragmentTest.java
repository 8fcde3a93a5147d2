/*
 * Native graphics give decoded thumbnails real sizes and let the grid be drawn to a bitmap. The
 * test opens the Holiday album and checks the thumbnail width, the cache files and the cache size,
 * then saves a picture of the grid. It then deletes the album's photos from the device, opens the
 * album again from the cache, and finally shows all photos. Both helpers wait for showsThumbnails
 * on the grid before returning it.
 */
package com.prinetor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The albums' pictures, an album's thumbnail grid and all photos, their thumbnails
 * fetched from the device and kept in the cache.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailFragmentTest {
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

	/** Taps the album of that name and waits until its grid shows a thumbnail in every cell. */
	private static GridView openAlbum(PhotosDisplayActivity hub, String name) throws Exception {
		ListView albums = (ListView) hub.findViewById(R.id.folder_list);
		// The album is found by its label's position, so the click follows the list's current
		// order.
		shadowOf(albums).performItemClick(TestDevice.labels(albums, R.id.folder_label).indexOf(name));
		return thumbnails(hub);
	}

	/** Waits until the grid shows a thumbnail in every cell. */
	private static GridView thumbnails(PhotosDisplayActivity hub) throws Exception {
		TestDevice.idleUntil(() -> TestDevice.showsThumbnails((GridView) hub.findViewById(R.id.thumbnail_grid), 0));
		return (GridView) hub.findViewById(R.id.thumbnail_grid);
	}

	@Test
	public void albumGridShowsThumbnailsFetchedAndCached() throws Exception {
		PhotosDisplayActivity hub = world.openDevice();
		// Each album's row shows a thumbnail of its photos
		TestDevice.idleUntil(() -> TestDevice.showsThumbnails((ListView) hub.findViewById(R.id.folder_list), R.id.foder_list_item_icon));
		GridView grid = openAlbum(hub, "Holiday");
		// There are two cells, one for each photo in Holiday.
		assertEquals(2, grid.getChildCount());
		// the photos are 160 x 120: the device scaled them to the 96 px thumbnail asked for
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap();
		// Only the width is checked. A 160 x 120 photo scaled to 96 wide would be 96 x 72 if its
		// aspect ratio is kept.
		assertEquals(96, thumbnail.getWidth());
		for (int i = 0; i < 2; i++) {
			PhotoFile photo = (PhotoFile) grid.getAdapter().getItem(i);
			assertTrue(new File(PrineTorApplication.cacheDirManager.getCacheImagePath(PrineTorApplication.currentDevice, photo)).exists());
		}
		// A positive total shows that the cache size bookkeeping counted the files just written.
		assertTrue(PrineTorApplication.cacheSizeManager.sumCacheSize.get() > 0);

		// the grid itself, laid out: Robolectric leaves the views of the screens slid away drawn beneath it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Bitmap shot = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
		grid.draw(new Canvas(shot));
		// The picture is written to target, relative to the working directory, and nothing asserts
		// on it.
		try (FileOutputStream out = new FileOutputStream("target/thumbnails.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// with the photos gone from the device, the album opens again from the cache
		for (File f : new File(world.disk, "Public/Shared Pictures/Holiday").listFiles()) {
			f.delete();
		}
		// Back returns to the album list, which is awaited before the album is tapped again.
		hub.onBackPressed();
		TestDevice.idleUntil(() -> hub.findViewById(R.id.folder_list) != null);
		assertEquals(2, openAlbum(hub, "Holiday").getChildCount());

		// All photos, those of the album from the same cache
		shadowOf(hub).clickMenuItem(R.id.folder_menu_image);
		shadowOf(Looper.getMainLooper()).idle();
		// All five photos show, and the two from Holiday can only come from the cache.
		assertEquals(5, thumbnails(hub).getChildCount());
	}
}
