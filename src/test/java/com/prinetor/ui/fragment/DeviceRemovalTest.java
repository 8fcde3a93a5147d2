package com.prinetor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J20: removing a device from the hub's device menu drops it from the list and deletes its device
 * user on the stand-in device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRemovalTest {

	@Test
	public void removedDeviceLeavesTheListAndTheDevice() throws Exception {
		// the device answers on the LAN at the HTTPS port the app uses there
		TestDevice world = new TestDevice(null, 443).start().activate();
		try {
			Device device = world.device;
			String userUrl = "https://" + world.server.getCloudAddress() + "/api/1.0/rest/device_user/" + device.deviceUserId
					+ "?device_user_auth=" + device.deviceUserAuth;
			assertEquals(200, status(userUrl));

			PhotosDisplayActivity hub = Robolectric.buildActivity(PhotosDisplayActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = (ListView) hub.findViewById(R.id.devices_list);
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
			AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
			shadowOf(menu.getListView()).performItemClick(1);
			shadowOf(Looper.getMainLooper()).idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			TestDevice.idleUntil(() -> status(userUrl) == 404 && list.getAdapter().getCount() == 0);
			assertEquals(404, status(userUrl));
			assertEquals(0, list.getAdapter().getCount());
			assertTrue(PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress).isEmpty());
		} finally {
			world.stop();
		}
	}

	private static int status(String url) throws Exception {
		WdHttpResponse response = new DefaultWdHttpClient(30000, 30000).executeGet(url);
		try {
			return response.getStatusCode();
		} finally {
			response.release();
		}
	}
}
