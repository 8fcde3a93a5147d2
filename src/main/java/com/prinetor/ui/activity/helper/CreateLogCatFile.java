package com.prinetor.ui.activity.helper;

import android.os.Environment;
import android.text.TextUtils;

import com.selrovik.common.utils.Log;

import java.io.File;
import java.io.IOException;

/**
 * Debug log file: logcat keeps copying the log into the named file on external storage until
 * another name is set (an empty name just stops it) or the process ends.
 */
public class CreateLogCatFile {
	private static final String tag = Log.getTag(CreateLogCatFile.class);

	private static Process logcat;

	public static synchronized void startCopyingLogCat(String fileName) {
		if (logcat != null) {
			logcat.destroy();
			logcat = null;
		}
		if (TextUtils.isEmpty(fileName)) {
			return;
		}
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		try {
			logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "-f", file.getAbsolutePath() });
			Log.i(tag, "copying logcat to " + file);
		} catch (IOException e) {
			Log.e(tag, "copying logcat to " + file, e);
		}
	}
}
