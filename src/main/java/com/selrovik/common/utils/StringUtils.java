/*
 * Stateless static helpers. toHex and toBytes are inverses built around the HEX table, and
 * getMD5HashCode feeds toHex. versionCompare depends on split keeping empty parts, so "1..2" still
 * lines up position by position.
 */
package com.selrovik.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * String helpers: empty and equality tests, hex and MD5 text, literal splitting, escaping for
 * LIKE patterns written with ESCAPE '/', dates for folder names and dotted version comparison.
 */
public class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    protected StringUtils() {
    }

    /**
     * True for null or "". Blank text such as " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe equals: two nulls are equal, null and "" are not.
     */
    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * Lower-case hex, two characters a byte: {0x0f, (byte) 0xa0} gives "0fa0". Null gives null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0x0f after the shift strips the sign bits of a negative byte: (byte) 0xa0 >> 4
            // is -6, which masks to 10, giving 'a'.
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reverses toHex, in either case. An odd length or a non-hex character throws
     * IllegalArgumentException. Null gives null.
     */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit returns -1 for a character that is not hex, and the check below
            // catches that.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // A high of 0xa and a low of 0x0 give 0xa0, which is stored as the byte -96.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    public static byte[] hexToBytes(String hex) {
        return toBytes(hex);
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex characters. Null is hashed as "null".
     */
    public static String getMD5HashCode(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return toHex(md5.digest(String.valueOf(str).getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped because MD5 and UTF-8 are required on every Java
            // platform.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits on the literal separator (no regular expression) and keeps every field, empty ones
     * included: ("a..b.", ".") gives ["a", "", "b", ""]. Null text gives null.
     */
    public static String[] split(String str, String separator) {
        if (str == null) {
            return null;
        }
        List<String> fields = new ArrayList<String>();
        int start = 0;
        int index;
        // Each search starts after the previous match, so a separator at the very end gives a
        // trailing empty field.
        while ((index = str.indexOf(separator, start)) >= 0) {
            fields.add(str.substring(start, index));
            start = index + separator.length();
        }
        // This is the tail after the last separator, or the whole string when no separator is
        // found: ("abc", ".") gives ["abc"].
        fields.add(str.substring(start));
        return fields.toArray(new String[fields.size()]);
    }

    /**
     * Makes text safe inside a quoted SQL literal used as a LIKE pattern with ESCAPE '/': the
     * escape '/' and the wildcards '%' and '_' get a '/' before them, and a quote is doubled. For
     * example "50%_a'b/" gives "50/%/_a''b//".
     */
    public static String toSqliteStr(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // '/' itself is escaped too; otherwise a '/' in the text would escape the character
            // after it in the pattern.
            if (c == '/' || c == '%' || c == '_') {
                sb.append('/');
            } else if (c == '\'') {
                sb.append('\'');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Formats a time as "yyyy-MM-dd" in the default time zone. The time is in seconds; a value
     * with more than maxSecondDigits digits is taken as milliseconds.
     */
    public static String getDateString(long time, int maxSecondDigits) {
        // The digit count decides the unit: with maxSecondDigits 10, 86400 is read as seconds and
        // becomes 86400000 ms, while a 13-digit value is kept as milliseconds.
        long millis = String.valueOf(time).length() > maxSecondDigits ? time : time * 1000L;
        // A new SimpleDateFormat is made on each call, since instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    /**
     * Compares dotted versions part by part as numbers, a missing part counting as 0: "1.10" is
     * above "1.9", and "2.0" equals "2". Digits are read from the start of each part, so "3b"
     * counts as 3 and a part without digits as 0. Returns a positive number, 0 or a negative one.
     */
    public static int versionCompare(String version1, String version2) {
        // Null compares like an empty version, whose single part counts as 0, so null equals "0".
        String[] parts1 = split(version1 == null ? "" : version1.trim(), ".");
        String[] parts2 = split(version2 == null ? "" : version2.trim(), ".");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long value1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long value2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (value1 != value2) {
                // Only 1, -1 or 0 are returned. For "1.10" against "1.9", the first parts tie at
                // 1, then 10 > 9 gives 1.
                return value1 > value2 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        long value = 0;
        String text = part.trim();
        for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); i++) {
            // Stops at the first character that is not a digit: "12rc3" gives 12.
            value = value * 10 + Character.digit(text.charAt(i), 10);
        }
        return value;
    }
}
