/*
 * Posts a notification that names the currently selected remote. Its Activate action broadcasts to
 * MyReceiver, and tapping the notification starts MainActivity in a fresh task. Show needs
 * AppController's remote list to be non-empty and its saved index to be in range, because the text
 * reads that entry directly. On Android O and later it first creates its own high-importance
 * channel if that channel is absent. The fixed notification ID means each call replaces the
 * previous notification instead of adding another.
 */
package com.welvito.welvito;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class LockScreenNotification {

    private static final int NOTIFICATION_ID = 7882;
    String NOTIFICATION_CHANNEL_ID = "MGR_channel_id_01";

    public void Show(Context myContext) {

        Intent buttonIntent = new Intent(myContext, MyReceiver.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for this
        // receiver, so the action always carries a fresh one.
        PendingIntent btSendIntent =PendingIntent.getBroadcast(myContext, 0,buttonIntent,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        long when = System.currentTimeMillis();

        Intent i = new Intent(myContext, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(myContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myContext, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                        .setContentTitle("Activate Device")
                        .setContentText(AppController.getInstance().remotes.get(AppController.getInstance().GetRemoteIndex()).remoteName)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .addAction(R.drawable.unpressed,"Activate", btSendIntent)
                        .setWhen(when);

        NotificationManager mNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null)
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Activate Device", NotificationManager.IMPORTANCE_HIGH));

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
