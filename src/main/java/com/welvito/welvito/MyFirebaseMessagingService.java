/*
 * Receives push messages, stores each one it handles through NotificationMessageDao, and shows it
 * as a system notification that opens MainActivity. New tokens are passed to AppController through
 * SaveGCMTokenID. A data message whose function entry is visitor builds its text from the message
 * and msisdn entries, adding the caller's contact name when the phone book knows the number. A
 * notify message uses the title and body of its notification part. sendNotification creates the
 * channel once and posts every message under the same ID, so only the latest message is shown.
 */
package com.welvito.welvito;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Fetched on first use and then reused for every later message.
     */
    private NotificationManager notifyManager;

    @Override
    public void onNewToken(String gcmTokenID) {
        super.onNewToken(gcmTokenID);

        AppController.getInstance().SaveGCMTokenID(gcmTokenID);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Matches against the map's "key=value" text form, so an entry named function with the
            // value visitor passes. A payload that matches neither check is only logged.
            if (remoteMessage.getData().toString().contains("function=visitor"))
            {
                String myMessage = "A Visitor is at the gate";
                String visitorName = "";

                try {

                    // Map.get returns null for a missing key, so toString throws and the catch
                    // keeps the default text. If only msisdn is missing, the server's message is
                    // kept without a name.
                    myMessage = remoteMessage.getData().get("message").toString();

                    String msisdn = remoteMessage.getData().get("msisdn").toString();
                    visitorName = getContactName(msisdn, this);

                    // Example: a message "Visitor at gate" from a saved number gives "Visitor at
                    // gate (name)". An unknown number returns an empty name and leaves the text
                    // unchanged.
                    if (visitorName.length()>0)
                        myMessage = myMessage + " (" + visitorName + ")";

                }
                catch(Exception ex)
                {
                    Log.d(TAG,ex.getLocalizedMessage());
                }

                NotificationRoomDatabase db = NotificationRoomDatabase.getDatabase(getApplicationContext());
                NotificationMessageDao mDao = db.notificationMessageDao();
                // The message is stored before it is shown, so the saved list has it even if the
                // notification is dismissed.
                mDao.insert(new NotificationMessage(myMessage));

                sendNotification(myMessage, "WelviTo Visitor Notification", this);

            }

            if (remoteMessage.getData().toString().contains("function=notify"))
            {
                NotificationRoomDatabase db = NotificationRoomDatabase.getDatabase(getApplicationContext());
                NotificationMessageDao mDao = db.notificationMessageDao();
                // For notify messages both the stored text and the notification come from the
                // message's notification part, not from the data payload.
                mDao.insert(new NotificationMessage(remoteMessage.getNotification().getBody()));

                sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), this);

            }
        }
    }

    private void sendNotification(String messageBody, String messageTitle, Context context) {

        String channelId = context.getString(R.string.default_notification_channel_id);
        String channelTitle = context.getString(R.string.default_notification_channel_title);

        if (notifyManager == null)
            notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later the channel carries importance and vibration. Before O, setPriority on
        // the builder does that job, and this is the only difference between the two branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = notifyManager.getNotificationChannel(channelId);

            // These channel settings apply only when the channel is first created here. Later
            // calls find the existing channel and skip this block.
            if (notificationChannel==null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(channelId, channelTitle, importance);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifyManager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // CLEAR_TOP with SINGLE_TOP brings a running MainActivity forward instead of stacking
            // a new one. Request code 0 with flags 0 reuses a matching PendingIntent if one
            // already exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,0);

            mBuilder.setContentTitle(messageTitle)
                    .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                    .setContentText(messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(messageBody)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            Notification notification = mBuilder.build();

            // Every message uses ID 0, so a new message replaces the one still showing.
            notifyManager.notify(0, notification);

        }
        else
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,channelId);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,0);

            mBuilder.setContentTitle(messageTitle)
                    .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                    .setContentText(messageBody)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(messageBody)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);

            Notification notification = mBuilder.build();

            notifyManager.notify(0 /* ID of notification */, notification);
        }
    }

    /**
     * Looks the number up in the phone's contacts and returns the first match's display name. It
     * returns an empty string when there is no match, no cursor, or any exception, such as a
     * refused contacts permission.
     */
    public String getContactName(String phoneNumber, Context context) {

        String contactName = "";

        // Uri.encode keeps characters such as + and spaces from breaking the lookup path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        try {
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ignored) { }
        return contactName;
    }

}
