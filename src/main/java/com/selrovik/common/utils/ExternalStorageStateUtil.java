/*
 * Lists storage mount points by scanning /proc/mounts, then keeps only those that exist and can be
 * read. getStorageListFromMountTab does the parsing and always appends the primary external
 * storage directory. getAllExternalStorages removes duplicates and unreadable paths. Errors are
 * swallowed, so the result may be empty but is never null.
 */
package com.selrovik.common.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExternalStorageStateUtil {

	public static List<String> getAllExternalStorages() {
		List<String> externalStorages = new ArrayList<String>();
		try {
			List<String> mountTabList = getStorageListFromMountTab();
			if (mountTabList != null) {
				for (String element : mountTabList) {
					if (!externalStorages.contains(element)) {
						File file = new File(element);
						if (file.exists() && file.canRead()) {
							externalStorages.add(element);
						}
					}
				}
			}

		} catch (Exception e) {
		}

		return externalStorages;

	}

	private static List<String> getStorageListFromMountTab() {
		List<String> mountList = new ArrayList<String>();

		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = bufReader.readLine()) != null) {
				// Only lines that mention vfat, /mnt, fuse or exfat anywhere are considered, and
				// the second space-separated field is the mount point.
				if (line.contains("vfat") || line.contains("/mnt") || line.contains("fuse") || line.contains("exfat")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					// skip the device name
					tokens.nextToken();
					// A line with fewer than two fields throws here. The outer catch then ends the
					// scan but keeps the paths already found.
					String mountPoint = tokens.nextToken(); 
					if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
						mountList.add(mountPoint);
						continue;
					}
					
					// Other candidates are kept only if they are backed by a vold block device
					// outside secure, asec, obb, device-mapper and tmpfs mounts, or by /dev/fuse.
					if (line.contains("/dev/block/vold")) {
						if (!line.contains("/mnt/secure")
								&& !line.contains("/mnt/asec")
								&& !line.contains("/mnt/obb")
								&& !line.contains("/dev/mapper")
								&& !line.contains("tmpfs")) {
							mountList.add(mountPoint);
						}
					} else if (line.contains("/dev/fuse")) {
						mountList.add(mountPoint);
					}
					
				}
			}
		} catch (Exception e) {
		} finally {
			if(bufReader != null){
				try {
					bufReader.close();
				} catch (Exception e) {
				}
			}			
		}
		
		// add Env directory as default
		String envStoragePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Added even if the scan failed or skipped it, so the primary storage is always a
		// candidate.
		if(!mountList.contains(envStoragePath)){
			mountList.add(envStoragePath);
		}

		return mountList;
	}
}
