/*
 * Both tests open the device into a temporary folder, build SettingActivity, click a preference
 * row through SettingActivityTest.clickRow, and press the positive button of the confirmation
 * dialog. Each then checks that the hub starts again and that the state behind the action is gone.
 * For clear cache that is the cached file, the size total and the device held by the
 * WanLanDetector. For email sign-out it is the catalog, the stored devices and the linked ids. The
 * device is stopped in finally.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.TestDevice;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.device.WanLanDetector;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * On an opened stand-in device: the settings screen's clear cache and email-account sign-out,
 * each confirmed in its dialog, then back to the hub.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityClearTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Clear cache: the downloads stop, the cache is purged, the devices closed, the hub shown. */
	@Test
	public void clearCachePurgesTheCacheAndClosesTheDevices() throws Exception {
		TestDevice standIn = TestDevice.opened(tmp.getRoot());
		try {
			// The detector is taken before the click, so the same object can be checked afterwards
			// for a null device.
			WanLanDetector opened = PrineTorApplication.deviceManager.getDeviceWanLanState(PrineTorApplication.currentDevice);
			// One 1024-byte file is recorded, so the clear has something to delete and the size
			// total starts above zero.
			File cached = SettingActivityTest.addCache(PrineTorApplication.cacheSizeManager, "photo.jpg", 1024, System.currentTimeMillis());
			SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
			SettingActivityTest.clickRow(activity, "clearCacheOnNextLaunch");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			assertEquals(PhotosDisplayActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());
			assertFalse(cached.exists());
			// The cache manager's running total must drop to 0 along with the files.
			assertEquals(0, PrineTorApplication.cacheSizeManager.sumCacheSize.get());
			assertNull(opened.device);
		} finally {
			standIn.stop();
		}
	}

	/** Email sign-out: the account's devices and their catalogs are dropped. */
	@Test
	public void emailSignOutDropsTheAccountsDevicesAndCatalogs() throws Exception {
		TestDevice standIn = TestDevice.opened(tmp.getRoot());
		try {
			Device device = PrineTorApplication.currentDevice;
			// The open device's id is recorded as linked to the email account, so sign-out treats
			// it as one of the account's devices.
			Preferences.getInstance().setEmailAccountDevices(device.orionDeviceId);
			SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
			SettingActivityTest.clickRow(activity, "clearEmailAccountLink");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			assertEquals(PhotosDisplayActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());
			// The device's catalog database must no longer be valid once sign-out has run.
			assertFalse(PrineTorApplication.miocrawlerDBManager.isValidDatabase(device));
			// No stored device may remain for the app's server address.
			assertTrue(PrineTorApplication.deviceManager.getAllDevices(PrineTorApplication.serverAddress).isEmpty());
			assertNull(Preferences.getInstance().getEmailAccountDevices());
		} finally {
			standIn.stop();
		}
	}
}
