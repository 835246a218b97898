/*
 * Posts and cancels the app's single build-update notification. Both methods use tag BuildUpdate
 * with id 0 on ECLAIR and later, or the tag's hash code as the id on older releases, so a cancel
 * always matches what was posted. showUpdateNotification builds the notification and hands it to
 * postNotification, and cancelUpdateNotification removes it.
 */
package com.teltavex.configurator;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancelUpdateNotification(Context context){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            mNotificationManager.cancel("BuildUpdate", 0);
        } else {
            mNotificationManager.cancel("BuildUpdate".hashCode());
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void postNotification(Context context, Notification notification) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            mNotificationManager.notify("BuildUpdate", 0, notification);
        } else {
            mNotificationManager.notify("BuildUpdate".hashCode(), notification);
        }
    }


    /**
     * Tapping the body opens Splash. The update action opens BuildsList with update=true under
     * request code 3, and FLAG_UPDATE_CURRENT makes a reused PendingIntent carry the current
     * extras. The cancel action has no intent. number is shown as the notification count, and
     * auto-cancel dismisses the notification when it is tapped.
     */
    public static void showUpdateNotification(Context context,String showName,String desc,int number){
        Resources r = context.getResources();
        Bitmap  bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.logo);
        Intent intent = new Intent(context, BuildsList.class);
        intent.putExtra("update",true);

        PendingIntent contentIntent=PendingIntent
                .getBroadcast(context,0,intent,0);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_build_update).setContentTitle(showName)
                .setContentText(desc).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(bm).setTicker(desc).setNumber(number)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context,Splash.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(desc).setBigContentTitle(showName).setSummaryText("Configurator Update"))
                .addAction(R.drawable.ic_action_stat_share, r.getString(R.string.action_update), PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_action_stat_reply, r.getString(R.string.cancel), null)
                .setAutoCancel(true);

        postNotification(context,notificationBuilder.build());
    }





}
