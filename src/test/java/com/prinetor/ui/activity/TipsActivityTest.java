/*
 * Drives the tips screen end to end. A tap on the folder-list header of an opened device yields a
 * started intent, and TipsActivity is then built from that intent on its own. The test waits for
 * the web view's last loadDataWithBaseURL call and checks both its HTML and its base URL.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The tips page is built from the raw template, every mark filled from the resources, and
 * shown in the web view under the server's base URL.
 */
@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

	@Test
	public void tipsPageIsFilledAndShown() throws Exception {
		// opened by a tap on the header of the device's folder list
		TestDevice world = new TestDevice(null, 443).disk(new File("/"), 1000000).wifi().start().activate();
		View header = world.openDevice().findViewById(R.id.folder_header_button);
		// A down at time 0 and an up 50 ms later at the same point (10, 10) make a plain tap, not
		// a long press or a drag.
		header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		header.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		world.stop();
		Intent tips = TestDevice.nextActivity();
		assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
		TipsActivity activity = Robolectric.buildActivity(TipsActivity.class, tips).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
		TestDevice.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		String page = web.getLastLoadDataWithBaseURL().data;
		// The trailing "<" makes each check match a whole label, since "Tip 1" alone would also be
		// found inside "Tip 10".
		assertTrue(page.contains("Tip 1<") && page.contains("Tip 10<"));
		assertTrue(page.contains(activity.getString(R.string.tips_item_1_key)) && page.contains(activity.getString(R.string.tips_item_11_key)));
		// No "###" left anywhere in the page means no mark of the template stayed unfilled.
		assertTrue(page.contains(activity.getString(R.string.tips_link_3)) && !page.contains("###"));
		// the links are paths under the server the app is pointed at
		assertEquals(PrineTorApplication.getInstance().getBaseURL(), web.getLastLoadDataWithBaseURL().baseUrl);
	}
}
