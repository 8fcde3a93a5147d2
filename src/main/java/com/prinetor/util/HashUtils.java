/*
 * Delegates to StringUtils.getMD5HashCode; the private constructor keeps the class static-only.
 */
package com.prinetor.util;

/**
 * Names cache files after a hash of their key.
 */
public class HashUtils {

    private HashUtils() {
    }

    /**
     * The MD5 of the text as 32 lower-case hex characters.
     */
    public static String hash(String text) {
        return StringUtils.getMD5HashCode(text);
    }
}
