/*
 * Walks from the welcome screen through ChooseDeviceTypeActivity to AddOrionDeviceActivity and its
 * help link. Robolectric's native graphics mode is used, so downloaded icons decode into real
 * bitmaps. External storage is mounted and the device cache cleared first; then a TestDevice is
 * given a disk on that storage before the welcome screen is launched. Each following screen is
 * built from the intent the previous one started, read through TestDevice.nextActivity.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.core.CacheDBManager;
import com.prinetor.model.DeviceTypeCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * From the welcome screen: "Connect now" lists the device types of the cloud service with their
 * downloaded icons; its orion type opens the activation screen, whose Guide me shows that type's
 * help.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseDeviceTypeActivityTest {
	private StandInServer server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void connectNowListsTypesAndTheOrionTypeOpensActivationWithItsHelp() throws Exception {
		// Mounted first, because the disk given to TestDevice below lies on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Clears devices that an earlier test left in the cache database.
		CacheDBManager.getInstance().deleteAllDevice();
		// a disk of 8 GB, so the icon cache keeps what it downloads
		server = new TestDevice(null, 0).disk(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024).wifi().start().server;
		Activity welcome = WelcomeActivityTest.launch();
		View controls = welcome.findViewById(R.id.wel_linearlayout);
		// The welcome controls appear only after loading, so the tap waits for them.
		TestDevice.idleUntil(() -> controls.getVisibility() == View.VISIBLE);
		welcome.findViewById(R.id.welcome_login).performClick();
		Intent next = TestDevice.nextActivity();
		assertEquals(ChooseDeviceTypeActivity.class.getName(), next.getComponent().getClassName());

		ChooseDeviceTypeActivity choose = Robolectric.buildActivity(ChooseDeviceTypeActivity.class, next).setup().get();
		GridView grid = (GridView) choose.findViewById(R.id.device_type_grid);
		// Two types are listed, and the first must be the orion one.
		assertEquals(2, grid.getAdapter().getCount());
		DeviceTypeCache orion = (DeviceTypeCache) grid.getAdapter().getItem(0);
		assertEquals("orion", orion.deviceType.technologyType);
		// the item's icon is downloaded from the older service and shown in place of the spinner
		TestDevice.idleUntil(() -> grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.device_type_icon)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.device_type_icon).getVisibility());
		shadowOf(grid).performItemClick(0);
		next = TestDevice.nextActivity();
		assertEquals(AddOrionDeviceActivity.class.getName(), next.getComponent().getClassName());

		AddOrionDeviceActivity activation = Robolectric.buildActivity(AddOrionDeviceActivity.class, next).setup().get();
		activation.findViewById(R.id.btn_guide_me).performClick();
		next = TestDevice.nextActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		// Compared without the query string, that is, without everything after the first '?'.
		assertEquals(PrineTorApplication.getInstance().getBaseURL() + "help/6.html", next.getStringExtra("url_help").split("\\?")[0]);
	}
}
