package com.selrovik.common.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static wrapper over android.util.Log. Every level method checks DEBUG first. When it is false
 * nothing is logged and 0 is returned; otherwise the platform call's result is returned.
 */
public class Log {

    // ////////////////////////////////////////////////////////////////////////
    // / Final Static
    // ////////////////////////////////////////////////////////////////////////
    private static final String TAG = Log.class.getSimpleName();

    // ////////////////////////////////////////////////////////////////////////
    // / Static member variables
    // ////////////////////////////////////////////////////////////////////////
    public static final AtomicBoolean DEBUG = new AtomicBoolean(true);

    // ////////////////////////////////////////////////////////////////////////
    // / Constructor
    // ////////////////////////////////////////////////////////////////////////
    protected Log() {
    }

    // ////////////////////////////////////////////////////////////////////////
    // / Public methods
    // ////////////////////////////////////////////////////////////////////////
    public static void initDebugLevel(final boolean newValue) {
        // DEBUG is an AtomicBoolean, so a change made on one thread is seen by logging calls on
        // any thread from their next call.
        DEBUG.set(newValue);
    }

    /**
     * Send a {@link #VERBOSE} log message.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        // The "" + msg concatenation turns a null message into the text "null". The v methods add
        // no thread id prefix, unlike d, i, w and e.
        return DEBUG.get() ? android.util.Log.v(tag, "" + msg) : 0;
    }

    /**
     * Send a {@link #VERBOSE} log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
        return DEBUG.get() ? android.util.Log.v(tag, "" + msg, tr) : 0;
    }

    /**
     * Send a {@link #DEBUG} log message.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {

        // Prefixes the calling thread's id in brackets. For example, thread 12 logging "start"
        // writes "[12]start". The concatenation also turns a null msg into "null".
        return DEBUG.get() ? android.util.Log.d(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send a {@link #DEBUG} log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        return DEBUG.get() ? android.util.Log.d(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * same as {@link #d(String, String)}, only simplifies implementation of string formatting
     * 
     * @param tag
     * @param format
     * @param args
     * @return
     */
    public static int format(String tag, String format, Object... args) {
        // No thread id prefix here. String.format runs only when DEBUG is true, so its cost and
        // any IllegalFormatException from a bad pattern occur only then.
        return DEBUG.get() ? android.util.Log.d(tag, String.format(format, args)) : 0;
    }

    /**
     * Send an {@link #INFO} log message.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
        // Same "[threadId]" prefix and DEBUG gate as d.
        return DEBUG.get() ? android.util.Log.i(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send a {@link #INFO} log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
        return DEBUG.get() ? android.util.Log.i(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Send a {@link #WARN} log message.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        return DEBUG.get() ? android.util.Log.w(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send a {@link #WARN} log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(String tag, String msg, Throwable tr) {
        return DEBUG.get() ? android.util.Log.w(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Send an {@link #ERROR} log message.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
        return DEBUG.get() ? android.util.Log.e(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send a {@link #ERROR} log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        return DEBUG.get() ? android.util.Log.e(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Handy function to get a loggable stack trace from a Throwable
     * 
     * @param tr An exception to log
     */
    public static String getStackTraceString(Throwable tr) {
        // Not gated by DEBUG; it always delegates to the platform.
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     * 
     * @param tag The identifier if the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @return whether the tag is loggable at the given level
     */
    public static boolean isLoggable(String tag, int level) {
        // Reflects only the platform's per-tag setting and ignores DEBUG. A false DEBUG still
        // suppresses output even when this returns true.
        return android.util.Log.isLoggable(tag, level);
    }

    /**
     * Low-level logging call.
     * 
     * @param priority The priority/type of this log message
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @return The number of bytes written.
     */
    public static int println(int priority, String tag, String msg) {
        // Not gated by DEBUG: this always writes, and a null msg becomes "null".
        return android.util.Log.println(priority, tag, "" + msg);
    }

    /**
     * Uses the simple name only, so same-named classes in different packages share one tag. An
     * anonymous class gives an empty tag.
     */
    public static String getTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
