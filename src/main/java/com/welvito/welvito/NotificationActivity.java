/*
 * Shows every stored push message as a plain text row, with the highest id first, as the DAO query
 * orders them.
 */
package com.welvito.welvito;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored push messages, newest first.
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.ic_logotext);

        List<String> messages = new ArrayList<>();
        // Runs the Room query synchronously on the main thread, which the database builder allows;
        // with no stored messages the list is simply empty and only the text of each row is kept.
        for (NotificationMessage m : NotificationRoomDatabase.getDatabase(this).notificationMessageDao().getAllMessages())
            messages.add(m.message);

        ((ListView) findViewById(R.id.notificationList)).setAdapter(
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messages));
    }
}
