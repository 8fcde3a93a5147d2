/*
 * Each of the three static parsers reads the stream as UTF-8 with a pull parser and walks the
 * events until END_DOCUMENT. It matches tag names at START_TAG regardless of nesting and reads
 * each element's text with nextText. A tag that occurs more than once keeps its last value, except
 * in getFileSize, which returns at the first size. Parse and read errors are thrown to the caller.
 */
package com.prinetor.util;

import android.net.Uri;
import android.util.Xml;

import com.prinetor.Preferences;
import com.prinetor.core.CacheDBManager;
import com.prinetor.model.NasDevice;
import com.prinetor.model.Status;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull parsers for the XML answers of the Orion REST API (format=xml).
 */
public class PullParseService {

	private PullParseService() {
	}

	/**
	 * Parses a miocrawler_status answer (mdate, desc, mc_version, etype) into a Status. An mdate
	 * that is not a number counts as 0.
	 */
	public static Status getStatusResult(InputStream inputStream) throws IOException,
			XmlPullParserException {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(inputStream, "UTF-8");
		int mdate = 0;
		String desc = null;
		String version = null;
		String etype = null;
		// Tags are matched at any depth, so a nested element with the same name is read too.
		for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xmlPullParser.getName();
				if ("mdate".equals(name)) {
					try {
						// Trimmed before parsing, so " 17 " gives 17.
						mdate = Integer.parseInt(xmlPullParser.nextText().trim());
					} catch (NumberFormatException e) {
						mdate = 0;
					}
				} else if ("desc".equals(name)) {
					desc = xmlPullParser.nextText();
				} else if ("mc_version".equals(name)) {
					version = xmlPullParser.nextText();
				} else if ("etype".equals(name)) {
					etype = xmlPullParser.nextText();
				}
			}
		}
		return new Status(mdate, desc, version, etype);
	}

	/**
	 * Parses a device_user_activation answer into a new Orion device, or returns null when its
	 * status is not "success". The device is named after the first part of device_subdomain; its
	 * subdomain is device_subdomain under the domain of the Orion server, with ":port" added
	 * unless the https port is 443.
	 */
	public static NasDevice getActivationResult(InputStream inputStream, String technologyVersion,
			String helpLink, String deviceType, String iconPath) throws IOException,
			XmlPullParserException {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(inputStream, "UTF-8");
		String status = null;
		String deviceId = null;
		String deviceUserId = null;
		String deviceUserAuth = null;
		String deviceSubdomain = null;
		String httpsPort = null;
		for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = xmlPullParser.getName();
				if ("status".equals(name)) {
					status = xmlPullParser.nextText();
				} else if ("device_id".equals(name)) {
					deviceId = xmlPullParser.nextText();
				} else if ("device_user_id".equals(name)) {
					deviceUserId = xmlPullParser.nextText();
				} else if ("device_user_auth".equals(name)) {
					deviceUserAuth = xmlPullParser.nextText();
				} else if ("device_subdomain".equals(name)) {
					deviceSubdomain = xmlPullParser.nextText();
				} else if ("https_port".equals(name)) {
					httpsPort = xmlPullParser.nextText();
				}
			}
		}
		// status is compared ignoring case. A missing or empty device_subdomain also gives null.
		if (!"success".equalsIgnoreCase(status) || StringUtils.isEmpty(deviceSubdomain)) {
			return null;
		}

		int index = deviceSubdomain.indexOf('.');
		// "nas1.one" gives "nas1". With no dot, or a dot only at index 0, the whole subdomain is
		// the name.
		String deviceName = index > 0 ? deviceSubdomain.substring(0, index) : deviceSubdomain;

		StringBuilder subdomain = new StringBuilder(deviceSubdomain);
		// Only the last two labels of the Orion host are used. Host "srv.one.two" and subdomain
		// "nas1" give "nas1.one.two".
		String host = Uri.parse(Preferences.getInstance().getOrionURL()).getHost();
		if (host != null) {
			String[] parts = host.split("\\.");
			// A host with a single label adds nothing.
			if (parts.length >= 2) {
				subdomain.append('.').append(parts[parts.length - 2]).append('.').append(parts[parts.length - 1]);
			}
		}
		// The port is trimmed: "8443" appends ":8443", while "443" or an empty value appends
		// nothing.
		if (!StringUtils.isEmpty(httpsPort) && !"443".equals(httpsPort.trim())) {
			subdomain.append(':').append(httpsPort.trim());
		}

		return new NasDevice(CacheDBManager.ORION_USERNAME, Preferences.getInstance().getOrionServerType(),
				deviceName, deviceId, deviceUserId, deviceUserAuth, subdomain.toString(), null,
				helpLink, technologyVersion, 0, deviceType, iconPath);
	}

	/**
	 * Returns the size text of a file answer, or null when it has none.
	 */
	public static String getFileSize(InputStream inputStream) throws IOException,
			XmlPullParserException {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(inputStream, "UTF-8");
		for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser.next()) {
			if (event == XmlPullParser.START_TAG && "size".equals(xmlPullParser.getName())) {
				// Returns at the first size element, trimmed; later ones are never read.
				return xmlPullParser.nextText().trim();
			}
		}
		return null;
	}
}
