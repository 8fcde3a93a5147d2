/*
 * Times code sections and records each result as a comma-separated line of prefix, start time,
 * duration and extra text. An instance is started with one begin overload and stopped with the
 * matching end overload; the withArgument flag ties begin() to end() and the nanosecond begin
 * variants to end(long). Finished records go into a static buffer shared by all instances. The
 * buffered text is handed to WorkDistributor, whose worker appends it to a daily file under
 * /sdcard/ and deletes the oldest such files beyond five. A static flag, read from a string
 * resource on first construction, turns all of this on or off for the whole process.
 */
package com.prinetor.util;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Stop watch for development teams to do performance analysis.
 */
public class StopWatch {
    private static final String tag = StopWatch.class.getSimpleName();

	/**
	 * Read once at class load; only the exact text "true" turns logging on.
	 */
	public static String appStopWatch = PrineTorApplication.getInstance().getResources().getString(R.string.app_stopwatch);
	/**
	 * Null until the first constructor or setEnableStopWatch call decides it.
	 */
	private static Boolean ENABLE_PERFORMANCE_LOGGING = null;
	private static int MAX_WRITE = 20;
	private static final String SDCARD_PRINETOR = "/sdcard/";
	private static int MAX_STOPWATCH_FILE_COUNT = 5;

	private static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss"); 
	
	// Giving MAX_WRITE value a variation to avoid multiple stopwatch type to write to file in same time:
	static {
		// Math.random() is in [0, 1), so the threshold lands between 20 and 39 lines; the buffer
		// below is created after this block and sees the new value.
		MAX_WRITE = (int) (MAX_WRITE * (1.0 + Math.random()));
	}
	
	private String prefix;
	private Date startTime;
	private long startTimeNano = 0;
	private long stopTimeNano = 0;
	private long elapsedTime = 0;
	private boolean running = false;
	private boolean withArgument;
	private String extraProperties;

	/**
	 * Shared by all instances and guarded by synchronizing on itself; the constructor argument is
	 * an initial character capacity, not a line limit.
	 */
	public static StringBuffer cacheBuffer = new StringBuffer(MAX_WRITE);

	/**
	 * Lines appended since the last flush, changed only while holding the cacheBuffer lock.
	 */
	public static int writeCount = 0;

	//Construction.
	public StopWatch(String prefix) {
		if (prefix != null) {
			this.prefix = prefix.trim();
		} else {
			this.prefix = "";
		}
		
		// The finally block leaves the flag false whenever the resource did not enable it, so
		// later constructions skip the lookup.
		try {
			if(ENABLE_PERFORMANCE_LOGGING == null) {
				if("true".equals(appStopWatch))
					ENABLE_PERFORMANCE_LOGGING = new Boolean(true);
			}
		} finally {
			if(ENABLE_PERFORMANCE_LOGGING == null) {
				ENABLE_PERFORMANCE_LOGGING = new Boolean(false);
			}
		}
	}
	
	public static void setEnableStopWatch(boolean isEnable) {
		ENABLE_PERFORMANCE_LOGGING = isEnable;
	}
	
	public static boolean getEnableStopWatch() {
		// Unboxes the flag, so a StopWatch must have been constructed or setEnableStopWatch called
		// first.
		return ENABLE_PERFORMANCE_LOGGING;
	}
	
	public void begin() {
		if(ENABLE_PERFORMANCE_LOGGING) {
			this.withArgument = false;
			this.startTime = new Date();
			this.startTimeNano = System.nanoTime();
			// Cleared so that getElapsedTime recomputes the duration after the next end.
			this.elapsedTime = 0;
			this.running = true;
		}
	}

	public void begin(long nano) {
		if(ENABLE_PERFORMANCE_LOGGING) {
			this.withArgument = true;
			this.startTime = new Date();
			// The caller supplies a System.nanoTime() reading; only the end(long) overloads can
			// finish this run.
			this.startTimeNano = nano;
			this.running = true;
			this.elapsedTime = 0;
		}
	}
	
