/*
 * Room row for one stored push message: id is generated on insert, and message must not be null.
 */
package com.welvito.welvito;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "notification_message")
public class NotificationMessage {

    @PrimaryKey(autoGenerate = true)
    public int id;

    @NonNull
    public String message;

    public NotificationMessage(@NonNull String message) {
        this.message = message;
    }
}
