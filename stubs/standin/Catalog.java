/*
 * Stand-in helper: what the stand-in storage device (StandInServer) knows of its disk, read from
 * the photo folder at the moment it is asked: the photos in it, its newest change, the SQLite
 * catalogs it hands out (the device's miodb, and the older cloud service's database of the same
 * folder), thumbnails scaled down from the real images and placeholder device-type icons.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.imageio.ImageIO;

final class Catalog {
	/** The device's volume root; catalog folder names are full paths below it. */
	static final String VOLUME = "/shares/";
	/** The share the older service's catalog names its folder by. */
	static final String OLDER_SHARE = "/shares/Public/Shared Pictures/";
	private static final String[] PHOTO_TYPES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	private Catalog() {
	}

	static boolean isPhoto(File f) {
		String name = f.getName().toLowerCase();
		for (String type : PHOTO_TYPES) {
			if (name.endsWith(type)) {
				return f.isFile() && !name.startsWith(".");
			}
		}
		return false;
	}

	/** Children in name order, hidden ones (leading '.') left out. */
	static File[] children(File dir) {
		File[] list = dir.listFiles(f -> !f.getName().startsWith("."));
		if (list == null) {
			return new File[0];
		}
		Arrays.sort(list);
		return list;
	}

	static List<File> photos(File dir) {
		List<File> photos = new ArrayList<>();
		for (File f : children(dir)) {
			if (f.isDirectory()) {
				photos.addAll(photos(f));
			} else if (isPhoto(f)) {
				photos.add(f);
			}
		}
		return photos;
	}

	static long seconds(File f) {
		return f.lastModified() / 1000;
	}

	/** Newest modification time, in seconds, of dir and of everything under it. */
	static long newest(File dir) {
		long newest = seconds(dir);
		for (File f : children(dir)) {
			newest = Math.max(newest, f.isDirectory() ? newest(f) : seconds(f));
		}
		return newest;
	}

	static String photoTypes(File dir) {
		TreeSet<String> types = new TreeSet<>();
		for (File f : photos(dir)) {
			types.add(f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase());
		}
		return String.join(",", types);
	}

	/**
	 * The folder's catalog as the bytes of an SQLite file. The device's form (older false) has
	 * Folders(folder_id, name, parent_folder_id, modified_date, crawler_start_time, volume),
	 * Files(file_id, folder_id, name, modified_date, created_date) and Status(mdate, desc, etype,
	 * mc_version); the app adds its own columns after the download. Folder names are full paths
	 * on the volume ending in '/', e.g. "/shares/Public/Trips/"; the volume root "/shares/" is
	 * folder 1, the only one with parent -1. The older service's form (older true) has
	 * Folders(id, name, mdate, parent), Files(parent, name, mdate, cdate) and Status(mdate, error,
	 * file_types, version, db_size); its names start with OLDER_SHARE, which the app turns into
	 * "/" + device name, and its root folder 1 has parent 0. Times are in seconds.
	 */
	static byte[] database(File root, boolean older, String version) throws IOException {
		File file = File.createTempFile("standin", ".db");
		try {
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties());
					Statement st = c.createStatement()) {
				if (older) {
					st.execute("CREATE TABLE Folders (id INTEGER PRIMARY KEY, name TEXT, mdate INTEGER, parent INTEGER)");
					st.execute("CREATE TABLE Files (parent INTEGER, name TEXT, mdate INTEGER, cdate INTEGER)");
					st.execute("CREATE TABLE Status (mdate INTEGER, error TEXT, file_types TEXT, version TEXT, db_size INTEGER)");
				} else {
					st.execute("CREATE TABLE Folders (folder_id INTEGER PRIMARY KEY, name TEXT, parent_folder_id INTEGER,"
							+ " modified_date INTEGER, crawler_start_time INTEGER, volume TEXT)");
					st.execute("CREATE TABLE Files (file_id INTEGER PRIMARY KEY, folder_id INTEGER, name TEXT,"
							+ " modified_date INTEGER, created_date INTEGER)");
					st.execute("CREATE TABLE Status (mdate INTEGER, \"desc\" TEXT, etype TEXT, mc_version TEXT)");
				}
				c.setAutoCommit(false);
				try (PreparedStatement folder = c.prepareStatement(older
						? "INSERT INTO Folders (id, name, parent, mdate) VALUES (?, ?, ?, ?)"
						: "INSERT INTO Folders (folder_id, name, parent_folder_id, modified_date, crawler_start_time, volume)"
								+ " VALUES (?, ?, ?, ?, ?, ?)");
						PreparedStatement photo = c.prepareStatement(older
								? "INSERT INTO Files (parent, name, mdate, cdate) VALUES (?, ?, ?, ?)"
								: "INSERT INTO Files (folder_id, name, modified_date, created_date) VALUES (?, ?, ?, ?)");
						PreparedStatement status = c.prepareStatement(older
								? "INSERT INTO Status (mdate, error, file_types, version, db_size) VALUES (?, '', ?, ?, 0)"
								: "INSERT INTO Status (mdate, \"desc\", etype, mc_version) VALUES (?, 'idle', '', ?)")) {
					walk(root, older ? OLDER_SHARE : VOLUME, older ? 0 : -1, new int[1], folder, photo, older);
					status.setLong(1, newest(root));
					status.setString(2, older ? photoTypes(root) : version);
					if (older) {
						status.setString(3, version);
					}
					status.executeUpdate();
				}
				c.commit();
				if (older) {
					c.setAutoCommit(true);
					st.execute("UPDATE Status SET db_size = " + file.length());
				}
			}
			return Files.readAllBytes(file.toPath());
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			file.delete();
		}
	}

	private static void walk(File dir, String name, long parent, int[] ids, PreparedStatement folder,
			PreparedStatement photo, boolean older) throws SQLException {
		int id = ++ids[0];
		folder.setInt(1, id);
		folder.setString(2, name);
		folder.setLong(3, parent);
		folder.setLong(4, seconds(dir));
		if (!older) {
			folder.setLong(5, System.currentTimeMillis() / 1000);
			folder.setString(6, VOLUME);
		}
		folder.executeUpdate();
		for (File f : children(dir)) {
			if (f.isDirectory()) {
				walk(f, name + f.getName() + "/", id, ids, folder, photo, older);
			} else if (isPhoto(f)) {
				photo.setInt(1, id);
				photo.setString(2, f.getName());
				photo.setLong(3, seconds(f));
				photo.setLong(4, seconds(f));
				photo.executeUpdate();
			}
		}
	}

	/** The image scaled down to fit size x size (never up), as JPEG; null if it is no image. */
	static byte[] scaled(File image, int size) throws IOException {
		BufferedImage src = ImageIO.read(image);
		if (src == null) {
			return null;
		}
		double k = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * k));
		int h = Math.max(1, (int) Math.round(src.getHeight() * k));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return encode(dst, "jpg");
	}

	/** A placeholder device-type icon: a drive shape in a colour taken from the name. */
	static byte[] icon(String name) throws IOException {
		BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRoundRect(16, 32, 96, 64, 16, 16);
		g.setColor(Color.WHITE);
		g.fillOval(88, 76, 10, 10);
		g.dispose();
		return encode(img, "png");
	}

	private static byte[] encode(BufferedImage img, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
