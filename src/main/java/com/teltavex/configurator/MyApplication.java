/*
 * Statics here are shared across the app, so any screen reads them without a reference to the
 * Application object. MainActivity's onResume and onPause write the visibility flag through
 * setResumed and setPaused. isResumed and isActivityVisible both return that flag, and isActivated
 * and isPro both return debugEnabled.
 */
package com.teltavex.configurator;

import android.app.Application;

/**
 * Process-wide state that Splash loads from the database and the screens read. debugEnabled is
 * the activation that Splash.checkActivation computes: true while the device's UPTO is later than
 * now.
 */
public class MyApplication extends Application {

    public static boolean userRegistered;
    public static String username;
    public static boolean blocked;
    public static String chatUrl;
    public static String subscribeTvLink;
    public static String activationVideoLink;
    public static String tvDemoLink;
    public static String settingsXmlUrl;
    public static String newDemoLink;
    public static boolean debugEnabled;
    public static long lastSyncTime;
    public static int points;

    /**
     * Private, so only setResumed and setPaused change it; it is false until the first onResume.
     */
    private static boolean activityVisible;

    public static void setResumed() {
        activityVisible = true;
    }

    public static void setPaused() {
        activityVisible = false;
    }

    public static boolean isResumed() {
        return activityVisible;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isActivated() {
        return debugEnabled;
    }

    public static boolean isPro() {
        return debugEnabled;
    }
}
