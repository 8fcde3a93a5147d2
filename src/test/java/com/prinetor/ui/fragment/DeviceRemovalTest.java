/*
 * Runs one long scenario against a TestDevice started with Wi-Fi and LAN discovery: the device
 * user exists, the device is removed through the hub's long-press menu, and it is added again
 * through the LAN grid and the login screen. Removal is checked on both sides: the device user
 * URL, the hub's list and the device manager.
 */
package com.prinetor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.AddDeviceActivity;
import com.prinetor.ui.activity.LoginActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Removing an opened device from the hub's device menu drops it from the list and deletes its
 * device user on the stand-in device; the device added by its code shows as added on the LAN,
 * and once removed, added again there with a device user, the hub shows its folders.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRemovalTest {

	@Test
	public void removedDeviceLeavesTheListAndTheDeviceAndIsAddedAgainOnTheLan() throws Exception {
		// the device answers on the LAN at the HTTPS port the app uses there
		TestDevice world = new TestDevice(null, 443).wifi().start().lan().activate();
		try {
			Device device = world.device;
			// This is the device user's REST address, authorised with its own deviceUserAuth. It
			// answers 200 while the user exists and 404 once it is deleted.
			String userUrl = "https://" + world.server.getCloudAddress() + "/api/1.0/rest/device_user/" + device.deviceUserId
					+ "?device_user_auth=" + device.deviceUserAuth;
			assertEquals(200, status(userUrl));
			// the LAN list of the add-device screen shows it as added
			ActivityController<AddDeviceActivity> add = Robolectric.buildActivity(AddDeviceActivity.class).setup();
			GridView lan = lanDevices(add.get());
			// The badge is checked through the drawable resource its background was created from,
			// where actived_device marks a device already added.
			assertEquals(R.drawable.actived_device, shadowOf(((ImageView) lan.getAdapter().getView(0, null, lan)
					.findViewById(R.id.deviceBadgeView)).getBackground()).getCreatedFromResId());
			// The add screen goes through pause, stop and destroy, like a real exit, before the
			// hub is opened.
			add.pause().stop().destroy();

			PhotosDisplayActivity hub = world.openDevice();
			// Back from the opened device returns the hub to its device list, where the row can be
			// long-pressed.
			hub.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = (ListView) hub.findViewById(R.id.devices_list);
			// The long-click listener is called directly for row 0. Item 1 of the menu it opens is
			// the remove entry, and the confirm dialog that follows is accepted with its positive
			// button.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(menu.getListView()).performItemClick(1);
			shadowOf(Looper.getMainLooper()).idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// Deletion on the server and the list update happen asynchronously, so both are
			// awaited together before being asserted.
			TestDevice.idleUntil(() -> status(userUrl) == 404 && list.getAdapter().getCount() == 0);
			assertEquals(404, status(userUrl));
			assertEquals(0, list.getAdapter().getCount());
			assertTrue(PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress).isEmpty());

			// A fresh add-device screen again holds the one LAN device in its grid. Clicking that
			// device starts the login screen.
			shadowOf(lanDevices(Robolectric.buildActivity(AddDeviceActivity.class).setup().get())).performItemClick(0);
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, TestDevice.nextActivity()).setup().get();
			((EditText) login.findViewById(R.id.login_password)).setText("admin123");
			login.findViewById(R.id.login_btn_login).performClick();
			PhotosDisplayActivity again = Robolectric.buildActivity(PhotosDisplayActivity.class, TestDevice.nextActivity()).setup().get();
			TestDevice.idleUntil(() -> again.findViewById(R.id.folder_list) != null
					&& ((ListView) again.findViewById(R.id.folder_list)).getChildCount() > 0);
		} finally {
			world.stop();
		}
	}

	/** The add-device screen's list of the devices found on the LAN, once the device is found. */
	private static GridView lanDevices(AddDeviceActivity add) throws Exception {
		GridView grid = (GridView) add.findViewById(R.id.localDeviceGridView);
		TestDevice.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		return grid;
	}

	private static int status(String url) throws Exception {
		// Connect and read timeouts are 30 s each. The response is released in finally, so it is
		// freed even when reading the status throws.
		WdHttpResponse response = new DefaultWdHttpClient(30000, 30000).executeGet(url);
		try {
			return response.getStatusCode();
		} finally {
			response.release();
		}
	}
}
