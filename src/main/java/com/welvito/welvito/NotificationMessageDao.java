/*
 * Room access for stored messages: insert adds a row, and getAllMessages returns every row with
 * the highest id first.
 */
package com.welvito.welvito;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface NotificationMessageDao {

    @Insert
    void insert(NotificationMessage notificationMessage);

    @Query("SELECT * FROM notification_message ORDER BY id DESC")
    List<NotificationMessage> getAllMessages();
}
