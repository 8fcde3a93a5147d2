/*
 * Gives ShadowStatFs known storage stats so the cache-size choices come from a known card size.
 * The test then chooses sizes through the preference's list dialog and checks the stored value,
 * adds cache files with addCache, and waits for the trimming thread to show which files remain.
 * clickRow and addCache are package-visible and are also used by SettingActivityClearTest.
 */
package com.prinetor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinetor.Preferences;
import com.prinetor.PrineTorApplication;
import com.selrovik.common.base.cache.CacheSizeManager;
import com.selrovik.common.base.cache.model.Cache;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The cache sizes offered come from the storage size, one above the free space is refused,
 * and the size chosen is the one the cache trimming keeps to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * 1024 cubed is 1073741824 bytes. The long literal keeps products such as 8 * GB from
	 * overflowing int.
	 */
	private static final long GB = 1024L * 1024 * 1024;

	@Test
	public void chosenCacheSizeIsCheckedAgainstFreeSpaceAndUsedByTrimming() throws Exception {
		// an 8 GB card with 4 GB free: the list is 1, 3, 5 and 8 GB
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (8 * GB / 4096), (int) (4 * GB / 4096), (int) (4 * GB / 4096));
		PrineTorApplication.getInstance().initialize();
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// 5 GB is above the 4 GB free, so the choice is refused and the stored value stays 1.
		chooseCacheSize(activity, "5");
		assertEquals("1", Preferences.getInstance().getCacheSize());
		// 3 GB fits within the free space, so it is stored.
		chooseCacheSize(activity, "3");
		assertEquals("3", Preferences.getInstance().getCacheSize());

		// 2 GB cached stays (the former 500 MB limit would have cut it); 3.5 GB is trimmed, the
		// older file first
		CacheSizeManager cache = PrineTorApplication.cacheSizeManager;
		// The first file is 2 GB with the older modified time; it stays while it is under the 3 GB
		// limit.
		File first = addCache(cache, "first.jpg", 2 * GB, 1000000000000L);
		assertTrue(first.exists());
		// Adding 1.5 GB brings the total to 3.5 GB, over the 3 GB limit, so trimming starts.
		File second = addCache(cache, "second.jpg", 3 * GB / 2, 1100000000000L);
		// Waits up to 10 s for the trimming thread before checking which files remain.
		cache.cutCacheThread.join(10000);
		assertFalse(first.exists());
		assertTrue(second.exists());
		// 3 GB times 8/10 is about 2.4 GB. Removing the older 2 GB file leaves 1.5 GB, which is
		// under that target.
		assertTrue(cache.sumCacheSize.get() <= 3 * GB * 8 / 10);
	}

	/** Clicks the row of the preference with that key. */
	static void clickRow(SettingActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity with the Preference object, and the row's view is built
			// with no view to reuse. Every matching row is clicked, then the main looper is idled
			// so the click's dialog is showing on return.
			if (rows.getItem(i) == activity.findPreference(key)) {
				rows.getView(i, null, list).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the cache size row, then the entry of that value in the list dialog. */
	private static void chooseCacheSize(SettingActivity activity, String value) {
		clickRow(activity, "cacheSize");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = dialog.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Dialog entries are labelled with the value followed by " GB", as in "3 GB".
			if (entries.getItem(i).toString().equals(value + " GB")) {
				shadowOf(dialog.getListView()).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A cached photo as the download manager records it: a file under the cache root. */
	static File addCache(CacheSizeManager manager, String name, long size, long modified) throws Exception {
		// Files go into a "device" folder under the cache directory, the same name recorded as
		// division1.
		File file = new File(new File(PrineTorApplication.cacheDirManager.mCacheDir, "device"), name);
		file.getParentFile().mkdirs();
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			// setLength sets the size without writing data, so multi-gigabyte files cost little
			// real space on file systems that support sparse files.
			sparse.setLength(size);
		}
		file.setLastModified(modified);
		Cache cache = new Cache();
		cache.division1 = "device";
		cache.cacheFileName = file.getAbsolutePath();
		// Size and time are read back from the file after setLastModified, so the record matches
		// the file on disk.
		cache.fileSize = file.length();
		cache.modifiedTime = file.lastModified();
		manager.addCache(cache);
		return file;
	}
}
