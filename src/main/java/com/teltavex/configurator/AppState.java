/*
 * Holds process-wide mutable state in static fields: two status flags, directory paths for the
 * player's data and plugin folders on external storage, and the player lists that BuildsAdapter
 * reads. Each path is computed once, when the class first loads, from the external storage root,
 * so later changes to that root are not reflected here.
 */
package com.teltavex.configurator;

import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

public class AppState {

    public static boolean isRunning=false;
    public static boolean isInstalling=false;
    public  static String pluginPath=Environment.getExternalStorageDirectory().getPath()+"/Configurator Plugin/";
    public  static String kodiAppDataPath=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi";
    public static String settingsFixUrl="https://firebasestorage.googleapis.com/v0/b/YOUR_BUCKET.appspot.com/o/settings_files%2Ffix1.xml?alt=media&token=YOUR_TOKEN";
    public static String kodiDataPath=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi";
    public static String kodiDataRoot=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi";
    /**
     * playerNames and playerPaths are parallel lists: the name at index i in the player dialog is
     * installed to the external-storage-relative path at the same index of playerPaths.
     */
    public static ArrayList<String> playerNames=new ArrayList<String>();
    public static ArrayList<String> playerPaths=new ArrayList<String>();
    public static String kodiHomeDir=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi";
    public static String kodiFilesDir=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/";
    public static String kodiAddonsDir=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi/addons";
    public static String kodiUserdataDir=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.kodi/userdata/";
    public static String iptvSimpleDataDir=Environment.getExternalStorageDirectory().getPath()+"/android/data/org.xbmc.kodi/files/.Kodi/userdata/addon_data/pvr.iptvsimple/";
    public static String oneChannelPluginDir="/storage/emulated/0/android/data/org.xbmc.kodi/files/.kodi/addons/plugin.video.1channel";
    public static String externalAddonsDir=Environment.getExternalStorageDirectory()+"/Android/data/org.xbmc.kodi/files/.kodi/addons";
    public static String externalMediaDir=Environment.getExternalStorageDirectory()+"/Android/data/org.xbmc.kodi/files/.kodi/media";
    public static String externalUserdataDir=Environment.getExternalStorageDirectory()+"/Android/data/org.xbmc.kodi/files/.kodi/userdata";
    /**
     * Maps a playerPaths entry to its data size as a whole-number string, which the adapter's
     * warning dialog shows in mb; a missing key or a non-numeric value makes BuildsAdapter fall
     * back to its size-label check.
     */
    public static HashMap<String,String> playerSizes=new HashMap<>();

}
