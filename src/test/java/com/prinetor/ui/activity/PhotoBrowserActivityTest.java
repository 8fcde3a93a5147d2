/*
 * Each test opens the device into a fresh temporary folder with TestDevice.opened and stops it
 * afterwards. The first test taps the second thumbnail in all photos, checks the photo's name and
 * its 160 by 120 size, starts casting from the menu, then swipes left and draws frames until the
 * browser reaches index 2, checking that the cast URL follows. The second test renames the photo
 * through the rename dialog and checks the file on the device's disk and the catalog entry.
 * ImagesDataFactory.getList over the root folder gives the order the browser steps through, so
 * indexes match between them.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.helper.ImagesDataFactory;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.mobile.common.chromecast.CastManager;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The full-screen browser over the photos of the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Recreated for each test on its own temporary root and stopped in stop().
	 */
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
	public void photoShowsAtItsSizeAndTheNextComesOnASwipe() throws Exception {
		// tapped in all photos once its thumbnails show, the photo comes before a failed thumbnail
		// request would be tried again (20 s)
		shadowOf(device.hub).clickMenuItem(R.id.folder_menu_image);
		// The tap must wait until the grid shows thumbnails from position 0, or item 1 may not be
		// ready yet.
		TestDevice.idleUntil(() -> TestDevice.showsThumbnails((GridView) device.hub.findViewById(R.id.thumbnail_grid), 0));
		// Time is measured from the tap, so the check below covers only the opening of the
		// full-screen photo.
		long tapped = System.currentTimeMillis();
		shadowOf((GridView) device.hub.findViewById(R.id.thumbnail_grid)).performItemClick(1);
		final PhotoBrowserActivity browser = device.showFullScreen();
		assertTrue(System.currentTimeMillis() - tapped < 20000);
		// The browser's name at index 1 must match the photo at index 1 of this catalog list.
		List<PhotoFile> photos = ImagesDataFactory.getList(PrineTorApplication.miocrawlerDBManager.currentDB.findRootFolder(), 3);
		assertEquals(photos.get(1).getName(), browser.getCurrectPhotoName());
		assertEquals(160, browser.currentPhoto().getWidth());
		assertEquals(120, browser.currentPhoto().getHeight());
		// The menu's cast item picks the stand-in cast device, which gets the photo shown, then the one swiped to
		browser.openOptionsMenu();
		shadowOf(browser).clickMenuItem(R.id.menu_chromecast);
		// Idling the main looper lets the cast device be chosen and the photo loaded before the
		// played URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(browser.getEmailUrl(1), castPhoto());

		long t = SystemClock.uptimeMillis();
		// Keeping y at mid-height makes the gesture purely horizontal.
		int y = browser.photoTouchView.getHeight() / 2;
		// A 280-pixel drag to the left over 40 ms, from x 300 through 160 to 20, counts as a swipe
		// to the next photo, index 2.
		browser.photoTouchView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		browser.photoTouchView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, y, 0));
		browser.photoTouchView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, y, 0));
		// the screen's frames drive the slide to the next photo
		Canvas screen = new Canvas(Bitmap.createBitmap(browser.photoTouchView.getWidth(), browser.photoTouchView.getHeight(),
				Bitmap.Config.ARGB_8888));
		TestDevice.idleUntil(() -> {
			browser.photoTouchView.draw(screen);
			// The wait also needs bitmap 2 to be loaded, so the name and cast checks below see the
			// photo that was swiped to.
			return browser.currentIndex == 2 && browser.getBitmap(2) != null;
		});
		assertEquals(photos.get(2).getName(), browser.getCurrectPhotoName());
		assertEquals(browser.getEmailUrl(2), castPhoto());
	}

	/** The URL of the photo the stand-in cast device plays. */
	private static String castPhoto() throws Exception {
		// The player is a private field of CastManager, so it is read by reflection; renaming that
		// field breaks this helper. The content id of its media info is the URL last sent to the
		// cast device.
		Field player = CastManager.class.getDeclaredField("mRemoteMediaPlayer");
		player.setAccessible(true);
		return ((RemoteMediaPlayer) player.get(CastManager.getInstance())).getMediaInfo().getContentId();
	}

	@Test
	public void renamedPhotoCarriesItsNewNameOnTheDevice() throws Exception {
		// Opens the browser at index 1, the same photo whose path is looked up next.
		PhotoBrowserActivity browser = device.openFullScreen(1);
		String path = ImagesDataFactory.getList(PrineTorApplication.miocrawlerDBManager.currentDB.findRootFolder(), 3).get(1).getVirtualPath();
		// The photo's virtual path under device.disk is the file the server serves, so a rename
		// shows up as a move of that file.
		File before = new File(device.disk, path);
		assertTrue(before.exists());

		shadowOf(browser).clickMenuItem(R.id.single_menu_rename);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's text field is found by walking the dialog's view tree for the first
		// EditText.
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		input.setText("renamed.jpg");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		File after = new File(before.getParentFile(), "renamed.jpg");
		// The rename reaches the device asynchronously, so the test waits both for the new file
		// and for the browser to show the new name.
		TestDevice.idleUntil(() -> after.exists() && "renamed.jpg".equals(browser.getCurrectPhotoName()));
		assertFalse(before.exists());
		// The catalog must hold the new name under the photo's original parent folder.
		assertTrue(PrineTorApplication.miocrawlerDBManager.currentDB.isFileExistedInMiocrawlerDB(PhotoFile.toParent(path), "renamed.jpg"));
	}

	/**
	 * Depth-first, pre-order search: the view itself is tested first, then each child subtree in
	 * order. The first match is returned and null when none matches, so callers get null rather
	 * than an exception.
	 */
	static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
