/*
 * Builds the world a Robolectric test runs against, one chained step at a time. The constructor
 * starts StandInServer on the photo folder and points the app's server preferences at it. disk,
 * wifi, start, activate and openHub each change one piece of Android or app state and return this.
 * opened chains them in that order, since activate uses PrineTorApplication's static device
 * manager and server address, and openHub hands on the device activate stored. The static helpers
 * wait through idleUntil, which keeps running the main looper, so work the app posts there, even
 * delayed, gets done while a test polls.
 */
package com.prinetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.prinetor.ui.activity.PhotoBrowserActivity;
import com.prinetor.ui.activity.PhotosDisplayActivity;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.StateHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.SsdpResponder;
import standin.StandInServer;

/**
 * Test fixture: the stand-in servers on loopback serving the sample folder (or a copy of it), the
 * app's settings pointed at them; then, as a test asks, a disk size, Wi-Fi, the app initialized,
 * the device activated by its code and opened in the hub. Also a bounded wait on the main looper.
 */
public class TestDevice {
	public final File disk;
	public final StandInServer server;
	public final PrineTorApplication app;
	/**
	 * Set by activate and put into the hub's intent by openHub; null until activate runs.
	 */
	public Device device;
	/**
	 * Set by openHub or openDevice; openFullScreen and showFullScreen read it, so one of those
	 * must run first.
	 */
	public PhotosDisplayActivity hub;
	/**
	 * Only lan() creates it, which is why stop checks for null.
	 */
	private SsdpResponder ssdp;

	/**
	 * dir: where to copy the sample folder, null to serve it in place; devicePort: the device's
	 * https port, 0 for any (on the LAN the app calls it at 443).
	 */
	public TestDevice(File dir, int devicePort) throws Exception {
		// When dir is given, the sample folder is copied, so uploads and date changes land in the
		// copy and not in the test resources.
		disk = dir == null ? resource("standin/photos") : copy(resource("standin/photos"), new File(dir, "photos"));
		if (dir != null) {
			// taken on different days, so a date range picks some
			date("Public/Shared Pictures/Holiday/beach.jpg", "2019-07-10");
			date("Public/Shared Pictures/Holiday/sunset.jpg", "2019-07-20");
			date("Public/Shared Pictures/Family/2019/picnic.jpg", "2019-08-01");
			date("Public/Shared Pictures/garden.jpg", "2020-05-01");
			date("Media/Pets/cat.png", "2021-03-01");
		}
		server = new StandInServer(disk, resource("standin/accounts.txt"), 0, devicePort);
		app = (PrineTorApplication) RuntimeEnvironment.getApplication();
		// Both server preferences get the same cloud address; commit writes them synchronously,
		// before any later step reads them.
		app.getDefaultSharedPreferences().edit().putString("orionServerAddress", server.getCloudAddress())
				.putString("photoServerAddress", server.getCloudAddress()).commit();
	}

	/**
	 * The device on Wi-Fi, activated and opened in the hub, on a phone with an 8 GB card, 4 GB free
	 * (so the image cache has room).
	 */
	public static TestDevice opened(File dir) throws Exception {
		// 2 * 1024 * 1024 = 2,097,152 blocks of 4 KB is 8 GB, and disk registers half of them
		// free.
		return new TestDevice(dir, 0).disk(Environment.getExternalStorageDirectory(), 2 * 1024 * 1024).wifi().start().activate().openHub();
	}

