/*
 * Exercises DeviceDBAgent on its own database file, devices-test.db, opened through a
 * DeviceManager at CACHE_DB_VERSION_2 before each test. One test stores a device type and a device
 * linked to it, then reads the device back by id and by orion id plus address. The other test
 * checks row ids, update and delete one row at a time. The device helper fills only the orion id,
 * the name and the server address.
 */
package com.selrovik.common.utils.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.core.device.DeviceDBAgent;
import com.selrovik.common.core.device.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAgentTest {
	private DeviceDBAgent agent;

	@Before
	public void setUp() {
		agent = new DeviceManager(RuntimeEnvironment.getApplication(), "devices-test.db",
				DeviceManager.CACHE_DB_VERSION_2).getDeviceDBAgent();
	}

	private Device device(String orionDeviceId, String name) {
		Device d = new Device();
		d.orionDeviceId = orionDeviceId;
		d.deviceName = name;
		d.serverAddress = "127.0.0.1";
		return d;
	}

	@Test
	public void deviceIsSavedAndReadBackWithItsType() {
		DeviceType type = new DeviceType();
		type.typeName = "My Book Live";
		type.orionDeviceTypeId = "2";
		agent.insert(type);

		Device d = device("dev-1", "Living room");
		// type.id is read after insert, because the test relies on insert setting the new row's id
		// on the bean.
		d.deviceTypeId = type.id;
		d.httpsPort = 8443;
		d.registed = true;
		agent.insert(d);

		Device read = agent.getDeviceById(d.id);
		assertEquals("Living room", read.deviceName);
		assertEquals(8443, read.httpsPort);
		assertTrue(read.registed);
		assertEquals("My Book Live", read.deviceType.typeName);
		assertEquals(d.id, agent.findDeviceByOrionDeviceIdAndAddress("dev-1", "127.0.0.1").id);
	}

	@Test
	public void insertGivesEachBeanItsOwnIdAndUpdateDeleteTouchOnlyThatRow() {
		Device a = device("dev-a", "A");
		Device b = device("dev-b", "B");
		assertTrue(agent.insert(a));
		assertTrue(agent.insert(b));
		assertNotEquals(a.id, b.id);

		a.deviceName = "A renamed";
		assertTrue(agent.update(a));
		assertTrue(agent.delete(b));
		// A second delete of the same bean returns false, because no row with its id is left.
		assertFalse(agent.delete(b));

		ArrayList<Device> all = agent.getAllDevices();
		assertEquals(1, all.size());
		assertEquals(a.id, all.get(0).id);
		assertEquals("A renamed", all.get(0).deviceName);
		// getDeviceById returns null for an id that has no row.
		assertNull(agent.getDeviceById(b.id));
	}
}
