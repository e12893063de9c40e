/*
 * Shows the "notification_data_list" extra as rows of title, message and date. Tapping a row
 * reopens AlbumNewMainActivity for that notification's album and closes this screen. Rows are
 * built in list order, so a tapped position is also the index of its notification.
 */
package com.cx.albumxpressnewlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the stored notifications; tapping one opens its album on the album grid.
 */
public class NotificationActivity extends AppCompatActivity {

    private ArrayList<NotificationData> myNotificationDataList;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        CommonUtils.closeOnCrashApp(this);
        // The extra must be present for the loop below; the cast is unchecked.
        myNotificationDataList = (ArrayList<NotificationData>) getIntent().getSerializableExtra("notification_data_list");
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (NotificationData notification : myNotificationDataList) {
            Map<String, String> row = new HashMap<>();
            row.put("title", notification.mTitle);
            row.put("message", notification.mMessage);
            row.put("date", notification.mDate);
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.listViewNotification);
        // The from keys and to ids pair by position, so "title" fills the title view, "message"
        // the message view and "date" the date view.
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.notification_row,
                new String[]{"title", "message", "date"},
                new int[]{R.id.textViewNotificationTitle, R.id.textViewNotificationMessage, R.id.textViewNotificationDate}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationData notification = myNotificationDataList.get(position);
                Intent intent = new Intent(NotificationActivity.this, AlbumNewMainActivity.class);
                // CLEAR_TOP returns to an album grid already in the task, closing the screens
                // above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("AlbumIdNotification", notification.mAlbumKey);
                intent.putExtra("fromNotificationActivity", true);
                // An empty base path means the album is not on disk, so the grid is asked to
                // download it; a null path would throw here.
                intent.putExtra("downloadFromNotification", notification.mBasePath.isEmpty());
                startActivity(intent);
                finish();
            }
        });
    }
}