	public static File copy(File from, File to) throws Exception {
		// Files.walk yields a directory before its contents, so each parent is created before its
		// files are copied. A target file that already exists makes Files.copy throw.
		// try-with-resources closes the walk's stream.
		try (Stream<Path> files = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Relativizing against from and resolving against to maps, for example,
				// from/Media/Pets/cat.png to to/Media/Pets/cat.png.
				Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		return to;
	}

	private void date(String photo, String day) {
		// Sets the modification time to 12:00 in the system default zone on that day; for example,
		// "2019-07-10" becomes noon local time on that date.
		new File(disk, photo).setLastModified(LocalDate.parse(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/** A storage of that many 4 KB blocks under root, half of them free. */
	public TestDevice disk(File root, int blocks) {
		// The arguments are the path, block count, free blocks and available blocks. Free and
		// available both get half, for example 1,048,576 of 2,097,152.
		ShadowStatFs.registerStats(root, blocks, blocks / 2, blocks / 2);
		return this;
	}

	public TestDevice wifi() {
		// Marks a connected Wi-Fi network as active, broadcasts the change, then idles the main
		// looper so that receivers registered for it run before the next step.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	public TestDevice start() {
		app.initialize();
		return this;
	}

	/** Activates the device with its code, as the add-device screen does. */
	public TestDevice activate() throws Exception {
		// Device types are fetched before activation, using the static server address and
		// Preferences.getKeycCode; activeDevice's result is kept in device.
		PrineTorApplication.deviceManager.getDeviceTypesFromServer(PrineTorApplication.serverAddress, Preferences.getInstance().getKeycCode());
		device = PrineTorApplication.deviceManager.activeDevice(null, PrineTorApplication.serverAddress, server.getActivationCode(), app);
		return this;
	}

	/** Also plain HTTP at port 80 and the LAN discovery answer, as a device on the LAN. */
	public TestDevice lan() throws Exception {
		server.serveLanHttp(80);
		// The responder's port is read back with getPort after start and published on loopback as
		// the ssdp.address system property.
		ssdp = new SsdpResponder(0);
		ssdp.start();
		System.setProperty("ssdp.address", "127.0.0.1:" + ssdp.getPort());
		return this;
	}

	public void stop() {
		if (ssdp != null) {
			ssdp.stop();
		}
		server.stop();
	}

	/** Opens the hub on the device, as the add-device screens do, and waits for its catalog. */
	public TestDevice openHub() throws Exception {
		hub = Robolectric.buildActivity(PhotosDisplayActivity.class,
				new Intent(app, PhotosDisplayActivity.class).putExtra(PhotosDisplayActivity.INTENT_DEVICE, device)).setup().get();
		// Returns once the crawler database is open and valid for the current device and the
		// download task manager exists; all three are static state of PrineTorApplication.
		idleUntil(() -> PrineTorApplication.miocrawlerDBManager.currentDB != null
				&& PrineTorApplication.miocrawlerDBManager.isValidDatabase(PrineTorApplication.currentDevice)
				&& PrineTorApplication.downloadImageTaskManager != null);
		return this;
	}

	/** Opens the hub as the code does, taps the device and waits for the folder list; returns the hub. */
	public PhotosDisplayActivity openDevice() throws Exception {
		hub = Robolectric.buildActivity(PhotosDisplayActivity.class,
				new Intent(app, PhotosDisplayActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
		ListView devices = (ListView) hub.findViewById(R.id.devices_list);
		// Exactly one device row is expected; any other count keeps waiting until idleUntil times
		// out.
		idleUntil(() -> devices.getChildCount() == 1);
		shadowOf(devices).performItemClick(0);
		idleUntil(() -> hub.findViewById(R.id.folder_list) != null && ((ListView) hub.findViewById(R.id.folder_list)).getChildCount() > 0);
		return hub;
	}

	/** Opens the photo at index of all photos in the full-screen browser, as the hub's grid does. */
	public PhotoBrowserActivity openFullScreen(int index) throws Exception {
		// Reads currentDB, which must already be open, as openHub or openDevice ensure.
		StateHelper.getInstance().setSingleImageState(PrineTorApplication.miocrawlerDBManager.currentDB.findRootFolder(), 3, false);
		hub.turnToFullScreen(index);
		return showFullScreen();
	}

	/** Starts the browser the hub asked for and waits until its photo shows. */
	public PhotoBrowserActivity showFullScreen() throws Exception {
		// Takes the intent that turnToFullScreen queued on the hub; if the hub started nothing,
		// Robolectric gives null here.
		PhotoBrowserActivity browser = Robolectric.buildActivity(PhotoBrowserActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
		idleUntil(() -> browser.getBitmap(browser.currentIndex) != null && !browser.isShowProgressBar.get());
		return browser;
	}

	/**
	 * A photo of the phone's camera folder: a sample JPEG padded with random bytes to size.
	 */
	public static File cameraPhoto(String name, int size) throws Exception {
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
		// Seeding Random with size makes the padding the same on every run for that size. The JPEG
		// bytes then overwrite the start, so size must be at least the sample's length or
		// arraycopy throws.
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		byte[] jpeg = Files.readAllBytes(resource("standin/photos/Public/Shared Pictures/garden.jpg").toPath());
		System.arraycopy(jpeg, 0, bytes, 0, jpeg.length);
		File photo = new File(camera, name);
		Files.write(photo.toPath(), bytes);
		return photo;
	}

	/**
	 * Waits for a file of that name to appear under the folder and returns it.
	 */
	public static File uploaded(File folder, String name) throws Exception {
		File[] found = new File[1];
		// Each poll walks the folder anew. The one-element array carries the match out of the
		// lambda, which may only capture effectively final locals.
		idleUntil(() -> {
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				files.filter(p -> p.getFileName().toString().equals(name)).findFirst().ifPresent(p -> found[0] = p.toFile());
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The row of the share screen's list showing the share of that name.
	 */
	public static int shareRow(ListView list, String share) {
		// Views come from the adapter, not from the list's children, so rows outside the visible
		// part are found too.
		int row = 0;
		while (!share.equals(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.shares_foler_text1))
				.getText().toString())) {
			row++;
		}
		return row;
	}

	/** The labels of the rows a list shows. */
	public static List<String> labels(ViewGroup list, int id) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows the list has laid out as children are read, so for a ListView these are
			// the visible rows, top to bottom.
			labels.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return labels;
	}

	/**
	 * Whether each row of a list shows a photo's thumbnail (96 x 72 for the 160 x 120 samples), not
	 * a placeholder: in the switcher of that id, or with id 0 as the row itself.
	 */
	public static boolean showsThumbnails(ViewGroup list, int id) {
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			// With id 0 each row is itself the ImageView; otherwise the current child of the row's
			// ViewSwitcher is checked.
			View picture = id == 0 ? list.getChildAt(i) : ((ViewSwitcher) list.getChildAt(i).findViewById(id)).getCurrentView();
			Drawable shown = ((ImageView) picture).getDrawable();
			if (!(shown instanceof BitmapDrawable) || ((BitmapDrawable) shown).getBitmap().getHeight() != 72) {
				return false;
			}
		}
		// A null or empty list gives false, so the result is true only when at least one row
		// exists and every row passed the check above.
		return list != null && list.getChildCount() > 0;
	}

	public static File resource(String name) throws Exception {
		// getResource returns null for a missing name, which ends in NullPointerException. new
		// File(URI) accepts only file: URIs, so resources must lie on the file system, not in a
		// jar.
		return new File(TestDevice.class.getClassLoader().getResource(name).toURI());
	}

	public interface Condition {
		/**
		 * May throw, so a poll can do file I/O; an exception ends idleUntil at once and
		 * propagates.
		 */
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper, delayed messages included, until the condition holds; 60 seconds at most.
	 */
	public static void idleUntil(Condition condition) throws Exception {
		// The condition is checked before each round, so one that already holds skips the loop.
		// Each round advances the looper's clock 50 ms and sleeps 50 ms of real time, which lets
		// background threads progress.
		for (long end = System.currentTimeMillis() + 60000; !condition.holds(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// A final idle runs whatever became due as the condition turned true, such as a message a
		// background thread just posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app started, waiting for it. */
	public static Intent nextActivity() throws Exception {
		Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait;
		// getNextStartedActivity also removes it from the shadow's queue.
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}
}
