/*
 * Static helpers for big-endian conversion between int or long values and byte arrays, and between
 * Date values and whole-second Unix timestamps through the default Calendar and time zone. toBytes
 * and toInt or toLong undo each other over the first 4 or 8 bytes.
 */
package com.prinetor.util;

import java.util.Calendar;
import java.util.Date;

public class Converter {
	
	private static String TAG = "Converter";

	private Converter() {
	}

	/**
     * Convert an integer value to bytes
     * @return byte array
     */
    public static byte[] toBytes(int val) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++){
            // Most significant byte first: 0x01020304 becomes {1, 2, 3, 4}, and the cast keeps
            // only the low 8 bits of each shifted value.
            b[i] = (byte)(val >>> (3 - i) * 8);
        }
        return b;
    }
	
    /**
     * convert byte buffer to integer. 
     * @return integer
     */
    public static int toInt(byte[] buff) {
        // Only the first 4 bytes are read; longer buffers are accepted and the rest is ignored.
        if (buff.length < 4) {
        	Log.e(TAG, "Buffer length < size of Integer");
            throw new IllegalArgumentException();
        }
        
        int ret = 0;
        for (int i = 0; i < 4; i++) {
            // Masking with 0xff stops sign extension, so a byte of 0xFF adds 255 rather than -1 to
            // the result.
            ret |= (buff[i] & 0xff) << ((4 - i - 1) * 8);
        }
        return ret;
    }
	
    /**
     * Convert a long value to bytes
     * @return byte array
     */
    public static byte[] toBytes(long val) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++){
            b[i] = (byte)(val >>> (7 - i) * 8);
        }
        return b;
    }
    
    /**
     * convert byte buffer to long. 
     * @return long
     */
    public static long toLong(byte[] buff) {
        if (buff.length < 8) {
        	Log.e(TAG, "Buffer length < size of Long");
            throw new IllegalArgumentException();
        }
        
        long ret = 0;
        for (int i = 0; i < 8; i++) {
            // The cast to long comes before the shift because an int shift distance is taken mod
            // 32, so shifting by 56 would otherwise act as a shift by 24.
            ret |= ((long) (buff[i] & 0xff)) << ((8 - i - 1) * 8);
        }
        return ret;
    }
    
    /**
     * convert Long(timestamp in seconds) into Date 
     * @param date timestamp in seconds
     * @return the Date
     */
    public static Date converLongSecondToDate(long date){
	    Calendar cal = Calendar.getInstance();
	    // Multiplying in long keeps large timestamps from overflowing: 1 second becomes 1000
	    // milliseconds after the epoch.
	    cal.setTimeInMillis(((long) date) * 1000);
	    Date d = cal.getTime();
	    return d;
    }
    
    /**
     * convert Date into Long(timestamp in seconds) 
     * @param date
     * @param startOrNot true if time is indicating the start of a day, else for the end of a day.
     * @return value in seconds
     */
    public static long converDateToLongSecond(Date date, boolean startOrNot){
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    // The time of day is set in the default time zone; milliseconds are left as they were, but
	    // the division by 1000 drops them for times after the epoch, so the start case gives
	    // exactly midnight.
	    if(startOrNot){
		   cal.set(Calendar.HOUR_OF_DAY, 0);
		   cal.set(Calendar.MINUTE, 0);
		   cal.set(Calendar.SECOND, 0);
	    }else {
		   cal.set(Calendar.HOUR_OF_DAY, 23);
		   cal.set(Calendar.MINUTE, 59);
		   cal.set(Calendar.SECOND, 59);
	    }
	    return cal.getTimeInMillis() / 1000;
    }
    
    /**
     * convert Date into Long(timestamp in seconds) 
     * @param date
     * @return value in seconds
     */
    public static long converDateToLongSeconds(Date date){
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    return cal.getTimeInMillis() / 1000;
    }
}
