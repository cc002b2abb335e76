/*
 * Gives the whole process one Room database holding the notification_message table, built on first
 * use.
 */
package com.welvito.welvito;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {NotificationMessage.class}, version = 1, exportSchema = false)
public abstract class NotificationRoomDatabase extends RoomDatabase {

    public abstract NotificationMessageDao notificationMessageDao();

    private static volatile NotificationRoomDatabase INSTANCE;

    public static NotificationRoomDatabase getDatabase(final Context context) {

        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second check stops two threads from both building it. The application context keeps no
        // activity alive, and main-thread queries are allowed so callers can read synchronously.
        if (INSTANCE == null) {
            synchronized (NotificationRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            NotificationRoomDatabase.class, "notification_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
