/*
 * Shows the links of one media item as a numbered list and opens the chosen one in a player.
 * onCreate reads the item's details and a JSON array of links from the starting intent and labels
 * the links "Link 1" to "Link n". A tap passes the link at that position to PlayerLauncher,
 * together with the stored player type, control flag, headers and user agent.
 */
package com.mirevex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirevex.app.R;
import com.mirevex.app.util.PlayerLauncher;
import com.mirevex.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Links extends AppCompatActivity {

    /**
     * These fields are copied from the intent once in onCreate so the click listener can pass them
     * on.
     */
    private String mediaNo;
    private String mediaName;
    private String playerType;
    private String playerControl;
    private String headers;
    private String userAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_links);
        Utils.setFullscreen(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        String linkList = intent.getStringExtra("LinkList");
        playerType = intent.getStringExtra("PlayerType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        setTitle(mediaName);

        try {
            // If LinkList is missing or not a JSON array, the exception is caught below and the
            // list stays empty.
            final JSONArray links = new JSONArray(linkList);
            List<String> linkNames = new ArrayList<>();
            // Labels count from 1 while positions start at 0. With three links, tapping "Link 2"
            // gives position 1 and opens the second entry.
            for (int i = 1; i <= links.length(); i++) {
                linkNames.add("Link " + i);
            }
            String[] menuItems = linkNames.toArray(new String[linkNames.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, menuItems);
            ListView linkList_ListView = (ListView) findViewById(R.id.linkList);
            linkList_ListView.setAdapter(adapter);
            linkList_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A failure to read the link or start the player is only logged, and the
                    // screen stays open.
                    try {
                        PlayerLauncher.launch(Links.this,
                                playerType,
                                playerControl,
                                mediaNo,
                                mediaName,
                                links.getString(position),
                                headers,
                                userAgent
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
