/*
 * Walks the older screens under Robolectric, against a TestDevice world whose disk sits on the
 * emulated external storage. Set-up clears the Preferences singleton and mounts the storage before
 * any screen is built. Each test then starts from WelcomeActivity, through viewDemo or
 * AddDeviceHelper, and builds each following screen from the Intent the previous one started.
 * menuOf creates a screen's options menu outside any window, so item visibility and
 * onOptionsItemSelected can be checked directly.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.MenuBuilder;
import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.core.CacheDBManager;
import com.prinetor.model.Cache;
import com.prinetor.model.DeviceCache;
import com.prinetor.model.DeviceTypeCache;
import com.prinetor.ui.activity.helper.AddDeviceHelper;
import com.prinetor.ui.adapter.ThumbnailAdapter;
import com.prinetor.ui.widget.DevicesItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The older screens from the launcher (WelcomeActivity -> DevicesActivity -> FolderListActivity ->
 * ThumbnailsActivity -> SingleImgViewActivity) against the stand-in's older cloud service.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
	/**
	 * Built in set-up on the external storage directory and stopped after every test.
	 */
	private TestDevice world;

	@Before
	public void startStandIn() throws Exception {
		// the settings singleton of an earlier test in this JVM reads that test's application
		java.lang.reflect.Field settings = Preferences.class.getDeclaredField("instance");
		// The field is private and static, so reflection is the only way to reset it. Setting it
		// to null makes the next Preferences.getInstance() build a fresh instance for this test's
		// application.
		settings.setAccessible(true);
		settings.set(null, null);
		// a storage card, as on a phone (the application started before the test could mount it)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
		// The application's own flag is set by hand as well, because it was read before the
		// storage state was changed.
		PrineTorApplication.getInstance().setSDCardMounted(true);
		// Port 0 is passed, and the disk is the external storage directory with a size of 2 * 1024
		// * 1024 = 2,097,152.
		world = new TestDevice(null, 0).disk(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024);
	}

	@After
	public void stopStandIn() {
		world.stop();
	}

	/** Taps View demo once the welcome controls show; returns the screen it opens. */
	private static Intent viewDemo() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// View demo is tapped only after the layout holding it has become visible.
		TestDevice.idleUntil(() -> welcome.findViewById(R.id.wel_linearlayout).getVisibility() == View.VISIBLE);
		welcome.findViewById(R.id.view_Demo).performClick();
		// Returns the next started activity's Intent as TestDevice.nextActivity finds it. The
		// caller builds that screen.
		return TestDevice.nextActivity();
	}

	@Test
	public void viewDemoListsTheDemoAccountsDevices() throws Exception {
		Intent next = viewDemo();
		assertNotNull(next);
		assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());

		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, next).setup().get();
		ListAdapter list = devices.getListAdapter();
		// The demo account has exactly one device. The row's name view must show the name held by
		// the adapter's DeviceCache item.
		assertEquals(1, list.getCount());
		assertEquals(((DeviceCache) list.getItem(0)).device.deviceName,
				((DevicesItemView) list.getView(0, null, devices.getListView())).deviceNameView.getText().toString());
	}

	/**
	 * The older account type -> LoginActivity -> authentication -> the account's devices, and
	 * the folder screen's Add device; then logging out of it.
	 */
	@Test
	public void olderAccountSignsInToItsDevicesAndAWrongPasswordGetsTheServicesMessage() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Opens the device-type chooser through AddDeviceHelper directly instead of a welcome
		// button. The string is passed through as given.
		new AddDeviceHelper(welcome).startProgressThread("test --> device types");
		ChooseDeviceTypeActivity choose = Robolectric.buildActivity(ChooseDeviceTypeActivity.class, TestDevice.nextActivity()).setup().get();
		GridView grid = choose.getDeviceTypeGridView();
		// Linear scan for the first type whose technologyType is "mionet". The test depends on the
		// chooser listing one.
		int mionet = 0;
		while (!"mionet".equals(((DeviceTypeCache) grid.getAdapter().getItem(mionet)).deviceType.technologyType)) {
			mionet++;
		}
		// Clicks through the GridView itself with a freshly built row, position mionet and id 0.
		// The chooser's listener then starts LoginActivity.
		grid.performItemClick(grid.getAdapter().getView(mionet, null, grid), mionet, 0);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();

		((EditText) login.findViewById(R.id.login_username)).setText("olduser");
		((EditText) login.findViewById(R.id.login_password)).setText("wrong");
		// Clearing earlier alert dialogs means the wait below can only be satisfied by this
		// login's dialog.
		ShadowAlertDialog.reset();
		login.findViewById(R.id.login_btn_login).performClick();
		TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		// The wrong password yields the errorCode601 string as the dialog message.
		assertEquals(login.getString(R.string.errorCode601), shadowOf(refused).getMessage().toString());

		((EditText) login.findViewById(R.id.login_password)).setText("old123");
		login.findViewById(R.id.login_btn_login).performClick();
		Intent next = TestDevice.nextActivity();
		assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
		// Built from the Intent the successful login started. The account must list one device.
		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, next).setup().get();
		assertEquals(1, devices.getListAdapter().getCount());
		// the password is kept for the next start, but not as it was typed
		assertEquals("old123", Preferences.getInstance().getPassword());
		// Preferences returns the typed password, yet no value in the default shared preferences
		// equals it. The password is therefore stored in another form.
		assertFalse(PrineTorApplication.getInstance().getDefaultSharedPreferences().getAll().containsValue("old123"));

		// an older-service account is offered Add device on the folder screen
		shadowOf(devices.getListView()).performItemClick(0);
		FolderListActivity folders = Robolectric.buildActivity(FolderListActivity.class, TestDevice.nextActivity()).setup().get();
		Menu menu = menuOf(folders);
		assertTrue(menu.findItem(R.id.simple_menu_add_device).isVisible());
		// onOptionsItemSelected must return true and start AddDeviceActivity.
		assertTrue(folders.onOptionsItemSelected(menu.findItem(R.id.simple_menu_add_device)));
		assertEquals(AddDeviceActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());

		// Log out from the device's context menu, confirmed: the account's devices are
		// dropped and the welcome screen comes back
		devices.getListView().getOnItemLongClickListener().onItemLongClick(devices.getListView(), null, 0, 0);
		devices.onContextItemSelected(new RoboMenuItem(DevicesActivity.LOGOUT_ID));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work may be posted, so the main looper is idled before the list,
		// the cache database and the next activity are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, devices.getListAdapter().getCount());
		assertTrue(CacheDBManager.getInstance().findDevices("olduser", Preferences.getInstance().getPhotoServerType()).isEmpty());
		assertEquals(WelcomeActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());
	}

	/**
	 * On the older screens: a device opens (its catalog downloaded on first use) to its
	 * folders, a folder to its thumbnails (fetched and cached), a thumbnail to the photo, and the
	 * slideshow advances.
	 */
	@Test
	public void aDeviceOpensToFoldersThumbnailsAndThePhotoAndTheSlideshowAdvances() throws Exception {
		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, viewDemo()).setup().get();
		shadowOf(devices.getListView()).performItemClick(0);
		Intent next = TestDevice.nextActivity();
		assertEquals(FolderListActivity.class.getName(), next.getComponent().getClassName());
		FolderListActivity folders = Robolectric.buildActivity(FolderListActivity.class, next).setup().get();
		ListAdapter list = folders.getListAdapter();
		// The demo device has four entries, and the loop finds the one titled Holiday.
		assertEquals(4, list.getCount());
		int holiday = 0;
		while (!"Holiday".equals(((Cache) list.getItem(holiday)).getTitle())) {
			holiday++;
		}
		shadowOf(folders.getListView()).performItemClick(holiday);
		ThumbnailsActivity thumbnails = Robolectric.buildActivity(ThumbnailsActivity.class,
				shadowOf(folders).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) thumbnails.findViewById(R.id.thumbnail_grid);
		assertEquals(2, grid.getAdapter().getCount());
		Cache first = ((ThumbnailAdapter) grid.getAdapter()).getCaches().get(0);
		// Polls at most 600 times with a 50 ms sleep, about 30 s in all. Every 20th pass, once a
		// second, row 0 is rebuilt so the adapter asks for the thumbnail again. The looper is
		// idled on each pass so posted results land.
		for (int i = 0; i < 600 && !first.fileExists(); i++) {
			if (i % 20 == 0) {
				grid.getAdapter().getView(0, null, grid);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(first.fileExists());

		// A null view is enough here, because only the position and id reach the grid's click
		// listener.
		grid.performItemClick(null, 0, 0);
		SingleImgViewActivity photo = Robolectric.buildActivity(SingleImgViewActivity.class,
				shadowOf(thumbnails).getNextStartedActivity()).setup().get();
		assertEquals(0, photo.getCurrentIndex());
		photo.findViewById(R.id.button_slide).performClick();
		// The slideshow moves on from the main looper, so the test waits for the index to leave 0.
		// It then expects automatic mode and index 1.
		TestDevice.idleUntil(() -> photo.getCurrentIndex() != 0);
		assertEquals(SingleImgViewActivity.SLIDE_MODE_AUTO, photo.slideMode);
		assertEquals(1, photo.getCurrentIndex());
	}

	/**
	 * On the older screens: the menu's view switch reopens them in the new view type and
	 * Tips opens its page; the hub's favourites and sort, and Add device in the demo, are not shown.
	 */
	@Test
	public void theOlderScreensMenuSwitchesTheViewAndOpensTips() throws Exception {
		DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, viewDemo()).setup().get();
		shadowOf(devices.getListView()).performItemClick(0);
		FolderListActivity albums = Robolectric.buildActivity(FolderListActivity.class, TestDevice.nextActivity()).setup().get();
		Menu menu = menuOf(albums);
		// In the albums view, the group title reads Showing_Albums, and favourites, sort and Add
		// device are hidden for the demo.
		assertEquals(albums.getString(R.string.Showing_Albums), menu.findItem(R.id.menu_view_type_group).getTitle().toString());
		assertFalse(menu.findItem(R.id.folder_menu_favorite).isVisible());
		assertFalse(menu.findItem(R.id.menu_sort).isVisible());
		assertFalse(menu.findItem(R.id.simple_menu_add_device).isVisible());

		assertTrue(albums.onOptionsItemSelected(menu.findItem(R.id.simple_menu_tips)));
		assertEquals(TipsActivity.class.getName(), TestDevice.nextActivity().getComponent().getClassName());

		// Switching to images reopens as ThumbnailsActivity with five images. Switching back to
		// folders gives a FolderListActivity with two entries.
		assertTrue(albums.onOptionsItemSelected(menu.findItem(R.id.folder_menu_image)));
		Intent next = TestDevice.nextActivity();
		assertEquals(ThumbnailsActivity.class.getName(), next.getComponent().getClassName());
		ThumbnailsActivity all = Robolectric.buildActivity(ThumbnailsActivity.class, next).setup().get();
		assertEquals(5, ((GridView) all.findViewById(R.id.thumbnail_grid)).getAdapter().getCount());
		assertEquals(all.getString(R.string.Showing_Images), menuOf(all).findItem(R.id.menu_view_type_group).getTitle().toString());

		assertTrue(all.onOptionsItemSelected(menuOf(all).findItem(R.id.folder_menu_folder)));
		next = TestDevice.nextActivity();
		assertEquals(FolderListActivity.class.getName(), next.getComponent().getClassName());
		FolderListActivity folders = Robolectric.buildActivity(FolderListActivity.class, next).setup().get();
		assertEquals(2, folders.getListAdapter().getCount());
		assertEquals(folders.getString(R.string.Showing_Folders), menuOf(folders).findItem(R.id.menu_view_type_group).getTitle().toString());
	}

	/**
	 * The options menu a screen builds for the user.
	 */
	private static Menu menuOf(Activity screen) {
		// MenuBuilder is used as a concrete Menu that onCreateOptionsMenu can fill. The returned
		// boolean is ignored, and the filled menu is handed back.
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}
}
