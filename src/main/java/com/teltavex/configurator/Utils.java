/*
 * Utils passes its preference calls straight through to Prefs, so both classes share one "APP"
 * file and its defaults. It adds two device checks. getFreeSpace reports usable external storage
 * in whole MB, rounded down, as text, and Prefs.hasEnoughSpace parses that text back with
 * Long.parseLong.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The same preferences as Prefs, and the device checks that the build screens make.
 */
public class Utils {

    public static String getString(Context context, String key) {
        return Prefs.getString(context, key);
    }

    public static void putString(Context context, String key, String value) {
        Prefs.putString(context, key, value);
    }

    public static int getInt(Context context, String key) {
        return Prefs.getInt(context, key);
    }

    public static void putInt(Context context, String key, int value) {
        Prefs.putInt(context, key, value);
    }

    public static boolean getBoolean(Context context, String key) {
        return Prefs.getBoolean(context, key);
    }

    /** Free external storage in MB, as text. */
    public static String getFreeSpace() {
        // For example, 2,147,483,648 usable bytes gives "2048"; a remainder under 1 MB is dropped.
        return String.valueOf(Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024));
    }

    /**
     * Gives false both when there is no active network, so the info is null, and when the active
     * one is not connected.
     */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
