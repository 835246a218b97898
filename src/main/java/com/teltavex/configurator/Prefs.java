/*
 * Each accessor reopens the file through open(), which also keeps it in a static field for
 * saveAll. Besides typed get and put, Prefs reads comma-joined string lists, clears the cached
 * links and holds file helpers for the install code: a free-space check, folder deletion and the
 * boot image copy. The put methods use apply, so the disk write is asynchronous, while later reads
 * in the same process already see the new value.
 */
package com.teltavex.configurator;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * The app's preferences, all in the one SharedPreferences file "APP". An unset string reads as
 * "na", an unset boolean as false and an unset int as 0.
 */
public class Prefs {

    /**
     * Replaced on every open() call; it stays null until the first one, which is why saveAll
     * checks for null.
     */
    private static SharedPreferences preferences;

    private static SharedPreferences open(Context context) {
        preferences = context.getSharedPreferences("APP", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * The "na" default is what TvMenuFragment compares against to tell that no language is stored.
     */
    public static String getString(Context context, String key) {
        return open(context).getString(key, "na");
    }

    public static void putString(Context context, String key, String value) {
        open(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return open(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        open(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return open(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        open(context).edit().putInt(key, value).apply();
    }

    /**
     * Tells an unset key apart from one stored with the default value, which getString, getBoolean
     * and getInt cannot do.
     */
    public static boolean hasKey(Context context, String key) {
        return open(context).contains(key);
    }

    /** Writes the pending changes of the preferences last opened to storage at once. */
    public static void saveAll() {
        if (preferences != null) {
            preferences.edit().commit();
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Removes the links that Splash caches, so the next start loads them afresh. */
    public static void clearCache(Context context) {
        open(context).edit().remove("CHAT_URL").remove("SUBSCRIBE_TV_LINK").remove("ACTIVATION_VIDEO_LINK")
                .remove("TV_DEMO_LINK").remove("SETTINGS_XML").remove("NEW_DEMO_LINK").apply();
    }

    /**
     * Splits on commas with no escaping, so a stored item that contains a comma comes back as two
     * items. An unset or empty value gives an empty list, not a list holding one empty string.
     * Each call returns a new ArrayList that the caller may change.
     */
    private static ArrayList<String> getList(Context context, String key) {
        String joined = open(context).getString(key, "");
        ArrayList<String> list = new ArrayList<>();
        if (!joined.isEmpty()) {
            list.addAll(Arrays.asList(TextUtils.split(joined, ",")));
        }
        return list;
    }

    public static ArrayList<String> getBackups(Context context) {
        return getList(context, "build_path");
    }

    /** The names of the add-ons chosen to be kept across an automatic update. */
    public static ArrayList<String> getUpdateFiles(Context context) {
        return getList(context, "update_files_names");
    }

    /** The folders of the add-ons chosen to be kept across an automatic update. */
    public static ArrayList<String> getBackupPaths(Context context) {
        return getList(context, "update_files");
    }

    /** Clears the kept folders before a new choice; the names stay, to preselect it. */
    public static void resetUpdateFiles(Context context) {
        open(context).edit().remove("update_files").apply();
    }

    /**
     * A linear scan that ignores case, so "Plugin.Video.X" matches "plugin.video.x"; an empty list
     * gives false.
     */
    public static boolean containsName(String name, ArrayList<String> names) {
        for (String listed : names) {
            if (listed.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares with strict greater-than: with 500 MB free, a need of 500 gives false and a need of
     * 499 gives true.
     */
    public static boolean hasEnoughSpace(int sizeMb) {
        return Long.parseLong(Utils.getFreeSpace()) > sizeMb;
    }

    /**
     * An IOException is printed, not thrown. The result is whether the folder is gone afterwards,
     * so a folder that never existed also gives true.
     */
    public static boolean deleteFolder(File folder) {
        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return !folder.exists();
    }

    /**
     * Clears the in-progress flag that BuildsTest expects to be false once an automatic update has
     * finished.
     */
    public static void onInstallFinished() {
        AppState.isInstalling = false;
    }

    /** Keeps the picked boot image and copies it to the splash image that Kodi shows at start. */
    public static void setPath(String path, Context context) throws IOException {
        putString(context, "boot_screen", path);
        // Overwrites any existing splash.png. A source that is missing or unreadable throws
        // IOException to the caller.
        FileUtils.copyFile(new File(path), new File(AppState.kodiHomeDir + "/media/splash.png"));
    }
}
