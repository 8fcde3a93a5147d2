/*
 * Reads device facts from Android system services: account names, screen-size tests, connected
 * network types and Wi-Fi details. The two account helpers share getAccounts, which returns null
 * rather than an empty array, so they check for null and then read the first entry. The other
 * methods each query one service on their own and keep no state.
 */
package com.selrovik.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Set;

public class PhoneInfoUtils {
    private static final String tag = Log.getTag(PhoneInfoUtils.class);

    /**
     * True when Build.MODEL equals "sdk" or "generic", ignoring case.
     */
    public final static boolean IS_EMULATOR = "sdk".equalsIgnoreCase(Build.MODEL)
            || "generic".equalsIgnoreCase(Build.MODEL);

    /**
     * Uses the first account's name, or Build.MODEL when getAccounts finds no account.
     */
    public static String getMobileDeviceName(Context context) {
        String deviceName = null;

        Account[] accounts = getAccounts(context);
        if (accounts != null) {
            deviceName = accounts[0].name;
        } else {
            deviceName = android.os.Build.MODEL;
        }

        return deviceName;
    }

    /**
     * Stays an empty string unless the first account name has an '@' after its first character; an
     * '@' at index 0 fails the > 0 test.
     */
    public static String getMailAddress(Context context) {
        String email = new String();

        Account[] accounts = getAccounts(context);

        if (accounts != null) {
            if (accounts[0].name.indexOf('@') > 0)
                email = accounts[0].name;
        }

        return email;
    }

    /**
     * Prefers "com.google" accounts and falls back to all accounts. An empty result becomes null,
     * so a non-null array always holds at least one element.
     */
    public static Account[] getAccounts(Context context) {
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.google");

        if (accounts == null || accounts.length <= 0) {
            accounts = am.getAccounts();
            if (accounts == null || accounts.length <= 0) {
                accounts = null;
            }
        }

        return accounts;
    }

    /**
     * A small side or a high density counts as a phone. For example, 480x800 is a phone by width
     * alone, while 1280x800 at 160 dpi is not, since both sides reach 600 and 160 is not above
     * 200.
     */
    public static boolean isPhone(DisplayMetrics metrics) {

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float dpi = Math.min(metrics.xdpi, metrics.ydpi);

        return width < 600 || height < 600 || dpi > 200;
    }

    /**
     * Divides the pixel diagonal by 160 times the density factor and compares the result with 7.
     * For 1080x1920 at density 3.0 the diagonal is about 2203 px, and 2203 / 480 is about 4.6, so
     * this returns true.
     */
    public static boolean isMobilePhone(DisplayMetrics metrics) {
        double diagonalPiexls = Math.sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2));
        return diagonalPiexls / (DisplayMetrics.DENSITY_DEFAULT * metrics.density) < 7;
    }

    /**
     * Fills a new DisplayMetrics from the default display on each call and logs it.
     */
    public static synchronized DisplayMetrics getDisplayMetrics(Application application) {

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        Log.i(tag, "The device's DisplayMetrics is \n" + mDisplayMetrics);
        Log.i(tag, "The densityDpi is " + mDisplayMetrics.densityDpi);
        return mDisplayMetrics;
    }

    public static Set<Integer> getActiveNetworkTypes(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networks = manager.getAllNetworkInfo();
        Set<Integer> networkTypes = new HashSet<Integer>();
        // there could be multiple active networks, so have to loop through them
        // instead using manager .getActiveNetworkInfo()/
        for (int i = 0; i < networks.length; i++) {
            NetworkInfo networkInfo = networks[i];
            // The guard keeps the debug strings from being built when logging is off.
            if (Log.DEBUG.get()) {
                Log.d(tag, "isConnected:" + networkInfo.isConnected() + " > " + networkInfo.toString());
            }
            // Only networks that are both available and connected count. The set keeps each type
            // once, even when several networks share that type.
            if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                networkTypes.add(networkInfo.getType());
                if (Log.DEBUG.get()) {
                    Log.d(tag, ">>> Added: " + networkInfo.toString());
                }
            }
        }// for loop
        return networkTypes;
    }

    /**
     * Returns null when there is no WifiManager or no connection info.
     */
    public static String getWifiSSID(Context context) {
        String wifiSSID = null;

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null)
                wifiSSID = wifiInfo.getSSID();
        }

        return wifiSSID;
    }

    /**
     * Returns null only when there is no WifiManager.
     */
    public static String getWifiLanMac(Context context) {
        String wifiLanMac = null;

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            wifiLanMac = wifiInfo.getMacAddress();
        }

        return wifiLanMac;
    }

}
