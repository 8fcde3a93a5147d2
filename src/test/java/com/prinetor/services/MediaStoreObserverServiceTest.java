package com.prinetor.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.prinetor.GlobalConstant;
import com.prinetor.Preferences;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.TestMediaStore;
import com.prinetor.ui.activity.AutoBackupActivity;
import com.prinetor.ui.activity.SharesFolderActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With auto backup allowed, a photo the camera adds to the media store reaches the chosen
 * share by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreObserverServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TestDevice world;

	@Before
	public void setUp() throws Exception {
		world = new TestDevice(tmp.getRoot(), 443).wifi().start().activate();
	}

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void newCameraPhotoIsUploadedByItself() throws Exception {
		startedOnMedia();

		File photo = TestDevice.cameraPhoto("IMG_0002.jpg", 300000);
		TestMediaStore.addPhoto(world.app, photo, System.currentTimeMillis() + 1000);
		File uploaded = TestDevice.uploaded(new File(world.disk, "Media"), "IMG_0002.jpg");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
	}

	/** A photo that the device refuses with a server error does not hold up the next one. */
	@Test
	public void photoRefusedWithAServerErrorDoesNotHoldUpTheNext() throws Exception {
		startedOnMedia();
		Semaphore refused = new Semaphore(0);
		world.server.onRequest = range -> {
			if ("0-2000".equals(range)) {
				refused.release();
				throw new IllegalStateException("refused");
			}
		};

		TestMediaStore.addPhoto(world.app, TestDevice.cameraPhoto("IMG_0003.jpg", 2000), System.currentTimeMillis() + 1000);
		TestDevice.idleUntil(() -> refused.availablePermits() > 0);
		File photo = TestDevice.cameraPhoto("IMG_0004.jpg", 3000);
		TestMediaStore.addPhoto(world.app, photo, System.currentTimeMillis() + 2000);
		File uploaded = TestDevice.uploaded(new File(world.disk, "Media"), "IMG_0004.jpg");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
	}

	/** Picks Media on the share screen that allowing auto backup opens, and starts the service that screen asks for. */
	private void startedOnMedia() throws Exception {
		TestMediaStore.install();
		SharesFolderActivity shares = allowedSharesScreen();
		ListView list = (ListView) shares.findViewById(R.id.sharesFolderList);
		shadowOf(list).performItemClick(TestDevice.shareRow(list, "Media"));
		shares.findViewById(R.id.doneButton).performClick();

		Intent start = shadowOf(world.app).getNextStartedService();
		assertEquals(GlobalConstant.ACTION_MEDIA_STORE_OBSERVER_START, start.getAction());
		Robolectric.buildService(MediaStoreObserverService.class, start).create().startCommand(0, 1);
	}

	/** Switched off on the share screen, auto backup stays off when the screen is done. */
	@Test
	public void autoBackupSwitchedOffIsNotStarted() throws Exception {
		SharesFolderActivity shares = allowedSharesScreen();
		shares.findViewById(R.id.autoUploadSwitch).performClick();
		shares.findViewById(R.id.doneButton).performClick();

		assertNull(shadowOf(world.app).getNextStartedService());
		assertFalse(Preferences.getInstance().isAutoUploadFlag());
	}

	/** Allows auto backup on the consent screen and returns the share screen it opens, loaded. */
	private SharesFolderActivity allowedSharesScreen() throws Exception {
		AutoBackupActivity consent = Robolectric.buildActivity(AutoBackupActivity.class,
				AutoBackupActivity.getIntent(Robolectric.buildActivity(android.app.Activity.class).get(), world.device.orionDeviceId)).setup().get();
		consent.findViewById(R.id.allowButton).performClick();
		SharesFolderActivity shares = Robolectric.buildActivity(SharesFolderActivity.class,
				shadowOf(consent).getNextStartedActivity()).setup().get();
		ListView list = (ListView) shares.findViewById(R.id.sharesFolderList);
		TestDevice.idleUntil(() -> list.getAdapter() != null);
		return shares;
	}
}
