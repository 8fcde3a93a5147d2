/*
 * Times operations and appends the results as CSV lines to a dated file under /sdcard/. A
 * StopWatch starts with a begin overload and finishes with the matching end overload. doEnd then
 * computes the elapsed milliseconds, logs slow runs and passes a line to the shared static cache.
 * A snapshot of that cache, taken under its own lock, is written by a pool task under a file lock,
 * after which old StopWatch_ files are trimmed. One static switch, set by the first constructor or
 * by setEnableStopWatch, turns all of this on or off.
 */
package com.selrovik.common.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StopWatch {
    /**
     * Read only by the first constructor call; the string "true" enables logging.
     */
    public static String appStopWatch = "false";
    private static final String SDCARD_WD2GO = "/sdcard/";

    private static final String tag = "StopWatch";

    private long startTimeNano = 0;
    private long stopTimeNano = 0;
    private long elapsedTime = 0;
    private String prefix = "";
    private boolean running = false;
    private String extraProperties;
    private boolean withArgument;
    private Date startTime;
    private static Boolean ENABLE_PERFORMANCE_LOGGING = null;
    /**
     * The number of cached lines after which a non-forced write flushes; it is randomized once in
     * the static block.
     */
    private static int MAX_WRITE = 20;
    /**
     * The highest number of StopWatch_ files that rolloverLog keeps in the directory.
     */
    private static int MAX_STOPWATCH_FILE_COUNT = 5;

    // date formatter
    private static SimpleDateFormat simpleTimeFormat;
    public static StringBuffer cacheBuffer;
    public static int writeCount;
    static {
        // Scales the limit by a factor in [1, 2), so it lands between 20 and 39; a random value of
        // 0.5 gives 30.
        MAX_WRITE = (int) (MAX_WRITE * (1 + Math.random()));
        simpleTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss");

        cacheBuffer = new StringBuffer(MAX_WRITE);
        writeCount = 0;
    }

    public StopWatch(String prefix) {
        if (prefix != null) {
            this.prefix = prefix.trim();
        }

        try {

            // Only the first constructor, while the switch is still null, reads appStopWatch. The
            // finally block makes sure the switch ends up non-null, defaulting to false.
            if (ENABLE_PERFORMANCE_LOGGING == null && "true".equals(appStopWatch)) {
                ENABLE_PERFORMANCE_LOGGING = new Boolean(true);
            }
        } finally {
            if (ENABLE_PERFORMANCE_LOGGING == null) {
                ENABLE_PERFORMANCE_LOGGING = new Boolean(false);
            }
        }
    }

    public static void setEnableStopWatch(boolean enble) {
        ENABLE_PERFORMANCE_LOGGING = enble;
    }

    public static boolean getEnableStopWatch() {
        return ENABLE_PERFORMANCE_LOGGING;
    }

    /**
     * Marks the watch as started without an argument, so only end() or end(String) will finish it;
     * end(long) is then ignored.
     */
    public void begin() {
        if (ENABLE_PERFORMANCE_LOGGING) {
            withArgument = false;
            startTime = new Date();
            startTimeNano = System.nanoTime();
            elapsedTime = 0;
            running = true;
        }
    }

    /**
     * Uses the given nanoTime value as the start. Because withArgument is set, only end(long) or
     * end(long, String) will finish this watch.
     */
    public void begin(long nano) {
        if (ENABLE_PERFORMANCE_LOGGING) {
            withArgument = true;
            startTime = new Date();
            startTimeNano = nano;
            running = true;
            elapsedTime = 0;
        }
    }

    /**
     * Like begin(long), but also takes the wall-clock start shown in the CSV line from startMs.
     */
    public void begin(long startMs, long nano) {
        if (ENABLE_PERFORMANCE_LOGGING) {
            withArgument = true;
            startTime = new Date(startMs);
            startTimeNano = nano;
            running = true;
            elapsedTime = 0;
        }
    }

    /**
     * Does nothing when the watch was started with a nano argument.
     */
    public void end() {
        if (ENABLE_PERFORMANCE_LOGGING && withArgument == false) {
            doEnd(System.nanoTime());
        }
    }

    public void end(String extra) {
        if (ENABLE_PERFORMANCE_LOGGING) {
            extraProperties = extra;
            end();
        }
    }

    public void end(long nano) {
        if (ENABLE_PERFORMANCE_LOGGING && withArgument) {
            doEnd(nano);
        }
    }

    /**
     * Stores the comment even when logging is off or when end(long) then ignores the call.
     */
    public void end(long nano, String extra) {
        extraProperties = extra;
        end(nano);
    }

    /**
     * Clearing running makes getElapsedTime return milliseconds. Runs longer than 500 ms are
     * logged, and a watch with an empty prefix is logged but never written. The CSV line holds
     * prefix, start time, duration and comment, and any Exception is swallowed so it does not
     * reach the caller.
     */
    private void doEnd(long nano) {
        try {
            stopTimeNano = nano;
            running = false;
            long time = getElapsedTime();

            if (time > 500) {
                String finalMessage = this.prefix + " -- : " + time;

                Log.i(tag, ">> END_" + finalMessage);
            }

            if (prefix == null || prefix.length() == 0) {
                return;
            }

            // Covers a watch ended without a begin having set startTime, since getStartTime
            // formats it.
            if (startTime == null) {
                startTime = new Date();
            }

            String newLine = new StringBuffer(prefix).append(",").append(getStartTime()).append(",").append(time)
                    .append(",").append((extraProperties == null ? "" : extraProperties)).toString();
            // The one-argument overload forces a flush, so each ended watch triggers a file write.
            StopWatch.writeToCacheOrFile(newLine);
        } catch (Exception e) { // Prevent StopWatch from crashing caller
            ;
        }
    }

    /**
     * After stopping, converts the nano difference to milliseconds and caches it; 2,500,000 ns
     * gives 2. A result of 0 is not cached and is recomputed on later calls.
     */
    public long getElapsedTime() {
        long retVal;
        if (running) {
            retVal = System.nanoTime() - startTimeNano;
        } else {
            if (elapsedTime == 0) {
                elapsedTime = (stopTimeNano - startTimeNano) / 1000000;
            }
            retVal = elapsedTime;
        }
        return retVal;
    }

    public long getElapsedTimeSecs() {
        return getElapsedTime();
    }

    public static String getDate() {
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
        return simple.format(new Date());
    }

    /**
     * Uses the shared "MM-dd HH:mm:ss" formatter.
     */
    public String getStartTime() {
        return StopWatch.simpleTimeFormat.format(this.startTime);
    }

    public static void writeToCacheOrFile(String line) {
        writeToCacheOrFile(line, true);
    }

    // caches lines and flushes them to file asynchronously once MAX_WRITE is exceeded or when forced
    public static void writeToCacheOrFile(String line, boolean force) {
        if (!ENABLE_PERFORMANCE_LOGGING)
            return;

        // Empty lines are dropped unless the call is forced; a forced call with a null line only
        // flushes what is already cached.
        if (!force && (line == null || line.length() == 0)) {
            return;
        }

        String fileInfo = null;
        // Taking the snapshot and clearing the buffer under the same lock means no appended line
        // is lost or written twice. The file write itself happens outside the lock.
        synchronized (cacheBuffer) {
            if (line != null) {
                cacheBuffer.append(line).append('\n');
                writeCount++;
            }

            // With MAX_WRITE at 30, the 31st cached line triggers a flush.
            if (writeCount > MAX_WRITE || force) {
                try {
                    fileInfo = cacheBuffer.toString();

                    cacheBuffer.delete(0, cacheBuffer.length());
                    writeCount = 0;
                } catch (Exception e) {
                    Log.e(tag, "", e);
                }
            }
        }

        if (fileInfo != null) {
            final String info = fileInfo;
            Runnable work = new Runnable() {
                public void run() {
                    try {
                        flushToFile(info);
                    } catch (IOException e) {
                        Log.w(tag, "flushToFile", e);
                        try { // store the value in cacheBuffer, and will flush to file next time
                            synchronized (cacheBuffer) {
                                cacheBuffer.append(info).append('\n');
                                writeCount++;
                            }
                        } catch (Exception e2) {
                            Log.w(tag, "flushToFile", e);
                        }
                    } catch (Exception e) {
                        Log.w(tag, "flushToFile", e);
                    }
                }
            };
            ThreadPool.excuteShortTask(work);
        }
    }

    /**
     * Synchronized on the class, so pool tasks write and roll over one at a time.
     */
    private static synchronized void flushToFile(String info) throws IOException {
        if (!ENABLE_PERFORMANCE_LOGGING)
            return;
        flushToWinFile(info);
        rolloverLog(SDCARD_WD2GO);

        return;
    }

    /**
     * Appends to StopWatch_<yyyy-MM-dd>.csv under /sdcard/, creating the file if it is missing;
     * "rwd" mode writes file content synchronously to the device.
     */
    private static void flushToWinFile(String info) throws IOException {
        String fileName = new StringBuffer("StopWatch_").append(StopWatch.getDate()).append(".csv").toString();
        fileName = SDCARD_WD2GO + fileName;

        RandomAccessFile rndFile = null;
        FileLock fLock = null;
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            rndFile = new RandomAccessFile(file, "rwd");
            try {
                // A failed lock is only logged, and the write goes ahead without it.
                fLock = rndFile.getChannel().lock();
            } catch (Exception e) {
                Log.w(tag, "", e);
            }
            // A null first line means the file is empty, so the header is written first and the
            // pointer is already at the end. Otherwise the pointer jumps to the end so the text is
            // appended.
            String header = rndFile.readLine();
            if (header == null) {
                rndFile.writeBytes("Action, Time, Duration(ms), Comment\n");
            } else {
                rndFile.seek(rndFile.length());
            }
            rndFile.writeBytes(info);
        } finally {
            // Releases the lock before closing the file, and logs failures without rethrowing
            // them.
            if (fLock != null) {
                try {
                    fLock.release();
                } catch (IOException e) {
                    Log.e(tag, "", e);
                }
            }
            if (rndFile != null) {
                try {
                    rndFile.close();
                } catch (IOException e) {
                    Log.e(tag, "", e);
                }
            }
        }
    }

    /**
     * Deletes the surplus StopWatch_ files in the order listFiles returns them; with 7 files and a
     * limit of 5, the first 2 are removed. Any exception is only logged, so rollover does not fail
     * the flush.
     */
    private static void rolloverLog(String path) {
        try {
            if (path == null || path.length() == 0) {
                return;
            }

            File dir = new File(path);
            if (dir.isDirectory()) {
                File[] stopWatchFiles = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith("StopWatch_");
                    }
                });

                if (stopWatchFiles.length > MAX_STOPWATCH_FILE_COUNT) {
                    int shouldRmFileCount = stopWatchFiles.length - MAX_STOPWATCH_FILE_COUNT;

                    for (int i = 0; i < shouldRmFileCount; i++) {
                        Log.i(tag, "delete file:" + stopWatchFiles[i].getName());
                        stopWatchFiles[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(tag, "", e);
        }
    }
}
