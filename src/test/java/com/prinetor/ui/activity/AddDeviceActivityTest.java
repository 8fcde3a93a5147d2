/*
 * Runs AddDeviceActivity under Robolectric against a TestDevice world. The manual-panel test waits
 * for the cloud's one device type and its icon to load, then checks that tapping it hands that
 * type to AddOrionDeviceActivity. The adapter test builds LocalDeviceAdapter rows directly and
 * starts no world. The LAN test taps the one discovered device, fails a login, signs in, and
 * checks that PhotosDisplayActivity opens and the device is saved. Tests that build a world keep
 * it in the field so the @After hook can stop it.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.adapter.LocalDeviceAdapter;
import com.selrovik.common.base.localdevice.LocalDevice;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.widget.ProgressDialog;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SsdpResponder;

/**
 * AddDeviceActivity: its manual panel lists the cloud's device types with their icons; a
 * device found on the LAN is logged into, activated and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
	private TestDevice world;

	@After
	public void stop() {
		// This check is needed because reusedRowOfAnActivatedDeviceShowsTheNextAsNotActivated
		// never assigns world.
		if (world != null) {
			world.stop();
		}
	}

	@Test
	public void manualPanelListsTheCloudsTypesWithIcons() throws Exception {
		// Only wifi is brought up here. The world is neither activated nor put on the LAN, so the
		// grid can only fill from the cloud's type list.
		world = new TestDevice(null, 0).wifi().start();
		AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.deviceTypeManualGridView);
		TestDevice.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		// This second wait is separate because the icon shows up after the row exists. Row 0 is
		// rebuilt on each check until its ImageView holds a drawable.
		TestDevice.idleUntil(() -> ((ImageView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.device_type_icon)).getDrawable() != null);
		assertEquals("Stand-in storage", ((TextView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.device_type_label)).getText().toString());

		shadowOf(grid).performItemClick(0);
		Intent next = TestDevice.nextActivity();
		assertEquals(AddOrionDeviceActivity.class.getName(), next.getComponent().getClassName());
		// The DeviceType travels as a parcelable extra, and its id must match the cloud's id for
		// the single listed type.
		assertEquals("6", ((DeviceType) next.getParcelableExtra(AddOrionDeviceActivity.INTENT_PARAM_DEVICE_TYPE)).orionDeviceTypeId);
	}

	/** A grid row that showed an activated device, shown again for one that is not, loses the activated look. */
	@Test
	public void reusedRowOfAnActivatedDeviceShowsTheNextAsNotActivated() {
		AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		LocalDevice activated = new LocalDevice("home", "Shelf", "uuid:1", "192.168.1.2", 0);
		activated.isActivedDevice = true;
		// A fresh adapter is built here, so the screen's own grids play no part in what is
		// checked.
		LocalDeviceAdapter adapter = new LocalDeviceAdapter(activity, 100);
		adapter.setLocalDevices(List.of(activated, new LocalDevice("home", "Desk", "uuid:2", "192.168.1.3", 0)));
		// Idling the main looper lets any work that setLocalDevices posts to the main thread run
		// before rows are built.
		shadowOf(Looper.getMainLooper()).idle();
		// Row 0 is built for the activated device and then passed back as convertView for position
		// 1. The assertions therefore show whether getView clears the background and the text
		// colour it set for the activated row.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertNull(row.getBackground());
		assertEquals(activity.getColor(R.color.device_text_color),
				((TextView) row.findViewById(R.id.device_type_label)).getCurrentTextColor());
	}

	@Test
	public void deviceOnTheLanIsLoggedIntoActivatedAndOpened() throws Exception {
		// Port 443 and lan() let the activity discover the device, which the wait below expects to
		// be the only one.
		world = new TestDevice(null, 443).wifi().start().lan();
		AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.localDeviceGridView);
		TestDevice.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		shadowOf(grid).performItemClick(0);

		// the admin has a password: the device's users are offered for signing in
		Intent next = TestDevice.nextActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		EditText password = (EditText) login.findViewById(R.id.login_password);
		password.setText("wrong");
		login.findViewById(R.id.login_btn_login).performClick();
		// ProgressDialog is skipped because a progress dialog can be the latest one while the
		// request runs. Only the dialog after it carries the error.
		TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// The expected text is the IncorrectPasswordPlural string formatted with 2.
		assertEquals(login.getString(R.string.IncorrectPasswordPlural, 2), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.message)).getText().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

		// The same LoginActivity is reused for the second try, so a failed attempt must leave the
		// screen able to sign in.
		password.setText("admin123");
		login.findViewById(R.id.login_btn_login).performClick();
		next = TestDevice.nextActivity();
		assertEquals(PhotosDisplayActivity.class.getName(), next.getComponent().getClassName());
		Device saved = PrineTorApplication.deviceManager.getDeviceByOrionDeviceId(world.server.getDeviceId());
		assertNotNull(saved);
		// The saved localUUID is the announced UDN without its first five characters.
		assertEquals(SsdpResponder.UDN.substring(5), saved.localUUID);
		// the type comes from the cloud's list, found by the model number the device announces
		assertEquals("Stand-in storage", saved.deviceType.typeName);
	}
}
