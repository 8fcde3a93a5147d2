/*
 * Reads the default display's metrics once, when built from an Application, and caches sizes
 * derived from them: width and height with width as the shorter side, physical inches, the pixel
 * diagonal and a density-based diagonal. isPhone and isTablet classify the device from different
 * cached measures, so for one screen both can return true or both false. The status bar height
 * stays -1 until initStatusBarHeight is called with an Activity.
 */
package com.selrovik.common.base.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.selrovik.common.utils.Log;

/**
 * Collect display metrics
 */
public class DisplayMetricsAdapter {

	private static final String tag = "DisplayMetricsAdapter";
	/*
	 * Screen inches threshold
	 */
	static final double SCREEN_PHONE_INCHES_THRESHOLD = 6.0;
	/*
	 * Screen pixels threshold
	 */
	static final double SCREEN_PHONE_PIXELS_THRESHOLD = 985;

	private int statusBarHeight = -1;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private double screenInches = 0;
	private double screenWidthInches = 0;
	private double screenPixels = 0;

	private DisplayMetrics metrics = null;
	/*
	 * Diagonal of the screen in pixels
	 */
	private double diagonalPiexls = 0;
	/*
	 * Physical screen size to distinguish mobile device and tablet
	 */
	private double physicalScreenSize = 0;

	private float density = 0;
	private int densityDPI = 0;

	public DisplayMetricsAdapter(Application app) {
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) app
				.getSystemService(Context.WINDOW_SERVICE);
		/*
		 * Get DisplayMetrics object
		 */
		wm.getDefaultDisplay().getMetrics(metrics);
		// Orders the sides so that screenWidth holds the shorter one whatever the orientation at
		// construction; e.g. a 1920x1080 landscape reading becomes width 1080, height 1920.
		if (metrics.widthPixels < metrics.heightPixels) {
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		} else {
			Log.w(tag, "widthPixels change to heightPixels when metrics.widthPixels{"
					+ metrics.widthPixels + "} >= metrics.heightPixels{"+metrics.heightPixels+"}");
			screenWidth = metrics.heightPixels;
			screenHeight = metrics.widthPixels;
		}

		// Inches per side are pixels over dots per inch; e.g. 1080 px at 400 xdpi gives 2.7
		// inches.
		screenWidthInches = (double) screenWidth / metrics.xdpi;
		double screenHeightInches = (double) screenHeight / metrics.ydpi;
		/*
		 * Calculate the screen inches
		 */
		screenInches = Math.sqrt(screenWidthInches * screenWidthInches
				+ screenHeightInches * screenHeightInches);

		/*
		 * Screen pixels
		 */

		screenPixels = Math.sqrt((double) (screenWidth * screenWidth)
				+ (double) (screenHeight * screenHeight));

		// Uses the unswapped sides, but the sum of squares gives the same diagonal for either
		// orientation.
		diagonalPiexls = Math.sqrt(Math.pow(metrics.widthPixels, 2)
				+ Math.pow(metrics.heightPixels, 2));

		// Divides by pixels per inch at the density bucket (160 times density), not by the
		// measured dpi; e.g. a 2203 px diagonal at density 3.0 gives about 4.59.
		physicalScreenSize = diagonalPiexls
				/ (DisplayMetrics.DENSITY_DEFAULT * metrics.density);
		
		density = metrics.density;
		densityDPI = metrics.densityDpi;
		Log.d(tag, toString());
	}

	public DisplayMetrics getDisplayMetrics() {
		return metrics;
	}

	/**
	 * Return the screen width
	 */
	public int getWidth() {
		return screenWidth;
	}

	/**
	 * Return the screen height
	 */
	public int getHeight() {
		return screenHeight;
	}

	/**
	 * Return the inches of screen
	 */
	public double getScreenInches() {
		return screenInches;
	}

	public double getScreenWidthInches() {
		return  screenWidthInches;	
	}
	
	public float getDensity() {
		return density;
	}
	
	public int getDensityDPI() {
		return densityDPI;
	}
	
	public void initStatusBarHeight(Activity activity) {
		try {

			// Works only while no positive height is stored, so a 0 result from API 11-13 or from
			// a window not yet laid out is computed again on the next call.
			if (statusBarHeight <= 0) {

				/*
				 * On API 11-13 the status bar height is taken as 0.
				 */
				int osVersion = Integer
						.parseInt(Build.VERSION.SDK);
				if ((osVersion >= 11) && (osVersion <= 13)) {
					statusBarHeight = 0;
				} else {
					Rect rect = new Rect();
					Window window = activity.getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(
							rect);
					// The top of the visible frame is taken as the status bar height.
					statusBarHeight = rect.top;
				}

			}
		} catch (Exception e) {
			// Any exception leaves the previous value, -1 if none was ever set.
			Log.e(tag, "initStatusBarHeight", e);
		}
	}

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	/**
	 * Whether is a mobile phone for current device
	 * */
	public boolean isPhone() {

		// Phone unless both diagonals pass their thresholds; e.g. a 5.5-inch 1080x1920 screen is a
		// phone despite its 2203 px diagonal.
		if (getScreenInches() > SCREEN_PHONE_INCHES_THRESHOLD
				&& screenPixels > SCREEN_PHONE_PIXELS_THRESHOLD) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Whether is a tablet for current device
	 * */
	public boolean isTablet() {
		// Uses the density-based size; e.g. 1600x2560 at density 2.0 gives 3019/320, about 9.43,
		// so a tablet.
		if (physicalScreenSize > SCREEN_PHONE_INCHES_THRESHOLD) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Transcode name for big images
	 */
	public String getBigTranscode() {
		// Don't change the string format
		return "i1024s1";
	}

	@Override
	public String toString() {
		return "DisplayMetricsAdapter [statusBarHeight=" + statusBarHeight
				+ ", screenWidth=" + screenWidth + ", screenHeight="
				+ screenHeight + ", screenInches=" + screenInches
				+ ", screenWidthInches=" + screenWidthInches
				+ ", screenPixels=" + screenPixels + ", metrics=" + metrics
				+ ", diagonalPiexls=" + diagonalPiexls
				+ ", physicalScreenSize=" + physicalScreenSize + ", density="
				+ density + ", densityDPI=" + densityDPI + "]";
	}
}
