/*
 * Stand-in for a storage device on the LAN as SSDP discovery sees it. It answers an M-SEARCH
 * sent to 127.0.0.1:<port> with a LOCATION pointing at a UPnP device description that it serves
 * over plain HTTP on loopback. The description names the stand-in storage device: address
 * 127.0.0.1, model MyBookLive (one of the models the app accepts without a version probe) and
 * the fixed UDN below. The app's finder reaches it when the system property ssdp.address is
 * "127.0.0.1:" + getPort().
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SsdpResponder {
	public static final String UDN = "uuid:5374616e-6449-6e53-746f-726167650001";
	public static final String FRIENDLY_NAME = "StandInStorage";
	public static final String MODEL_NAME = "MyBookLive";

	private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
			+ "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
			+ "  <device>\n"
			+ "    <deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>\n"
			+ "    <friendlyName>" + FRIENDLY_NAME + "</friendlyName>\n"
			+ "    <manufacturer>Stand-in</manufacturer>\n"
			+ "    <modelDescription>Stand-in network storage</modelDescription>\n"
			+ "    <modelName>" + MODEL_NAME + "</modelName>\n"
			+ "    <modelNumber>" + StandInServer.MODEL + "</modelNumber>\n"
			+ "    <modelURL>http://127.0.0.1/</modelURL>\n"
			+ "    <serialNumber>STANDIN0001</serialNumber>\n"
			+ "    <UDN>" + UDN + "</UDN>\n"
			+ "  </device>\n"
			+ "</root>\n";

	private final DatagramSocket socket;
	private final HttpServer http;

	/**
	 * Binds the SSDP port (0 picks a free one) and an HTTP port for the description, both on
	 * 127.0.0.1. Nothing answers before start().
	 */
	public SsdpResponder(int ssdpPort) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		socket = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/description.xml", exchange -> {
			byte[] body = DESCRIPTION.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		http.start();
		Thread thread = new Thread(this::answer, "SsdpResponder");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		socket.close();
		http.stop(0);
	}

	private void answer() {
		byte[] buffer = new byte[4096];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				socket.receive(request);
				// Any M-SEARCH gets an immediate upnp:rootdevice answer whatever its ST and MX,
				// whereas a UPnP device answers only targets it matches, after a random delay of
				// up to MX seconds.
				if (!new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
					continue;
				}
				byte[] response = ("HTTP/1.1 200 OK\r\n"
						+ "CACHE-CONTROL: max-age=1800\r\n"
						+ "EXT:\r\n"
						+ "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
						+ "SERVER: Linux/1.0 UPnP/1.0 standin/1.0\r\n"
						+ "ST: upnp:rootdevice\r\n"
						+ "USN: " + UDN + "::upnp:rootdevice\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				socket.send(new DatagramPacket(response, response.length, request.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}
}
