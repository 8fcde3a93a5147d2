/*
 * Drives email sign-in end to end against a StandInServer started over Wi-Fi by TestDevice. The
 * add-device screen's web grid opens EmailLoginActivity, whose sign-in starts AddDeviceActivity
 * again, and that screen then lists the account's device and saves it on a tap. Each screen's
 * Intent comes from TestDevice.nextActivity and is passed to the next buildActivity, so the
 * screens run in the order a user meets them. Preferences is process-wide state, so the email
 * account linked here is cleared after each test.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.selrovik.common.base.orion.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Signing in with an email account lists its devices on the add-device screen, and tapping one
 * saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginActivityTest {
	/**
	 * Started before each test and stopped after it; the tests use its device id to look up what
	 * the app saved.
	 */
	private StandInServer server;

	@Before
	public void start() throws Exception {
		// Only the server is kept from the TestDevice chain, since the tests reach the device
		// through the app's own screens.
		server = new TestDevice(null, 0).wifi().start().server;
	}

	@After
	public void stop() {
		server.stop();
		// signs the account out: the preferences outlive the test
		Preferences.getInstance().setEmailAccountDevices(null);
	}

	@Test
	public void emailAccountsDeviceIsListedAndAdded() throws Exception {
		// Before sign-in, item 0 of the web grid is the entry that opens EmailLoginActivity, as
		// the check on the next Intent shows.
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		shadowOf((GridView) add.findViewById(R.id.webDeviceGridView)).performItemClick(0);
		Intent next = TestDevice.nextActivity();
		assertEquals(EmailLoginActivity.class.getName(), next.getComponent().getClassName());

		// The Intent that started the login screen is passed in, so the activity gets the extras
		// the add-device screen put in it.
		EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.email_login_email)).setText("owner@example.com");
		((EditText) login.findViewById(R.id.email_login_password)).setText("owner123");
		// On success the click starts AddDeviceActivity again, and the account stored in
		// Preferences shows the sign-in took hold.
		login.findViewById(R.id.email_login_button).performClick();
		next = TestDevice.nextActivity();
		assertEquals(AddDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("owner@example.com", Preferences.getInstance().getEmailAccount());

		add = Robolectric.buildActivity(AddDeviceActivity.class, next).setup().get();
		GridView web = (GridView) add.findViewById(R.id.webDeviceGridView);
		// The account's devices load asynchronously, so the test idles until there is exactly one
		// row and its item is non-null before tapping it.
		TestDevice.idleUntil(() -> web.getAdapter().getCount() == 1 && web.getAdapter().getItem(0) != null);
		// Listing alone saves nothing; only the tap below adds the device to deviceManager.
		assertNull(PrineTorApplication.deviceManager.getDeviceByOrionDeviceId(server.getDeviceId()));
		shadowOf(web).performItemClick(0);
		Device saved = PrineTorApplication.deviceManager.getDeviceByOrionDeviceId(server.getDeviceId());
		// The saved device carries the type name the server reports, and Preferences marks its id
		// as linked to the email account.
		assertEquals("Stand-in storage", saved.deviceType.typeName);
		assertTrue(Preferences.getInstance().isEmailLinkedDevice(server.getDeviceId()));
	}

	@Test
	public void signedInAccountsDeviceGetsTheCloudsTypeBeforeTheTypesAreStored() throws Exception {
		// Setting the credentials directly skips the sign-in screen, so the add-device screen
		// starts already signed in.
		Preferences.getInstance().setEmailAccount("owner@example.com");
		Preferences.getInstance().setEmailPassword("owner123");
		// created only: the add-device screen loads the type list on resume
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).create().get();
		GridView web = (GridView) add.findViewById(R.id.webDeviceGridView);
		// Only onCreate has run, so the stored type list is not loaded yet; the listed device must
		// still carry the cloud's type name.
		TestDevice.idleUntil(() -> web.getAdapter().getCount() == 1);
		assertEquals("Stand-in storage", ((Device) web.getAdapter().getItem(0)).deviceType.typeName);
	}
}
