/*
 * Converts int and long values to and from big-endian byte arrays, and converts between
 * Unix-second timestamps and Date values using the default Calendar and time zone. The byte
 * helpers round-trip, so toInt(toBytes(x)) == x and toLong(toBytes(x)) == x.
 */
package com.selrovik.common.utils;

import java.util.Calendar;
import java.util.Date;

public class Converter {

	private static String TAG = "Converter";
	/**
	 * prevent instantiate this class<br>
	 * 
	 */
	private Converter() {
	}

	public static byte[] toBytes(int i) {
		byte[] result = null;
		final int fixedBytes = 4;
		result = new byte[fixedBytes];
		for (int j = 0; j < fixedBytes; j++) {
			// Writes the most significant byte first. For 0x01020304, j=0 shifts by 24 to give
			// 0x01 and j=3 shifts by 0 to give 0x04, so the result is {1,2,3,4}. The byte cast
			// keeps only the low 8 bits.
			result[j] = (byte) (i >>> ((fixedBytes - j - 1) * 8));
		}
		return result;
	}

	public static int toInt(byte[] bt) {
		int result = 0;
		final int fixedBytes = 4;

		// Only the first four bytes are read, and any bytes after them are ignored.
		if(bt.length < fixedBytes){
			Log.e(TAG, "Buffer length < size of Integer");
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < fixedBytes; ++i) {
			result |= (bt[i] & 0xFF) << ((fixedBytes - i - 1) * 8);
		}
		return result;
	}

	public static byte[] toBytes(long i) {
		byte[] result = null;
		final int fixedBytes = 8;
		result = new byte[fixedBytes];
		for (int j = 0; j < fixedBytes; j++) {
			result[j] = (byte) (i >>> ((fixedBytes - j - 1) * 8));
		}
		return result;
	}

	public static long toLong(byte[] bt) {
		long result = 0L;
		final int fixedBytes = 8;

		if(bt.length < fixedBytes){
			Log.e(TAG, "Buffer length < size of Long");
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < fixedBytes; ++i) {
			// The value is cast to long before the shift because an int shifted by 56 would have
			// its shift masked to 24, which corrupts the result.
			result |= ((long) (bt[i] & 0xFF)) << ((fixedBytes - i - 1) * 8);
		}
		return result;
	}

	public static Date converLongSecondToDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(1000L * time);
		Date date = calendar.getTime();
		return date;
	}

	public static long converDateToLongSecond(Date date, boolean startOrNot) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		if (startOrNot) { // start date
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		} else { // end date
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
		}
		// MILLISECOND is never reset, but dividing by 1000 drops it, so the end-of-day value is
		// exactly 23:59:59 local time.
		long time = calendar.getTimeInMillis() / 1000L;
		return time;
	}

	public static long converDateToLongSeconds(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		long time = calendar.getTimeInMillis() / 1000L;
		return time;
	}
}
