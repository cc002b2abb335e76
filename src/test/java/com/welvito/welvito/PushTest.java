/*
 * Tests the push side of the app. MyFirebaseMessagingService turns data and notification messages
 * into shown notifications and stored rows, which NotificationActivity lists newest first. The
 * push token is sent once when MainActivity opens, and the lock-screen Activate action opens the
 * first gate. A stub contacts provider lets visitor messages name the caller, and the Room
 * database singleton is cleared before each test.
 */
package com.welvito.welvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages, the push token, the lock-screen activate. */
public class PushTest extends Harness {

    /** The phone's contacts: one person. */
    public static class Contacts extends ContentProvider {
        /**
         * Looks up the last path segment, the phone number; only +27821234567 has a row, so any
         * other number gives an empty cursor and no name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("+27821234567")) c.addRow(new Object[]{"Jo Visitor"});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private NotificationManager notifications;

    @Before
    public void freshInstall() throws Exception {
        // Clearing the cached INSTANCE field makes the next use build the database again in this
        // test's environment instead of reusing one from an earlier test.
        Field db = NotificationRoomDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        db.set(null, null);
        // Registered under the contacts authority, so the service's number lookups reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RemoteMessage message(Map<String, String> data, RemoteMessage.Notification notification) {
        // "gate-server" is only the sender given to the RemoteMessage; data carries the function
        // and its fields.
        return new RemoteMessage("gate-server", data, notification);
    }

    private static Map<String, String> visitor(String msisdn, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("function", "visitor");
        data.put("msisdn", msisdn);
        data.put("message", text);
        return data;
    }

    /**
     * Reads the first posted notification, checks that it uses the default channel from resources
     * and returns its body text; the test counts on the first one being the message just handled.
     */
    private String shownText() {
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), n.getChannelId());
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushMessagesAreStoredShownAndListedNewestFirst() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A visitor from a known number gets the contact's name in brackets; an unknown number
        // shows the plain text.
        service.onMessageReceived(message(visitor("+27821234567", "Someone rang"), null));
        assertEquals("Someone rang (Jo Visitor)", shownText());
        service.onMessageReceived(message(visitor("+27820000000", "Courier at the gate"), null));
        assertEquals("Courier at the gate", shownText());
        // A notify message takes its text from the notification part.
        service.onMessageReceived(message(Collections.singletonMap("function", "notify"),
                new RemoteMessage.Notification("Gate", "The gate was left open")));
        assertEquals("The gate was left open", shownText());
        // With no function key, the message is dropped and does not appear in the list below.
        service.onMessageReceived(message(new HashMap<>(), new RemoteMessage.Notification("Gate", "ignored")));

        MainActivity main = logIn("dana@example.com", "gate1234");
        drawer(main, R.id.nav_notifications);
        ListView list = next(main, NotificationActivity.class).findViewById(R.id.notificationList);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(list.getAdapter().getItem(i));
        // The adapter's items come newest first, and the visitor text is stored as shown, name
        // included.
        assertEquals(Arrays.asList("The gate was left open", "Courier at the gate", "Someone rang (Jo Visitor)"), shown);
    }

    @Test
    public void newPushTokenIsPostedOnceWhenMainOpens() {
        logIn("dana@example.com", "gate1234");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-1");
        // Clearing the request log first means only the requests made from here on are counted.
        api.requests.clear();
        start(MainActivity.class, new Intent());
        waitFor("token saved", () -> AppController.getInstance().gcmTokenSaved());
        // A second MainActivity, once the token is saved, doesn't send it again, so
        // SaveGCMToken.aspx appears once.
        start(MainActivity.class, new Intent());
        assertEquals("push-token-1", api.userByEmail("dana@example.com").gcmToken);
        assertEquals(1, Collections.frequency(api.requests, "SaveGCMToken.aspx"));
    }

    @Test
    public void lockScreenActivateOpensTheGate() throws Exception {
        logIn("dana@example.com", "gate1234");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main.pause().stop();
        AppController.getInstance().remotes.clear();  // the process ended meanwhile; storage still has the list

        // Once the screen has stopped, notification 7882 is expected on channel MGR_channel_id_01,
        // with the gate name and an Activate action.
        Notification shown = shadowOf(notifications).getNotification(7882);
        assertNotNull(notifications.getNotificationChannel("MGR_channel_id_01"));
        assertEquals("Front Gate", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Activate", shown.actions[0].title.toString());
        // Sending the action's intent opens the gate; by the last check remotes holds the first
        // gate again, so that path reloads the list from storage, and its id starts the logged
        // relay-1 activation.
        shown.actions[0].actionIntent.send();
        waitFor("toast", () -> "Activation was Successful".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(api.activations.get(0).startsWith(AppController.getInstance().remotes.get(0).gateRemoteID + "/1/"));
    }
}
