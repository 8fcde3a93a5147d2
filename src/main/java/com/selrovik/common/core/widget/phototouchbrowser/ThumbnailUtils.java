package com.selrovik.common.core.widget.phototouchbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.selrovik.common.utils.BitmapUtil;
import com.selrovik.common.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per path, the sample size that last decoded an image, so later thumbnails skip
 * recomputing it or repeating an out-of-memory retry.
 */
public class ThumbnailUtils {
	private static final String tag = "ThumbnailUtils";
	private static boolean DEBUG = true;
	
	Map<String, Integer> ratioMap = null;
	Map<String, Long> modifiedDateMap = null;
	private float screenHeight = -1;
	private float screenWidth = -1;
	private DisplayMetrics metrics;
	private WindowManager manager;
	
	public ThumbnailUtils(){
		this.ratioMap = new HashMap<String, Integer>();
		this.modifiedDateMap = new HashMap<String, Long>();
	}
	
	public static Bitmap getOriginalBitmap(File file){
		Bitmap bitmap = null;
		if(file.exists()){
			int scale = 1; // for 50 times 
			// Tries sample sizes 1 to 50 in turn. A null result without an error also moves on to
			// the next size, so an undecodable file costs up to 50 decode attempts. Any other
			// exception ends the loop at once and returns null.
			while (true) {
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					//Check all options values for inDensity, inScaled, inScreenDensity
					//and inTargetDensity. If they are all set (!=0), then bitmap is scaled based
					//on the ratio between TargetDensity/inDensity rather than based on what the
					//actual values of inTargetDensity and inDensity are. By not setting
					//inDensity and inTargetDensity, inScaled won't be true unless you set it 
					//yourself and the values of inSampleSize won't really affect the output size.
					opt.inScaled = false;
					opt.inPreferredConfig = Bitmap.Config.RGB_565; 
					opt.inDither = false;
					opt.inSampleSize = scale;
					bitmap = BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), opt);
				} catch (Exception e) {
					Log.e(tag, "getBitmap-->decodeFile", e);
					return bitmap;
				} catch (OutOfMemoryError e){
					Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + scale);
					// Collecting garbage and pausing briefly before the next attempt gives the
					// retry at a smaller size room to allocate.
					System.gc();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex) {
						Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", e);
					} 
				}
				if(null != bitmap){
					break;
				}
				if (scale < 50) {
	            	scale++;
	            } else{
	            	break;
	            }
			}
		}
		return bitmap;
	}
	
	public Bitmap getThumbnail(final Context context, final File file){
			return getThumbnail(context, file, -1, -1);
	}
	
	public Bitmap getThumbnail(final Context context, final File file, int maxBitmapWidth, int maxBitmapHeight){
		Bitmap bitmap = null;
		BufferedInputStream bis = null;
		// return bitmap with max length (width/height) specified by options: max bitmap width/height
		BitmapFactory.Options options = new BitmapFactory.Options();
		int scale = 1;
		// Without positive limits, the first decode is at full size (scale 1) and only an
		// OutOfMemoryError raises it.
		if(maxBitmapWidth > 0 && maxBitmapHeight > 0){
			options = getOptions(file.getAbsolutePath(), maxBitmapWidth, maxBitmapHeight);
			scale = options.inSampleSize;
		}
		String path = null;
		try {
			path = file.getAbsolutePath();
			// A cached scale is reused only while the file's lastModified time matches the one
			// stored with it. A cached scale wins over the one just computed from maxBitmapWidth
			// and maxBitmapHeight.
			if(null != ratioMap && ratioMap.containsKey(file.getAbsolutePath()) && file.lastModified() == modifiedDateMap.get(path)){
				scale = ratioMap.get(path);
			} else{
				if(null == ratioMap){
					ratioMap = new HashMap<String, Integer>();
				}
				ratioMap.put(path, scale);
				if(null == modifiedDateMap){
					modifiedDateMap = new HashMap<String, Long>();
				}
				modifiedDateMap.put(path, file.lastModified());
			}
			options.inDither = false;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bis = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(file)), 16384);
			bitmap = BitmapFactoryInstrumentation.decodeStream(bis, null, options);
		} catch (Exception e) {
			Log.e(tag, "getThumbnail", e);
		} catch (OutOfMemoryError e){
			Log.w(tag, "getThumbnail OOM by file: " + path);
			while (true) {
				try {
					if (bis != null) {
						try {
							bis.close();
							bis = null;
						} catch (Exception ex) {
							Log.e(tag, "getBitmap-->decodeFile", ex);
							break;
						}
					}
					Thread.sleep(50);
					// retry with the current scale and move on to the next one
					options.inSampleSize = scale++;
					// The failed decode has already consumed the previous stream, so every retry
					// opens a fresh one.
					bis = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(file)), 16384);
					bitmap = BitmapFactoryInstrumentation.decodeStream(bis, null, options);	
					if (scale < 5) {
						ratioMap.put(path, scale);
					}
				} catch (Exception ex) {
					Log.e(tag, "getBitmap-->decodeFile", ex);
					break;
	            } catch (OutOfMemoryError ex){
	            	Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + scale);
					System.gc();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex2) {
						Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", ex2);
					} 
				}
				if(null != bitmap){
					break;
				}
				scale++;
				if (scale > 50) {
					break;
				}
			}
			if (Log.DEBUG.get()) {
				Log.d(tag, "increase the scale ratio to " + scale + ", bitmap w/h:" + 
						(bitmap == null ? null : bitmap.getWidth() + "/" + bitmap.getHeight() + ", size: " + bitmap.getRowBytes()));
			}
		} finally{
			if(null != bis){
				try {
					bis.close();
				} catch (IOException e) {
					Log.w(tag, "bufferedInput.close()", e);
				}
			}
			System.gc();
		}
		//adjust the bitmap with maxBitmapWidth
		try{
			// The decoder may not honour inSampleSize exactly, so the decoded bitmap can still
			// exceed the limits. This step shrinks whatever is left over.
			if (maxBitmapWidth > 0 && maxBitmapHeight > 0 && bitmap != null && (bitmap.getWidth() > maxBitmapWidth || bitmap.getHeight() > maxBitmapHeight)) {
				bitmap = BitmapUtil.fixBitmap(bitmap, maxBitmapWidth, maxBitmapHeight);
			}
		} catch (Exception e){
			Log.w(tag, "scale bitmap with max bitmap width error: max bitmap width: " + maxBitmapWidth, e);
		} catch (OutOfMemoryError e){
			Log.w(tag, "scale bitmap with max bitmap width OOM error: max bitmap width: " + maxBitmapWidth, e);
		}
		return bitmap;
	}

	
	public int getScaleRatio(final Context context, final File file, final BitmapFactory.Options opt) throws FileNotFoundException {
		// Check all options values for inDensity, inScaled, inScreenDensity
		// and inTargetDensity. If they are all set (!=0), then bitmap is scaled based
		// on the ratio between TargetDensity/inDensity rather than based on what the
		// actual values of inTargetDensity and inDensity are. By not setting
		// inDensity and inTargetDensity, inScaled won't be true unless you set it 
		// yourself and the values of inSampleSize won't really affect the output size.
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither = false;    //Disable Dithering mode
        //Is possible to get the dimension of a bitmap without allocation of memory for the bitmap
        opt.inJustDecodeBounds = true;
        BufferedInputStream in = null;
        Bitmap tempBitmap = null;
        try{
        	in = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.fromFile(file)), 16384);
            in.mark(Integer.MAX_VALUE);
            tempBitmap = BitmapFactoryInstrumentation.decodeStream(in, null, opt);
        } finally{
        	if (in != null) {
        		try {
					in.close();
				} catch (IOException e) {
					Log.w(tag, "bufferedInput.close()", e);
				}
        	}
        	//Free the bitmap memory copy, though not the native part, this will be current allocate in heap finally
        	if(tempBitmap != null){
        		tempBitmap.recycle();
        		System.gc();
        	}
        }
        int width = opt.outWidth;
		int height = opt.outHeight;

        // The limits come from screenWidth and screenHeight, so initScreen must run before this,
        // or the -1 defaults make both limits negative. For example, a 4000x3000 image on a
        // 1080x1920 screen gives maxResX = 5.5*1080 = 5940, capped to 1280, and maxResY = 1080.
        // That yields ceil(4000/1280) = 4 and ceil(3000/1080) = 3, so the sample size is 4.
        float maxResX = 5.5f * screenHeight;
        if (width > height) {
        	//check width pixel count instead
            maxResX = 5.5f * screenWidth;
        }

        if (maxResX > 1280.0f) {
        	// set the max resolution
            maxResX = 1280.0f;
        }

        float maxResY = maxResX == screenWidth ? screenHeight : screenWidth;
		if (maxResY > 1280.0f) {
        	// set the max resolution
			maxResY = 1280.0f;
        }

		int sampleMaxSizeX = (int) Math.ceil(width / maxResX);
		int sampleMaxSizeY = (int) Math.ceil(height / maxResY);
		int sampleSize = Math.max(sampleMaxSizeX, sampleMaxSizeY);
		sampleSize = nextPowerOf2(sampleSize);
		if(DEBUG){
			Log.d(tag, "ratio -- " + sampleSize + " : " + file.getName());
		}
		return sampleSize;
	}
	
	public Bitmap getThumbnail(final Context context, final Uri uri){
		Bitmap bitmap = null;
		BufferedInputStream bufferedInput = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		int scale = 1;
		try {
			String path = uri.getPath();
			// Unlike the File overload, this cache has no modification check, so a changed file at
			// the same path keeps its first scale until clear runs.
			if(null != ratioMap && ratioMap.containsKey(path)){
				scale = ratioMap.get(path);
			} else{
				// A FileNotFoundException thrown here is caught below and the method returns null.
				scale = getScaleRatio(context, uri, opt);
				if(null == ratioMap){
					ratioMap = new HashMap<String, Integer>();
				}
				ratioMap.put(path, scale);
			}
			opt.inJustDecodeBounds = false;
			opt.inDither = false;
			opt.inSampleSize = scale;
	    	bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 16384);
	    	bitmap = BitmapFactoryInstrumentation.decodeStream(bufferedInput, null, opt);
        } catch (Exception e) {
			Log.e(tag, "getThumbnail", e);
		} catch (OutOfMemoryError e){
			while (true) {
				try {
					if (bufferedInput != null) {
						try {
							bufferedInput.close();
							bufferedInput = null;
						} catch (Exception ex) {
							Log.e(tag, "getBitmap-->decodeFile", ex);
							break;
						}
					}
					Thread.sleep(50);
					// retry with the current scale and move on to the next one
					opt.inSampleSize = scale++;
					bufferedInput = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 16384);
					bitmap = BitmapFactoryInstrumentation.decodeStream(bufferedInput, null, opt);				
				} catch (Exception ex) {
					Log.e(tag, "getBitmap-->decodeFile", ex);
					break;
	            } catch (OutOfMemoryError ex){
	            	Log.w(tag, "getBitmap-->decodeFile-->OutOfMemoryError : scaled dwon by " + scale);
					System.gc();
					try {
						Thread.sleep(50);
					} catch (InterruptedException ex2) {
						Log.e(tag, "getBitmap-->decodeFile-->OutOfMemoryError-->gc-->sleep 50ms", ex2);
					} 
				}
				if(null != bitmap){
					break;
				}
				if (scale < 50) {
	            	scale++;
	            } else{
	            	break;
	            }
			}
		} finally{
			if(null != bufferedInput){
				try {
					bufferedInput.close();
				} catch (IOException e) {
					Log.w(tag, "bufferedInput.close()", e);
				}
			}
			System.gc();
		}
		return bitmap;
	}
	
	public int getScaleRatio(final Context context, final Uri uri, final BitmapFactory.Options opt) throws FileNotFoundException {
		// Check all options values for inDensity, inScaled, inScreenDensity
		// and inTargetDensity. If they are all set (!=0), then bitmap is scaled based
		// on the ratio between TargetDensity/inDensity rather than based on what the
		// actual values of inTargetDensity and inDensity are. By not setting
		// inDensity and inTargetDensity, inScaled won't be true unless you set it 
		// yourself and the values of inSampleSize won't really affect the output size.
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inDither = false;    //Disable Dithering mode
        //Is possible to get the dimension of a bitmap without allocation of memory for the bitmap
        opt.inJustDecodeBounds = true;
        BufferedInputStream in = null;
        Bitmap tempBitmap = null;
        try{
        	in = new BufferedInputStream(context.getContentResolver().openInputStream(uri), 16384);
            in.mark(Integer.MAX_VALUE);
            tempBitmap = BitmapFactoryInstrumentation.decodeStream(in, null, opt);
        } finally{
        	if (in != null) {
        		try {
					in.close();
				} catch (IOException e) {
					Log.w(tag, "bufferedInput.close()", e);
				}
        	}
    		//Free the bitmap memory copy, though not the native part, this will be current allocate in heap finally
        	if(tempBitmap != null){
        		tempBitmap.recycle();
        		System.gc();
        	}
        }
        int width = opt.outWidth;
		int height = opt.outHeight;

        float maxResX = 5.5f * screenHeight;
        if (width > height) {
        	//check width pixel count instead
            maxResX = 5.5f * screenWidth;
        }

        if (maxResX > 1280.0f) {
        	// set the max resolution
            maxResX = 1280.0f;
        }

        float maxResY = maxResX == screenWidth ? screenHeight : screenWidth;
		if (maxResY > 1280.0f) {
        	// set the max resolution
			maxResY = 1280.0f;
        }

		int sampleMaxSizeX = (int) Math.ceil(width / maxResX);
		int sampleMaxSizeY = (int) Math.ceil(height / maxResY);
		int sampleSize = Math.max(sampleMaxSizeX, sampleMaxSizeY);
		sampleSize = nextPowerOf2(sampleSize);
		
		if(DEBUG){
			Log.d(tag, "ratio -- " + sampleSize + " : " + uri.getPath());
		}
		return sampleSize;
	}

	/**
	 * Rounds n up to a power of two by copying the highest set bit into every lower bit and adding
	 * one. For example, 5 becomes 4, then 7, then 8. An exact power such as 8 stays 8, and 1 stays
	 * 1. An input of 0 gives 0.
	 */
	public static int nextPowerOf2(int n) {
	    n -= 1;
	    n |= n >>> 16;
	    n |= n >>> 8;
	    n |= n >>> 4;
	    n |= n >>> 2;
	    n |= n >>> 1;
	    return n + 1;
	}
	
	public void initScreen(final Context context){
		try {
			if(null == metrics){
				metrics = new DisplayMetrics();
				manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			}
			// The WindowManager and DisplayMetrics are created only once, but the size is re-read
			// on every call, so calling this again after a rotation updates the limits.
			manager.getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		} catch (Exception e) {
			Log.e(tag, "initScreen", e);
		}
	}
	
	/**
	 * The getThumbnail methods recreate the maps when they are null, so the instance can still be
	 * used after this. metrics and manager are rebuilt on the next initScreen.
	 */
	public void clear(){
		if(null != ratioMap){
			ratioMap.clear();
		}
		ratioMap = null;
		if(null != modifiedDateMap){
			modifiedDateMap.clear();
		}
		modifiedDateMap = null;
		metrics = null;
		manager = null;
	}
	
	public static int getScale(int width, int height, int maxWidth,
			int maxHeight) {
		int scale = 1;
		// Integer division, so 1025 wide with a 1024 limit already needs scale 2. Both limits must
		// be zero or more, because width/scale never drops below zero and a negative limit would
		// never end the loop.
		while (width / scale > maxWidth || height / scale > maxHeight) {
			scale++;
		}
		return scale;
	}
	
	/**
	 * Reads only the image bounds, then leaves inJustDecodeBounds false so the returned options
	 * can be passed straight to a full decode.
	 */
	public static BitmapFactory.Options getOptions(String filePath, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactoryInstrumentation.decodeFile(filePath, options);
		options.inSampleSize = getScale(options.outWidth, options.outHeight,
				maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		return options;
	}
}
