package com.prinetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.common.base.orion.model.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Test-side world for the upload tests: the stand-in servers serving a copy of the sample folder
 * (the device's LAN port is 443, as the app expects on Wi-Fi), the app initialized against them
 * and the device activated with its code, as the add-device screen does.
 */
public class TestDevice {
	public final File disk;
	public final StandInServer server;
	public final PrineTorApplication app;
	public final Device device;

	public TestDevice(File dir) throws Exception {
		disk = new File(dir, "disk");
		Path from = resource("standin/photos").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = disk.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		server = new StandInServer(disk, resource("standin/accounts.txt"), 0, 443);
		app = (PrineTorApplication) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("orionServerAddress", server.getCloudAddress()).commit();
		app.initialize();
		PrineTorApplication.deviceManager.getDeviceTypesFromServer(PrineTorApplication.serverAddress, Preferences.getInstance().getKeycCode());
		device = PrineTorApplication.deviceManager.activeDevice(null, PrineTorApplication.serverAddress, server.getActivationCode(), app);
	}

	/**
	 * A photo of the phone's camera folder: a sample JPEG padded with random bytes to size.
	 */
	public static File cameraPhoto(String name, int size) throws Exception {
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		camera.mkdirs();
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
		idleUntil(() -> {
			try (Stream<Path> files = Files.walk(folder.toPath())) {
				files.filter(p -> p.getFileName().toString().equals(name)).findFirst().ifPresent(p -> found[0] = p.toFile());
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The row of the share screen's list showing the share of that name.
	 */
	public static int shareRow(ListView list, String share) {
		int row = 0;
		while (!share.equals(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.shares_foler_text1))
				.getText().toString())) {
			row++;
		}
		return row;
	}

	public static File resource(String name) throws Exception {
		return new File(TestDevice.class.getClassLoader().getResource(name).toURI());
	}

	/**
	 * Runs the main looper until done holds, for at most 30 s of background work.
	 */
	public static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
