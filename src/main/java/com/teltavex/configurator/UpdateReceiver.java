/*
 * When a broadcast arrives, it opens the TV screen and/or Kodi depending on two saved preferences,
 * and it can start both. Launching Kodi is wrapped so that a device without Kodi just logs the
 * failure.
 */
package com.teltavex.configurator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // At boot: the TV when "tv_boot" is set, Kodi when "auto_boot" is set (KodiToolsFragment's Auto Boot)
        if (Prefs.getBoolean(context, "tv_boot")) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver,
            // not from an activity.
            context.startActivity(new Intent(context, TVActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (Prefs.getBoolean(context, "auto_boot")) {
            try {
                // getLaunchIntentForPackage returns null when the package is not installed;
                // addFlags then throws, and the catch below logs it.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("org.xbmc.kodi");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
