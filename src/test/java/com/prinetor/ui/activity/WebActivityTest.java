/*
 * Each test builds one WebActivity subclass with its intent, waits until its web view has loaded a
 * URL, and compares that URL with a path under the test server's cloud address. A fresh server is
 * created before every test and stopped after it, so each page is checked against its own server.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * The help, forgot-info and special-offer pages, addressed under the server the app is
 * pointed at, pass the status check against the stand-in (self-signed certificate) and load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	private StandInServer server;
	private String base;

	@Before
	public void startStandIn() throws Exception {
		server = new TestDevice(null, 0).server;
		base = "https://" + server.getCloudAddress() + "/";
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/** Starts the page and returns the address its web view loads once the check passed. */
	private static String loaded(Class<? extends WebActivity> page, Intent intent) throws Exception {
		WebActivity activity = Robolectric.buildActivity(page, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web_view));
		// The URL is loaded after asynchronous work, so the looper is idled until the shadow
		// records a URL instead of reading it at once.
		TestDevice.idleUntil(() -> web.getLastLoadedUrl() != null);
		return web.getLastLoadedUrl();
	}

	@Test
	public void helpPageLoads() throws Exception {
		String link = PrineTorApplication.getInstance().getDefaultHelpLink();
		assertEquals(base + "help", loaded(HelpActivity.class, new Intent().putExtra(HelpActivity.INTENT_PARAM_LINK, link)));
	}

	@Test
	public void forgotInfoPageLoads() throws Exception {
		assertEquals(base + "forgot", loaded(ForgotInfoActivity.class, new Intent()));
	}

	@Test
	public void specialOfferPageLoads() throws Exception {
		assertEquals(base + "store", loaded(SpecialOfferActivity.class, new Intent()));
	}
}
