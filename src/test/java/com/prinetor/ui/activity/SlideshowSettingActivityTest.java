/*
 * Sets the slideshow duration to 2 s in the duration dialog and opens the browser at photo 1.
 * Then, for every value in the animation list, it chooses that value on the settings screen,
 * starts the slideshow from the browser's menu, and draws frames until the photo index changes.
 * The settings activity and the browser stay alive together, and the browser must report each
 * chosen mode. After each mode a tap ends the slideshow, and the browser must be back in touch
 * mode before the next mode is tried.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.base.AbstractPhotoBrowserActivity;
import com.selrovik.common.core.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The slideshow runs in each transition chosen on the settings screen, at the duration set there.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowSettingActivityTest {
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
	public void slideshowRunsInEachModeChosenInTheSettings() throws Exception {
		SlideshowSettingActivity settings = Robolectric.buildActivity(SlideshowSettingActivity.class).setup().get();
		clickRow(settings, "slideshowDuration");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The duration dialog's picker is found with the view-tree search from
		// PhotoBrowserActivityTest.
		NumberPicker seconds = PhotoBrowserActivityTest.find(picker.getWindow().getDecorView(), NumberPicker.class);
		// Clicks decrement until the picker shows 2 or less; the browser then reports a 2 s
		// duration.
		while (seconds.getCurrent() > 2) {
			seconds.findViewById(com.selrovik.common.R.id.decrement).performClick();
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		final PhotoBrowserActivity browser = device.openFullScreen(1);
		assertEquals(2, browser.getSlideshowDuration());
		// The titles array and the values array run in parallel, so index m names the mode at
		// index m of the other; the summary check relies on this.
		String[] titles = settings.getResources().getStringArray(R.array.anim_list_preference);
		String[] modes = settings.getResources().getStringArray(R.array.animvalues_list_preference);
		for (int m = 0; m < modes.length; m++) {
			clickRow(settings, "animationMode");
			AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(list.getListView()).performItemClick(m);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[m], settings.findPreference("animationMode").getSummary());

			// The starting index is kept so the wait ends once the slideshow has moved to another
			// photo.
			final int start = browser.currentIndex;
			shadowOf(browser).clickMenuItem(R.id.single_menu_play);
			// pageCurl is shown in pageCurlView; every other mode runs in photoAutoView.
			final View shown = "pageCurl".equals(modes[m]) ? browser.pageCurlView : browser.photoAutoView;
			// Drawing into a 480 by 800 off-screen canvas produces the frames that advance the
			// animation.
			final Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			TestDevice.idleUntil(() -> {
				shown.draw(screen);
				return shown.getVisibility() == View.VISIBLE && browser.currentIndex != start;
			});
			// The running slideshow must use the mode just chosen in the settings.
			assertEquals(modes[m], browser.photoAutoManager.getAnimationMode());

			// a touch ends the slideshow
			long t = SystemClock.uptimeMillis();
			// A down and an up at the same point, 50 ms apart, make a tap.
			shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			// Ending the slideshow puts the browser back in touch mode: the touch view shows and
			// the slideshow view is gone.
			TestDevice.idleUntil(() -> browser.slideMode == AbstractPhotoBrowserActivity.SLIDE_MODE_TOUCH
					&& browser.photoTouchView.getVisibility() == View.VISIBLE && shown.getVisibility() == View.GONE);
		}
	}

	/** Taps the row of the preference with that key. */
	private static void clickRow(SlideshowSettingActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == activity.findPreference(key)) {
				// Unlike SettingActivityTest.clickRow, this click goes through
				// ListView.performItemClick with the row's view, position and id, so the list's
				// item-click handling runs. The main looper is idled afterwards so the dialog is
				// showing on return.
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
