/*
 * Gives the older screens one class to call for both the shared string helpers and the firmware
 * version test, which forwards to DownloadMiocrawlerDatabase.
 */
package com.prinetor.util;

import com.selrovik.common.core.miocrawlerdb.DownloadMiocrawlerDatabase;

/**
 * The older screens' name for {@link com.selrovik.common.utils.StringUtils}, whose helpers it
 * inherits, plus the firmware version test they use.
 */
public class StringUtils extends com.selrovik.common.utils.StringUtils {

    /**
     * The constructor is private, so no instance is made; callers use only the static methods.
     */
    private StringUtils() {
    }

    /**
     * True for firmware 1.x below 1.9, as in {@link DownloadMiocrawlerDatabase#isOlderVersion}.
     */
    public static boolean isOlderVersion(String version) {
        return DownloadMiocrawlerDatabase.isOlderVersion(version);
    }
}
