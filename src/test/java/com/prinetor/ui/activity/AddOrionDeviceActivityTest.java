/*
 * Exercises AddOrionDeviceActivity against a StandInServer that is started before every test and
 * stopped after it. Only the server is kept from the TestDevice, so only the server is stopped.
 * The helper activate picks the first device type the server lists, builds the activity with it,
 * types a code as real key events and presses Activate. Each test then follows the result: either
 * the hub intent and the stored device, or the error dialog and the help link.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.widget.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The activation code typed key by key in the three fields is resolved by the cloud; the device is saved
 * and registered and the hub opens on it. A wrong code shows the cloud's error; Guide me opens the
 * chosen type's help.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOrionDeviceActivityTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = new TestDevice(null, 0).wifi().start().server;
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Needs a code of at least twelve characters; with a shorter one, substring throws before
	 * Activate is pressed.
	 */
	private AddOrionDeviceActivity activate(String code) throws Exception {
		// Asks the server for its type list through the app's device manager and takes the first
		// entry, which is the type the activity is then built with.
		DeviceType type = PrineTorApplication.deviceManager.getDeviceTypesFromServer(PrineTorApplication.serverAddress, null).get(0);
		AddOrionDeviceActivity activity = Robolectric.buildActivity(AddOrionDeviceActivity.class,
				new Intent().putExtra(AddOrionDeviceActivity.INTENT_PARAM_DEVICE_TYPE, type)).setup().get();
		// typed one key at a time, as a keyboard does: each field takes four and hands on the rest
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
			activity.dispatchKeyEvent(key);
		}
		int[] fields = { R.id.dac_1, R.id.dac_2, R.id.dac_3 };
		// Field i must hold characters 4i to 4i+3 of the code; for i = 1 that is characters 4 to
		// 7, the substring from 4 up to 8.
		for (int i = 0; i < 3; i++) {
			assertEquals(code.substring(i * 4, i * 4 + 4), ((EditText) activity.findViewById(fields[i])).getText().toString());
		}
		assertTrue(activity.findViewById(R.id.btn_activate).isEnabled());
		// performClick returns true only when a click listener ran, so this also proves that the
		// button is wired.
		assertTrue(activity.findViewById(R.id.btn_activate).performClick());
		return activity;
	}

	@Test
	public void codeAddsTheDeviceAndOpensTheHubOnIt() throws Exception {
		activate(server.getActivationCode());
		Intent hub = TestDevice.nextActivity();
		assertEquals(PhotosDisplayActivity.class.getName(), hub.getComponent().getClassName());
		Device device = hub.getParcelableExtra("device");
		assertEquals(server.getDeviceId(), device.orionDeviceId);
		Device saved = PrineTorApplication.deviceManager.getDeviceByOrionDeviceId(server.getDeviceId());
		assertNotNull(saved);
		// The registed flag is set after the hub has already opened, so it is polled rather than
		// asserted at once.
		TestDevice.idleUntil(() -> PrineTorApplication.deviceManager.getAllDevices(null).get(0).registed);
	}

	@Test
	public void wrongCodeShowsTheCloudsErrorAndGuideMeTheTypesHelp() throws Exception {
		AddOrionDeviceActivity activity = activate("000000000000");
		// Waits past the ProgressDialog shown during the lookup until the latest dialog is the one
		// carrying the cloud's answer.
		TestDevice.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		// The shown message is also passed as the assertion text, so a mismatch prints what the
		// dialog said.
		assertTrue(message.getText().toString(), message.getText().toString().contains("(404 UNKNOWN_CODE"));
		// A refused code must leave no device stored.
		assertEquals(0, PrineTorApplication.deviceManager.getAllDevices(null).size());

		activity.findViewById(R.id.btn_guide_me).performClick();
		// The help URL is cut at its first '?', so only the address and the page are compared.
		assertEquals("https://" + PrineTorApplication.serverAddress + "/help/6.html",
				TestDevice.nextActivity().getStringExtra("url_help").split("\\?")[0]);
	}
}
