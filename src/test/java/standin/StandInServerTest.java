/*
 * Starts a StandInServer on the sample photo folder and accounts file before each test and stops
 * it after each one. The test then drives the app's own agents through that server in the order
 * they depend on one another: activation yields the Device that every later call uses, the refresh
 * and login prepare it, and only then come the listing, the thumbnail and the catalog download.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinetor.TestDevice;
import com.selrovik.common.base.orion.device.DeviceLoginAgent;
import com.selrovik.common.base.orion.device.DirAgent;
import com.selrovik.common.base.orion.device.FileContentsAgent;
import com.selrovik.common.base.orion.device.MioDBAgent;
import com.selrovik.common.base.orion.device.MiocrawlerStatusAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.base.orion.server.ActivateAgent;
import com.selrovik.common.base.orion.server.RedirectAgent;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.utils.http.DefaultWdHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's own device and cloud agents against the stand-in servers serving the sample folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = new StandInServer(TestDevice.resource("standin/photos"), TestDevice.resource("standin/accounts.txt"), 0, 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void activatedDeviceListsServesThumbnailsAndItsCatalog() throws Exception {
		DefaultWdHttpClient client = new DefaultWdHttpClient(30000, 30000);
		// Activation with the server's own code must give the server's device id; a wrong code or
		// address fails here before any later step.
		Device device = ActivateAgent.activate(client, server.getCloudAddress(), server.getActivationCode(), null);
		assertEquals(server.getDeviceId(), device.orionDeviceId);
		RedirectAgent.refreshDeviceInfo(client, device);
		// Built by hand from the type id that the refresh filled in, because nothing else in this
		// test sets deviceType before login.
		device.deviceType = new DeviceType();
		device.deviceType.orionDeviceTypeId = String.valueOf(device.orionDeviceTypeID);
		assertTrue(DeviceLoginAgent.login(client, device, true));

		List<String> names = new ArrayList<>();
		for (WdFile f : DirAgent.getFileListWithJSon(client, device, true, "/Public/Shared Pictures/Holiday")) {
			names.add(f.name);
		}
		// Compares the list as a whole, so a listing with extra entries or in another order fails.
		assertEquals(List.of("beach.jpg", "sunset.jpg"), names);

		// Written under the temporary folder, which the rule deletes after the test.
		File thumb = new File(tmp.getRoot(), "beach.jpg");
		FileContentsAgent.getImageThumbnail(client, device, true, "/Public/Shared Pictures/Holiday/beach.jpg",
				thumb.getPath(), "tn96s1", null);
		assertEquals(96, ImageIO.read(thumb).getWidth());

		File db = new File(tmp.getRoot(), "miodb.db");
		MioDBAgent.downloadDatabase(client, device, true, true, db.getPath(), null);
		MiocrawlerDatabase catalog = new MiocrawlerDatabase(device, db.getPath());
		// Catalog.database names folder 1 of the device form by Catalog.VOLUME, "/shares/", and
		// that is the name the root lookup must return.
		assertEquals("/shares/", catalog.getRootFolderName());
		assertEquals(MiocrawlerStatusAgent.getMiocrawlerStatus(client, true, device), catalog.getStatus());
	}
}
