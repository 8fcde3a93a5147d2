package com.prinetor.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinetor.PrineTorApplication;
import com.prinetor.R;
import com.prinetor.TestDevice;
import com.prinetor.TestMediaStore;
import com.prinetor.ui.fragment.CameraPhotosFragment;
import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DeleteDeviceUserAgent;
import com.selrovik.common.core.upload.UploadProgress;
import com.selrovik.common.utils.http.DefaultWdHttpClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * The phone's photos picked in the camera screens arrive in the chosen share of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPhotosActivityTest {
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
	public void pickedPhotosArriveInTheChosenShare() throws Exception {
		TestMediaStore.install();
		File photo = TestDevice.cameraPhoto("IMG_0001.jpg", 1500000);
		TestMediaStore.addPhoto(world.app, photo, System.currentTimeMillis());

		// the share: Media, picked in the share screen the camera folder screen opens
		SharesFolderActivity shares = Robolectric.buildActivity(SharesFolderActivity.class,
				new Intent(world.app, SharesFolderActivity.class).putExtra("OrionDeviceId", world.device.orionDeviceId)
						.putExtra("LaunchedFrom", SharesFolderActivity.LAUNCHED_FROM_MANUALUPLOAD)).setup().get();
		ListView list = (ListView) shares.findViewById(R.id.sharesFolderList);
		TestDevice.idleUntil(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(TestDevice.shareRow(list, "Media"));
		shares.findViewById(R.id.doneButton).performClick();
		Intent next = shadowOf(shares).getNextStartedActivity();

		// the phone's folders, then the photos of the camera folder, picked and uploaded to the
		// device the hub's devices list handed on
		CameraFolderListActivity folders = Robolectric.buildActivity(CameraFolderListActivity.class, next).setup().get();
		ListView folderList = (ListView) folders.findViewById(R.id.camera_list_view);
		TestDevice.idleUntil(() -> folderList.getAdapter().getCount() > 0);
		shadowOf(folderList).performItemClick(0);
		CameraPhotosFragment.uploadDevice = world.device;
		CameraPhotosActivity photos = Robolectric.buildActivity(CameraPhotosActivity.class,
				shadowOf(folders).getNextStartedActivity()).setup().visible().get();
		GridView grid = (GridView) photos.findViewById(R.id.camera_grid);
		shadowOf(grid).performItemClick(0);
		// the device holds the second chunk until the progress is seen
		Semaphore seen = new Semaphore(0);
		world.server.onRequest = range -> {
			if (range != null && range.startsWith("1024000-")) {
				seen.acquireUninterruptibly();
			}
		};
		shadowOf(photos).clickMenuItem(R.id.camera_menu_upload);
		TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UploadProgress
				&& ((UploadProgress) ShadowDialog.getLatestDialog()).getProgress() > 0);
		UploadProgress progress = (UploadProgress) ShadowDialog.getLatestDialog();
		assertEquals(68, progress.getProgress());
		assertEquals("0.98/1.43M", text(progress, R.id.upload_kb_count) + "/" + text(progress, R.id.upload_kb_total));
		seen.release();

		File uploaded = TestDevice.uploaded(new File(world.disk, "Media"), "IMG_0001.jpg");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
	}

	@Test
	public void uploadRefusedByTheDeviceShowsItsMessage() throws Exception {
		TestMediaStore.install();
		TestMediaStore.addPhoto(world.app, TestDevice.cameraPhoto("IMG_0003.jpg", 2000), System.currentTimeMillis());
		// the device was opened, then it dropped this phone's device user
		PrineTorApplication.deviceManager.openDevice(world.device);
		DeleteDeviceUserAgent.deleteDeviceUser(new DefaultWdHttpClient(30000, 30000), world.device, true);

		uploadCameraPhoto();

		TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(OrionException.getDescription(401, null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** A chunk that the device refuses with a server error ends the upload with the file listed as failed. */
	@Test
	public void chunkRefusedWithAServerErrorEndsWithTheFileFailed() throws Exception {
		TestMediaStore.install();
		TestMediaStore.addPhoto(world.app, TestDevice.cameraPhoto("IMG_0005.jpg", 2000), System.currentTimeMillis());
		world.server.onRequest = range -> {
			if (range != null) {
				throw new IllegalStateException("refused");
			}
		};

		uploadCameraPhoto();

		TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("500"));
	}

	/** An upload cut off after its first chunk is completed by the next run, which sends only the rest. */
	@Test
	public void secondRunCompletesAnInterruptedUploadSendingOnlyTheRest() throws Exception {
		TestMediaStore.install();
		File photo = TestDevice.cameraPhoto("IMG_0002.jpg", 1500000);
		TestMediaStore.addPhoto(world.app, photo, System.currentTimeMillis());
		StandInServer device = uploadCutAfterTheFirstChunk();
		List<String> ranges = new CopyOnWriteArrayList<String>();
		device.onRequest = range -> {
			if (range != null) {
				ranges.add(range);
			}
		};
		try {
			uploadCameraPhoto();
			File uploaded = TestDevice.uploaded(world.disk, "IMG_0002.jpg");
			assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
			assertEquals(List.of("1024000-1500000"), ranges);
		} finally {
			device.stop();
		}
	}

	/** A temp file left on the device at the photo's size but with other bytes is not taken as the finished upload. */
	@Test
	public void leftTempFileOfTheSameSizeWithOtherBytesIsSentAgain() throws Exception {
		TestMediaStore.install();
		File photo = TestDevice.cameraPhoto("IMG_0004.jpg", 1500000);
		TestMediaStore.addPhoto(world.app, photo, System.currentTimeMillis());
		StandInServer device = uploadCutAfterTheFirstChunk();
		try {
			File temp = TestDevice.uploaded(world.disk, "._M_IMG_0004.jpg");
			Files.write(temp.toPath(), new byte[(int) photo.length()]);
			uploadCameraPhoto();
			File uploaded = TestDevice.uploaded(world.disk, "IMG_0004.jpg");
			assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
		} finally {
			device.stop();
		}
	}

	/**
	 * Uploads the camera photo while the device goes away when the second chunk comes in (chunks of
	 * 1,024,000 bytes on the LAN), and returns the device started again on the same folder.
	 */
	private StandInServer uploadCutAfterTheFirstChunk() throws Exception {
		world.server.onRequest = range -> {
			if (range != null && !range.startsWith("0-")) {
				world.server.stop();
				throw new IllegalStateException("stand-in stopped");
			}
		};
		uploadCameraPhoto();
		TestDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return new StandInServer(world.disk, TestDevice.resource("standin/accounts.txt"),
				Integer.parseInt(world.server.getCloudAddress().split(":")[1]), 443);
	}

	private static String text(UploadProgress dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Picks the first photo of the camera folder and uploads it to the device, as the user does. */
	private void uploadCameraPhoto() throws Exception {
		CameraFolderListActivity folders = Robolectric.buildActivity(CameraFolderListActivity.class).setup().get();
		ListView folderList = (ListView) folders.findViewById(R.id.camera_list_view);
		TestDevice.idleUntil(() -> folderList.getAdapter().getCount() > 0);
		shadowOf(folderList).performItemClick(0);
		CameraPhotosFragment.uploadDevice = world.device;
		CameraPhotosActivity photos = Robolectric.buildActivity(CameraPhotosActivity.class,
				shadowOf(folders).getNextStartedActivity()).setup().visible().get();
		shadowOf((GridView) photos.findViewById(R.id.camera_grid)).performItemClick(0);
		shadowOf(photos).clickMenuItem(R.id.camera_menu_upload);
	}
}
