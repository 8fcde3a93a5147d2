/*
 * Each test opens the device into a temporary folder, clears any kept search, and starts
 * SearchActivity from the Intent the hub's search item starts. The first test types a prefix,
 * takes the first suggestion, sets a date range with the pickers and applies it. The activity's
 * result code is then passed back to the hub, whose grid must hold only the matching photo. The
 * second test sets a start date after the end date and checks the alert and that the screen stays
 * open. setDate and step drive the custom NumberPickers by clicking their buttons.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.selrovik.common.core.widget.DatePickers;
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
 * A keyword taken from the catalog's suggestions and a date range find exactly the photos of
 * the served folder that match, shown in the hub's grid; a start after the end is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestDevice device;

	@Before
	public void open() throws Exception {
		device = TestDevice.opened(tmp.getRoot());
		// a fresh start of the app has no search left from an earlier test
		PrineTorApplication.searchFilterHelper.clearSearchCondtion();
	}

	@After
	public void stop() {
		device.stop();
	}

	@Test
	public void keywordAndDateRangeFindTheMatchingPhotos() throws Exception {
		// All photos is shown first, since the search result is checked in the hub's thumbnail
		// grid.
		shadowOf(device.hub).clickMenuItem(R.id.folder_menu_image);
		Intent started = openSearch();
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		((EditText) search.findViewById(R.id.search_key_input)).setText("holi");
		final ListView suggestions = (ListView) search.findViewById(R.id.query_filter_list);
		// Suggestions load asynchronously; the filter list becomes visible once there are some.
		TestDevice.idleUntil(() -> search.findViewById(R.id.filter_list).getVisibility() == View.VISIBLE);
		assertEquals("Holiday", suggestions.getItemAtPosition(0));
		shadowOf(suggestions).performItemClick(0);
		// Tapping the suggestion copies it into the key input.
		assertEquals("Holiday", search.editText.getText().toString());

		search.findViewById(R.id.box_data_filter).performClick();
		// Month 7 shows as "Jul" in the start text, so the month picker counts from 1.
		setDate(search, R.id.start_text_panel, 2019, 7, 15);
		setDate(search, R.id.end_text_panel, 2019, 7, 31);
		assertEquals("Jul 15, 2019", ((TextView) search.findViewById(R.id.TextView02)).getText().toString());
		// Because the start date is not after the end date, applying the range finishes the
		// activity with a result.
		search.findViewById(R.id.Button07).performClick();
		assertTrue(search.isFinishing());

		// Hands the hub the result for the Intent it started, as if SearchActivity had returned
		// it, with no data Intent.
		shadowOf(device.hub).receiveResult(started, shadowOf(search).getResultCode(), null);
		// Lets pending work run once, so the hub acts on the result before the grid is waited on.
		TestDevice.idleUntil(() -> true);
		// the hub's all-photos grid shows the one photo found; tapped, it opens in full screen
		// before a failed thumbnail request would be tried again (20 s)
		TestDevice.idleUntil(() -> TestDevice.showsThumbnails((GridView) device.hub.findViewById(R.id.thumbnail_grid), 0));
		GridView grid = (GridView) device.hub.findViewById(R.id.thumbnail_grid);
		// Only one photo falls within both the keyword and the range.
		assertEquals(1, grid.getAdapter().getCount());
		long tapped = System.currentTimeMillis();
		shadowOf(grid).performItemClick(0);
		assertEquals("sunset.jpg", device.showFullScreen().getCurrectPhotoName());
		assertTrue(System.currentTimeMillis() - tapped < 20000);
	}

	@Test
	public void startAfterEndShowsTheAlert() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, openSearch()).setup().get();
		search.findViewById(R.id.box_data_filter).performClick();
		setDate(search, R.id.start_text_panel, 2019, 8, 1);
		// A start of 1 Aug 2019 falls after an end of 1 Jul 2019, so applying must be refused.
		setDate(search, R.id.end_text_panel, 2019, 7, 1);
		search.findViewById(R.id.Button07).performClick();

		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(search.getString(R.string.Start_Date_should_not_be_greater_than_End_Date),
				shadowOf(alert).getMessage().toString());
		// A refused range leaves the activity open.
		assertFalse(search.isFinishing());
	}

	private Intent openSearch() {
		// Returns the Intent the hub started, so tests can build SearchActivity from it and return
		// its result to the hub under that same Intent.
		shadowOf(device.hub).clickMenuItem(R.id.folder_menu_search);
		return shadowOf(device.hub).getNextStartedActivity();
	}

	/** Taps the start or end panel, then steps the pickers to the date. */
	private static void setDate(SearchActivity search, int panel, int year, int month, int day) {
		// The panel tapped decides whether the shared date_picker edits the start date or the end
		// date.
		search.findViewById(panel).performClick();
		DatePickers date = (DatePickers) search.findViewById(R.id.date_picker);
		step(date.getmYearPicker(), year);
		step(date.getmMonthPicker(), month);
		step(date.getmDayPicker(), day);
	}

	private static void step(NumberPicker picker, int value) {
		// Clicks increment while the current value is below the target and decrement while it is
		// above; from 2021 to 2019 that is two decrement clicks. The target must be a value the
		// picker can reach.
		while (picker.getCurrent() != value) {
			picker.findViewById(picker.getCurrent() < value ? com.selrovik.common.R.id.increment
					: com.selrovik.common.R.id.decrement).performClick();
		}
	}
}
