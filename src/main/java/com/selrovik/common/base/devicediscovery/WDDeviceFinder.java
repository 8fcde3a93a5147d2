/*
 * Collects SSDP answers first and reads descriptions second. Within one search() call, the
 * datagram phase fills an insertion-ordered map keyed by LOCATION, and the socket is closed before
 * any HTTP request is made. Each description then becomes a FoundDevice whose address is the
 * sender of the datagram. The worker thread raises FinishedEvent last, after every
 * DeviceFoundEvent.
 */
package com.selrovik.common.base.devicediscovery;

import android.util.Xml;

import com.selrovik.common.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Finds the devices on the LAN by SSDP. One M-SEARCH for root devices goes to the SSDP address;
 * when the answer time is over, the description XML at each answer's LOCATION is read and raised
 * as a found device. The address is the system property "ssdp.address" (host:port), by default
 * the SSDP multicast group 239.255.255.250:1900.
 */
public class WDDeviceFinder extends DeviceFinder {
	private static final String tag = Log.getTag(WDDeviceFinder.class);

	private static final String SEARCH_TARGET = "upnp:rootdevice";

	/**
	 * Devices answer within MX seconds; the socket is read two seconds longer.
	 */
	private static final int MX = 3;
	/**
	 * 5000 ms in all: the 3 s MX plus a 2 s margin.
	 */
	private static final int SEARCH_TIME = (MX + 2) * 1000;
	/**
	 * Applies separately to connecting and to reading each description.
	 */
	private static final int HTTP_TIMEOUT = 10000;

	@Override
	public void Start() {
		new Thread("WDDeviceFinder") {
			@Override
			public void run() {
				// search() returns only after every description has been raised, so FinishedEvent
				// always comes last and comes exactly once.
				FinishedEvent.RaiseEvent(new FinishedEventArgs(search()));
			}
		}.start();
	}

	private boolean search() {
		// LOCATION -> address the answer came from. A device answers more than once, so each
		// description is read once.
		Map<String, String> answers = new LinkedHashMap<String, String>();
		DatagramSocket socket = null;
		try {
			String address = System.getProperty("ssdp.address", "239.255.255.250:1900");
			int colon = address.lastIndexOf(':');
			// The empty line after ST ends the HTTP-style header block that SSDP requires.
			byte[] request = ("M-SEARCH * HTTP/1.1\r\n"
					+ "HOST: " + address + "\r\n"
					+ "MAN: \"ssdp:discover\"\r\n"
					+ "MX: " + MX + "\r\n"
					+ "ST: " + SEARCH_TARGET + "\r\n\r\n").getBytes("US-ASCII");
			socket = new DatagramSocket();
			socket.send(new DatagramPacket(request, request.length,
					InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1))));

			// The same buffer is reused for every answer. That works because each answer is parsed
			// before the next receive; any answer longer than 4096 bytes is cut off.
			byte[] buffer = new byte[4096];
			long end = System.currentTimeMillis() + SEARCH_TIME;
			long left;
			while ((left = end - System.currentTimeMillis()) > 0) {
				// The remaining time is recomputed on every pass, so many answers cannot stretch
				// the search past SEARCH_TIME. left is always at least 1 here, so 0, which would
				// mean wait forever, is never set.
				socket.setSoTimeout((int) left);
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(answer);
				} catch (SocketTimeoutException e) {
					break;
				}
				String location = getHeader(new String(answer.getData(), 0, answer.getLength(), "US-ASCII"), "LOCATION");
				// Answers without a LOCATION are dropped. For a repeated LOCATION the first
				// sender's address is kept.
				if (location != null && !answers.containsKey(location)) {
					answers.put(location, answer.getAddress().getHostAddress());
				}
			}
		} catch (Exception e) {
			Log.w(tag, "M-SEARCH failed", e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}

		// Descriptions are fetched one after another, in the order the answers arrived. An
		// exception thrown by a DeviceFoundEvent listener lands in the same catch as a failed
		// fetch and only skips that device.
		for (Map.Entry<String, String> answer : answers.entrySet()) {
			try {
				FoundDevice device = readDescription(answer.getKey());
				// The address is taken from the datagram's sender, not from the LOCATION URL.
				device.IPAddress = answer.getValue();
				DeviceFoundEvent.RaiseEvent(new DeviceFoundEventArgs(device));
			} catch (Exception e) {
				Log.w(tag, "device description " + answer.getKey(), e);
			}
		}
		return true;
	}

	/**
	 * Value of a header of an SSDP answer, names compared without case; null when absent.
	 */
	private static String getHeader(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private static FoundDevice readDescription(String location) throws IOException, XmlPullParserException {
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT);
		connection.setReadTimeout(HTTP_TIMEOUT);
		InputStream in = null;
		try {
			in = connection.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// With a null encoding the parser works out the charset from the XML itself.
			parser.setInput(in, null);

			// The root device's fields come before those of its embedded devices, so the first
			// text of each element is kept.
			Map<String, String> fields = new HashMap<String, String>();
			String element = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// element is the innermost open tag. It is cleared at every end tag, so text
					// that follows a closed child element is not recorded for the parent.
					element = parser.getName();
				} else if (event == XmlPullParser.END_TAG) {
					element = null;
				} else if (event == XmlPullParser.TEXT && element != null && !fields.containsKey(element)) {
					// Whitespace between tags is also stored, trimmed to "", under the enclosing
					// element's name if that element has no entry yet.
					fields.put(element, parser.getText().trim());
				}
			}

			// Any field missing from the description stays null. IPAddress is filled in by the
			// caller, and TXTVersion is not set here.
			FoundDevice device = new FoundDevice();
			device.UDN = fields.get("UDN");
			device.friendlyName = fields.get("friendlyName");
			device.manufacturer = fields.get("manufacturer");
			device.modelName = fields.get("modelName");
			device.modelNumber = fields.get("modelNumber");
			device.modelDescription = fields.get("modelDescription");
			device.modelURL = fields.get("modelURL");
			device.serialNumber = fields.get("serialNumber");
			return device;
		} finally {
			// The stream is closed and the connection disconnected even when parsing throws; the
			// exception still reaches the caller.
			if (in != null) {
				in.close();
			}
			connection.disconnect();
		}
	}
}