	public void begin(long startMillisecond, long nano) {
		if(ENABLE_PERFORMANCE_LOGGING) {
			this.withArgument = true;
			this.startTime = new Date(startMillisecond);
			this.startTimeNano = nano;
			this.running = true;
			this.elapsedTime = 0;
		}
	}
	
	public void end() {
		// Ignored after a nanosecond-argument begin, so the two end styles cannot mix.
		if(ENABLE_PERFORMANCE_LOGGING && !withArgument) {
			doEnd(System.nanoTime());
		}
	}

	public void end(String extra) {
		if(ENABLE_PERFORMANCE_LOGGING) {
			// The extra text stays on the instance and is reused by later ends unless replaced.
			this.extraProperties = extra;
			end();
		}
	}

	public void end(long nano) {
		if(ENABLE_PERFORMANCE_LOGGING && withArgument) {
			doEnd(nano);
		}
	}

	public void end(long nano, String extra) {
		this.extraProperties = extra;
		end(nano);
	}

	private void doEnd(long nano) {
		try {
			this.stopTimeNano = nano;
			// Cleared before getElapsedTime so that it takes the stopped branch and returns
			// milliseconds: a start of 1,000,000,000 and a stop of 1,750,000,000 nanoseconds give
			// 750, which is above 500 and logged.
			this.running = false;
			long time = getElapsedTime();
			
			//Log the long duration.
			if(time > 500) {
                String msg = prefix + " -- : " + time;

				Log.i(tag, ">> END_" + msg);
			}
			
			// An empty prefix, including one made from null in the constructor, still logs long
			// durations but writes no record.
			if(prefix == null || prefix.length() == 0)
				return;
			
			if(startTime == null) {
				startTime = new Date();
			}
			
			String info = new StringBuffer(prefix)
										.append(",").append(getStartTime())
										.append(",").append(time)
										.append(",").append((extraProperties == null)?"":extraProperties)
										.toString();
			// The one-argument overload flushes at once, so each finished timing goes to the
			// worker immediately. Any exception in this method is swallowed, so timing never
			// disturbs the caller.
			writeToCacheOrFile(info);
			
		} catch(Exception e) {
			
		}		
	}

	public long getElapsedTime() {
		long time;
		
		if(running) {
			time = System.nanoTime() - this.startTimeNano;
		}
		else {
			// A stored 0 means not yet computed, so a zero-millisecond run is recomputed on every
			// call, with the same result.
			if(this.elapsedTime == 0) {
				this.elapsedTime = (this.stopTimeNano - this.startTimeNano)/1000000;
			}
			time = this.elapsedTime;
		}
		return time;
	}

	public long getElapsedTimeSecs() {
		return getElapsedTime() ;
	}

	public static String getDate() {
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
		return simple.format(new Date());
	}

	public String getStartTime() {
		return simpleTimeFormat.format(startTime);
	}

	public static void writeToCacheOrFile(String info) {
		writeToCacheOrFile(info, true);
	}
	public static void writeToCacheOrFile(String info, boolean ifFlush) {
		
		// A flush with null or empty info still proceeds, pushing out whatever is buffered.
		if (!ENABLE_PERFORMANCE_LOGGING || (!ifFlush && (info == null || info.length() == 0))) {
			//Bypass null.
			return;
		}
		
		String fileInfo = null;
		synchronized (cacheBuffer) {
			if (info != null) {
				cacheBuffer.append(info).append('\n');
				writeCount++;
			}
			
			if (writeCount > MAX_WRITE || ifFlush) {
				try {
					// The text is taken and the buffer emptied under the lock, so the slow file
					// write runs outside it.
					fileInfo = cacheBuffer.toString();
					cacheBuffer.delete(0, cacheBuffer.length());
					writeCount = 0;
				} catch(Exception e) {
					Log.e(tag, "", e);
					//can eat up the exception, and retry again.
				}				
			} 
		}
		
		//Only write to log when it meets the flushing threashold.
		if(fileInfo != null) {
			final String fInfo = fileInfo;
			Runnable runnable = new Runnable() {
				
				public void run() {
					try {
						flushToFile(fInfo);
					} catch (IOException e) {
						Log.w(tag, "flushToFile", e);
						//in case of out of space exception, put back to cache to retry:
						try {
							synchronized (cacheBuffer) {
								// The failed chunk is put back and counted as one line, so it is
								// retried with the next flush.
								cacheBuffer.append(fInfo).append('\n');
								writeCount++;
							}							
						} catch(Exception ex) {
							Log.w(tag, "flushToFile", e);
						}						
					} catch (Exception e) {
						Log.w(tag, "flushToFile", e);
					}
				}
			};
			WorkDistributor.getSingleton().doWork(runnable);
		}
	}

