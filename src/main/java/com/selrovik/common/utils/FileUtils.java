/*
 * Static helpers for '/'-separated paths, built around fix: getParent and getName normalise with
 * it first, so doubled or trailing separators do not change their answers. The other helpers
 * delete files by name prefix, read the sizes of external storage and turn byte counts into a
 * percentage.
 */
package com.selrovik.common.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * File helpers of the library layer. The ones shared with the older screens (getExtName, concat,
 * sumSize, deleteAll, compareByteArray ...) are inherited from {@link com.prinetor.util.FileUtils};
 * this adds the '/'-separated path helpers used for device paths and cache files.
 */
public class FileUtils extends com.prinetor.util.FileUtils {
    private static final String tag = Log.getTag(FileUtils.class);

    private FileUtils() {
    }

    /**
     * Joins the non-empty parts with '/', writing one separator at each join: ("/", "a", null,
     * "b/", "/c") gives "/a/b/c".
     */
    public static String appendFilePath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.length() == 0) {
                continue;
            }
            // Separators are handled only between parts, so a leading '/' on the first part and a
            // trailing '/' on the last part are kept: ("a/", "b/") gives "a/b/".
            if (sb.length() > 0) {
                boolean endsWithSeparator = sb.charAt(sb.length() - 1) == '/';
                boolean startsWithSeparator = part.charAt(0) == '/';
                if (endsWithSeparator && startsWithSeparator) {
                    // Only one leading '/' is dropped, so ("a/", "//b") gives "a//b".
                    part = part.substring(1);
                } else if (!endsWithSeparator && !startsWithSeparator) {
                    sb.append('/');
                }
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Tidies a device path: runs of '/' become one and a trailing '/' is dropped, except for the
     * root. "//Public//a/" gives "/Public/a". Null gives null.
     */
    public static String fix(String path) {
        if (path == null) {
            return null;
        }
        // Any run of two or more slashes becomes one: "a///b" gives "a/b".
        String result = path.replaceAll("/{2,}", "/");
        // The length() > 1 test keeps a lone "/" as the root.
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The parent of a '/'-separated path: "/a/b" gives "/a", "/a" gives "/", and "/", "a" or null
     * give null. A trailing '/' is ignored.
     */
    public static String getParent(String path) {
        String fixed = fix(path);
        if (fixed == null || fixed.equals("/")) {
            return null;
        }
        int index = fixed.lastIndexOf('/');
        if (index < 0) {
            return null;
        }
        // An index of 0 means the only '/' is the leading one, so the parent is the root.
        return index == 0 ? "/" : fixed.substring(0, index);
    }

    /**
     * The last part of a '/'-separated path: "/a/b/" gives "b" and "/" gives "". Null gives null.
     */
    public static String getName(String path) {
        String fixed = fix(path);
        if (fixed == null) {
            return null;
        }
        // lastIndexOf returns -1 when there is no '/', so the whole string comes back: "a" gives
        // "a".
        return fixed.substring(fixed.lastIndexOf('/') + 1);
    }

    /**
     * Deletes the files directly in folder whose names start with prefix. A missing folder is
     * left alone.
     */
    public static void deleteFileOnFolder(File folder, String prefix) {
        // listFiles returns null when folder is missing or is not a directory, and that ends the
        // method quietly.
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null || prefix == null) {
            return;
        }
        for (File file : files) {
            // Subfolders are skipped even when their names match. A failed delete is logged and
            // the loop carries on.
            if (file.isFile() && file.getName().startsWith(prefix) && !file.delete()) {
                Log.w(tag, "cannot delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Sizes of the external storage, or null when it is not mounted or cannot be read.
     */
    public static StatFs getSdcardStatFs() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // Any failure here, such as a path that StatFs cannot read, falls through to null.
                return new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
        } catch (Exception e) {
            Log.w(tag, "getSdcardStatFs", e);
        }
        return null;
    }

    /**
     * Percentage of current in total, from 0 to 100: (512, 2048) gives 25. A total of 0 or less
     * gives 0.
     */
    public static int toProgress(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        // Clamped to 0..100, so a current above total gives 100 and a negative current gives 0.
        // current * 100 is computed as a long, so large byte counts do not overflow an int.
        return (int) Math.max(0, Math.min(100, current * 100 / total));
    }
}
