package com.prinetor.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.prinetor.PrineTorApplication;
import com.prinetor.TestDevice;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.StateHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * Test fixture: the stand-in device on a free port serving a copy of the sample photos, the phone
 * on its Wi-Fi, the device activated by its code through DeviceManager and opened in the hub as a
 * user opens it, catalog and all.
 */
public final class StandInDevice {
	public final File photos;
	public final StandInServer server;
	public final PhotosDisplayActivity hub;

	public StandInDevice(File tmp) throws Exception {
		photos = new File(tmp, "photos");
		Path from = TestDevice.resource("standin/photos").toPath();
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = photos.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		// taken on different days, so a date range picks some
		date("Public/Shared Pictures/Holiday/beach.jpg", "2019-07-10");
		date("Public/Shared Pictures/Holiday/sunset.jpg", "2019-07-20");
		date("Public/Shared Pictures/Family/2019/picnic.jpg", "2019-08-01");
		date("Public/Shared Pictures/garden.jpg", "2020-05-01");
		date("Media/Pets/cat.png", "2021-03-01");
		server = new StandInServer(photos, TestDevice.resource("standin/accounts.txt"), 0, 0);
		PrineTorApplication app = PrineTorApplication.getInstance();
		// a phone with an 8 GB card, 4 GB free, so the image cache has room
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("orionServerAddress", server.getCloudAddress()).commit();
		app.initialize();
		Device device = PrineTorApplication.deviceManager.activeDevice(null, server.getCloudAddress(), server.getActivationCode(), app);
		hub = Robolectric.buildActivity(PhotosDisplayActivity.class,
				new Intent(app, PhotosDisplayActivity.class).putExtra(PhotosDisplayActivity.INTENT_DEVICE, device)).setup().get();
		idleUntil(() -> PrineTorApplication.miocrawlerDBManager.currentDB != null
				&& PrineTorApplication.miocrawlerDBManager.isValidDatabase(PrineTorApplication.currentDevice)
				&& PrineTorApplication.downloadImageTaskManager != null);
	}

	private void date(String photo, String day) {
		new File(photos, photo).setLastModified(LocalDate.parse(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Opens the photo at index of all photos in the full-screen browser, as the hub's grid does,
	 * and waits until it shows.
	 */
	public PhotoBrowserActivity openFullScreen(int index) throws Exception {
		StateHelper.getInstance().setSingleImageState(PrineTorApplication.miocrawlerDBManager.currentDB.findRootFolder(), 3, false);
		hub.turnToFullScreen(index);
		return showFullScreen();
	}

	/**
	 * Starts the browser the hub asked for and waits until its photo shows.
	 */
	public PhotoBrowserActivity showFullScreen() throws Exception {
		final PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class,
				shadowOf(hub).getNextStartedActivity()).setup().get();
		idleUntil(() -> browser.getBitmap(browser.currentIndex) != null && !browser.isShowProgressBar.get());
		return browser;
	}

	/**
	 * Runs the main looper, delayed messages included (the browser shows a photo 200 ms after a
	 * mode change), until the condition holds; 30 seconds at most.
	 */
	public static void idleUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void stop() {
		server.stop();
	}
}
