/*
 * Static front for android.util.Log in which v, d, i, w, e and format write only while the DEBUG
 * flag is on; when it is off they return 0 without logging. The d, i, w and e methods put the
 * calling thread's id in brackets before the message. getStackTraceString, isLoggable, println and
 * getTag pass straight through and ignore the flag. DEBUG is an AtomicBoolean, so initDebugLevel
 * can switch it from any thread. It starts false, so nothing logs until it is switched on.
 */
package com.selrovik.mobile.common.chromecast.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class Log
{
    private static final String TAG = "Log";

    private Log()
    {
        // prohibit instantiation
    }
   
    /**
     * Debug logging switch. Log statements (even if NOT displayed) have a negative effect on
     * performance and should be removed from final code. These should ONLY be used for development
     * purposes.
     */
    public static final AtomicBoolean DEBUG = new AtomicBoolean(false);
   
    /**
     * Takes effect for every later call on any thread, because all level methods read DEBUG on
     * each call.
     */
    public static void initDebugLevel(boolean debug)
    {
        DEBUG.set(debug);
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     * 
     * @return An integer result. See Log.
     */
    public static int v(String tag, String msg)
    {
        // Appending "" turns a null message into "null". Unlike d, i, w and e, this method adds no
        // thread-id prefix.
        return DEBUG.get() ? android.util.Log.v(tag, msg + "") : 0;
    }

    /**
     * Send a VERBOSE log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     * @param tr
     *            Throwable to be logged.
     *
     * @return An integer result. See Log.
     */
    public static int v(String tag, String msg, Throwable tr)
    {
        return DEBUG.get() ? android.util.Log.v(tag, msg + "", tr) : 0;
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     *
     * @return An integer result. See Log.
     */
    public static int d(String tag, String msg)
    {
        if (DEBUG.get()) {
            // For a call on thread 12 with "Connected", the line written is "[12]Connected".
            return android.util.Log.d(tag, "[" + Thread.currentThread().getId() + "]" + msg);
        } else {
            return 0;
        }
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     * @param tr
     *            Throwable to be logged.
     *
     * @return An integer result. See Log.
     */
    public static int d(String tag, String msg, Throwable tr)
    {
        return DEBUG.get() ? android.util.Log.d(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag
     *            Tag for the log.
     * @param format
     *            Pass a format string using Java constants for that format.
     * @param msg
     *            Message object to be formatted.
     *
     * @return An integer result. See Log.
     */
    public static int format(String tag, String format, Object... msg)
    {
        // The cast passes msg as the varargs array itself rather than as one element.
        // String.format runs only when DEBUG is on, so formatting cost and format errors occur
        // only then.
        return DEBUG.get() ? android.util.Log.d(tag, String.format(format, (Object[]) msg)) : 0;
    }

    /**
     * Send an INFO log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     *
     * @return An integer result. See Log.
     */
    public static int i(String tag, String msg)
    {
        // Same thread-id prefix as d, at INFO level.
        return DEBUG.get() ? android.util.Log.i(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send an INFO log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     * @param tr
     *            Throwable to be logged.
     *
     * @return An integer result. See Log.
     */
    public static int i(String tag, String msg, Throwable tr)
    {
        return DEBUG.get() ? android.util.Log.i(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Send a WARNING log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     *
     * @return An integer result. See Log.
     */
    public static int w(String tag, String msg)
    {
        // Same thread-id prefix as d, at WARN level.
        return DEBUG.get() ? android.util.Log.w(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send a WARNING log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     * @param tr
     *            Throwable to be logged.
     *
     * @return An integer result. See Log.
     */
    public static int w(String tag, String msg, Throwable tr)
    {
        return DEBUG.get() ? android.util.Log.w(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Send an ERROR log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     *
     * @return An integer result. See Log.
     */
    public static int e(String tag, String msg)
    {
        // Same thread-id prefix as d, at ERROR level. With DEBUG off, errors are dropped too.
        return DEBUG.get() ? android.util.Log.e(tag, "[" + Thread.currentThread().getId() + "]" + msg) : 0;
    }

    /**
     * Send an ERROR log message.
     *
     * @param tag
     *            Tag for the log.
     * @param msg
     *            Message to print.
     * @param tr
     *            Throwable to be logged.
     *
     * @return An integer result. See Log.
     */
    public static int e(String tag, String msg, Throwable tr)
    {
        return DEBUG.get() ? android.util.Log.e(tag, "[" + Thread.currentThread().getId() + "]" + msg, tr) : 0;
    }

    /**
     * Returns a stack trace for the given exception.
     *
     * @param tr
     *            The throwable to be parsed for stack trace.
     * @return Stack trace in string form.
     */
    public static String getStackTraceString(Throwable tr)
    {
        // Works whether or not DEBUG is on.
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Checks to see whether or not a log for the specified tag is loggable at the specified level.
     *
     * @param tag
     *            the tag to check
     * @param level
     *            The level to check. See constants in {@link android.util.Log}.
     * @return true if the log is loggable, false otherwise.
     */
    public static boolean isLoggable(String tag, int level)
    {
        // Asks android.util.Log only. None of the level methods here consult it; they check DEBUG
        // instead.
        return android.util.Log.isLoggable(tag, level);
    }

    /**
     * Low-level logging call.
     *
     * @param priority
     *            The priority/type of this log message.
     * @param tag
     *            The tag to print.
     * @param msg
     *            The message to log.
     *
     * @return An integer result. See android.util.Log.
     */
    public static int println(int priority, String tag, String msg)
    {
        // Always writes, whatever DEBUG is, and turns a null message into "null".
        return android.util.Log.println(priority, tag, msg + "");
    }

    /**
     * Gets a suitable predetermined tag for the given class name.
     *
     * @param clazz
     *            The class to build the tag for.
     * @return A suitable tag for the given class name.
     */
    public static String getTag(Class<?> clazz)
    {
        // Uses the class's simple name, for example "Log" for this class.
        return clazz.getSimpleName();
    }

}
