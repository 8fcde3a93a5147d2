/*
 * Builds an nflcDevice by hand with the values SsdpResponder announces, wraps it in a LocalDevice
 * and passes it to LoginActivity in the Intent. After the admin password is entered and sign-in is
 * clicked, the hub must open and deviceManager must hold the device under the server's id with the
 * cloud's type name. The server also answers LAN HTTP on port 80 and is stopped after the test.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.localdevice.nflcDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SsdpResponder;
import standin.StandInServer;

/**
 * The device sign-in screen of a device found on the LAN, before any device type is stored: the
 * device gets the cloud's type for the model number it announces.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Assigned inside the test and stopped after it, so stop() expects the test to have started
	 * it.
	 */
	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void deviceGetsTheCloudsTypeBeforeTheTypesAreStored() throws Exception {
		server = new TestDevice(null, 443).wifi().start().server;
		server.serveLanHttp(80);
		// the device as discovery describes it
		nflcDevice found = new nflcDevice();
		found._deviceIconURL = "http://127.0.0.1:";
		found._deviceUUID = SsdpResponder.UDN;
		found._deviceName = SsdpResponder.FRIENDLY_NAME;
		found._propModelName = SsdpResponder.MODEL_NAME;
		// The type must be found from this model number alone, because no device types are stored
		// yet.
		found._propModelNumber = "STANDIN";
		LocalDevice device = new LocalDevice(found, null);
		// The LocalDevice is stored as an extra under its own uuid, and that uuid is also stored
		// under "uuid", so the activity can reach the device through that key.
		Intent intent = new Intent().putExtra("uuid", device.getUuid()).putExtra("admin", "admin").putExtra(device.getUuid(), device);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_password)).setText("admin123");
		login.findViewById(R.id.login_btn_login).performClick();
		// A successful sign-in goes straight to PhotosDisplayActivity, and by then the device is
		// stored with its type.
		assertEquals(PhotosDisplayActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());
		assertEquals("Stand-in storage",
				PrineTorApplication.deviceManager.getDeviceByOrionDeviceId(server.getDeviceId()).deviceType.typeName);
	}
}
