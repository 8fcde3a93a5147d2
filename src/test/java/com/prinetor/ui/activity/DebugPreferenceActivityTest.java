/*
 * Opens DebugPreferenceActivity, taps preference rows through its list and checks what the
 * Preferences singleton stores and what each row's summary shows. Each tap is followed by idling
 * the main looper, so the dialog it opens, and later the saved value, are in place before the test
 * reads them.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinetor.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cloud server picked in the debug settings becomes the one in use, and the key code
 * typed is stored trimmed and shown masked.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPreferenceActivityTest {

	@Test
	public void serverChoiceAndKeyCodeAreSaved() {
		DebugPreferenceActivity activity = Robolectric.buildActivity(DebugPreferenceActivity.class).setup().get();

		clickRow(activity, "orion_server");
		AlertDialog servers = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second entry of the server list; the stored server type must then read 4.
		shadowOf(servers.getListView()).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, Preferences.getInstance().getOrionServerType());
		// The row's summary must show the URL of the server now in use.
		assertEquals(Preferences.getInstance().getOrionURL(), activity.findPreference("orion_server").getSummary());

		clickRow(activity, "keycode");
		((EditTextPreference) activity.findPreference("keycode")).getEditText().setText(" 1234 ");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The spaces around the typed value are stripped before saving.
		assertEquals("1234", Preferences.getInstance().getDebugKeyCode());
		// The saved four-character code is shown as four asterisks.
		assertEquals("****", activity.findPreference("keycode").getSummary());
	}

	private static void clickRow(DebugPreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity with the Preference object, so a key that has no row
			// clicks nothing.
			if (rows.getItem(i) == activity.findPreference(key)) {
				shadowOf(list).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
