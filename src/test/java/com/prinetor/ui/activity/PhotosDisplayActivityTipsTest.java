/*
 * Both tests initialize the application, build the hub and click its tips menu item. With the
 * default phone configuration the click starts TipsActivity. With the xlarge-land qualifier the
 * tips load into a WebView inside the right_image pane instead, and the test polls until HTML has
 * been loaded there.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The hub's tips item opens the tips page on a phone, and shows it beside the list on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosDisplayActivityTipsTest {

	@Test
	public void tipsOpenInTheirOwnScreenOnAPhone() throws Exception {
		// Robolectric gives each test a new application, so it is initialized before the hub is
		// built.
		PrineTorApplication.getInstance().initialize();
		PhotosDisplayActivity hub = Robolectric.buildActivity(PhotosDisplayActivity.class).setup().get();
		shadowOf(hub).clickMenuItem(R.id.simple_menu_tips);
		assertEquals(TipsActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tipsShowBesideTheListOnATablet() throws Exception {
		PrineTorApplication.getInstance().initialize();
		PhotosDisplayActivity hub = Robolectric.buildActivity(PhotosDisplayActivity.class).setup().get();
		shadowOf(hub).clickMenuItem(R.id.simple_menu_tips);
		ShadowWebView web = null;
		// Polls up to 100 rounds, 50 ms apart (about 5 s). Each round idles the main looper and
		// looks up the WebView, which may not exist yet, and the loop stops once HTML has been
		// loaded into it.
		for (int i = 0; i < 100 && (web == null || web.getLastLoadDataWithBaseURL() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			WebView view = (WebView) hub.findViewById(R.id.right_image).findViewById(R.id.web_view);
			web = view == null ? null : shadowOf(view);
			Thread.sleep(50);
		}
		// The loaded HTML must contain the text of the first tip.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains(hub.getString(R.string.tips_item_1_key)));
	}
}