	/**
	 * Synchronized because a JVM may hold only one lock on a file region; a second overlapping
	 * FileChannel.lock from another thread would throw OverlappingFileLockException.
	 */
	private synchronized static void flushToFile(String info) throws IOException {
		if(!ENABLE_PERFORMANCE_LOGGING)
			return;
		
		flushToWinFile(info);
		rolloverLog(SDCARD_PRINETOR);
	}

	private static void flushToWinFile(String info) throws IOException {
		RandomAccessFile rdf = null;
		String filename = "StopWatch_";
		// One file per day, named like /sdcard/StopWatch_yyyy-MM-dd.log.
		filename += getDate() + ".log";
		filename = SDCARD_PRINETOR + filename;		
		
		FileLock fl = null;
		try {
			File file = new File(filename);
			if(!file.exists())
				file.createNewFile();		
			// Mode "rwd" writes file content through to storage on each write.
			rdf = new RandomAccessFile(file, "rwd");

			try {
				//lock the file for accessing.
				fl = rdf.getChannel().lock();
			} catch(Exception e) {
				// A failed lock is only logged; writing continues without it.
				Log.w(tag, "", e);
			}
			
			//write to the end of file:
			if(rdf.readLine() == null) {
				String col = "Action, Time, Duration(ms), Comment\n";
				rdf.writeBytes(col);
			}
			else {
				//Move point onto the end of file.
				rdf.seek(rdf.length());
			}
			
			//write to line end:
			rdf.writeBytes(info);			
		}
		finally {
			
			// The lock is released before the file is closed.
			if(fl != null) {
				try {
					fl.release();	
				} catch(IOException e) {
					Log.e(tag, "", e);
				}							
			}
			
			if(rdf != null) {
				try {
					rdf.close();
				} catch(IOException e) {
					Log.e(tag, "", e);
				}
			}
		}
	}

	//Roll over old logs, and only keep the latest MAX_STOPWATCH_FILE_COUNT files.
	private static void rolloverLog(String dirPath) {
		try {
			if(dirPath == null || dirPath.length() == 0)
				return;
			
			File dir = new File(dirPath);
			if(!dir.isDirectory())
				return;
			
			File[] files = dir.listFiles(new FilenameFilter(){

				public boolean accept(File dir, String filename) {
					return filename.startsWith("StopWatch_");				
				}
				
			});
			
			if(files.length > MAX_STOPWATCH_FILE_COUNT) {
				//File names carry the date, so sorting puts the oldest first.
				Arrays.sort(files);
				// File names compare as paths, and yyyy-MM-dd sorts by date; with 7 files, 7 - 5 =
				// 2 of the oldest are deleted.
				int deleteCount = files.length - MAX_STOPWATCH_FILE_COUNT;
				for(int i=0; i<deleteCount; i++) {
					Log.i(tag, "delete file:"+files[i].getName());
					files[i].delete();
				}
			}
		} catch(Exception e) {
			Log.w(tag, "", e);
		}
		
	}
	
}
