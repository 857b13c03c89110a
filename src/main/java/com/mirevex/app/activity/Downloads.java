/*
 * Lists saved recordings from the Records folder under the app's storage directory and lets the
 * user play, rename or delete them. onCreate reads each subfolder's info.txt as JSON into a
 * Record, newest folder first, and hands the shared records list to a RecordAdapter. A tap opens
 * an action menu for that record, a long press asks to delete its folder, and the search field
 * filters the adapter. Rename changes the in-memory Record and rewrites info.txt. Deletion works
 * on disk and then restarts the activity, so the list is rebuilt from the folders. While a running
 * popup player is being stopped, taps on the list are refused for a short time.
 */
package com.mirevex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.adapter.Record;
import com.mirevex.app.adapter.RecordAdapter;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.PlayerLauncher;
import com.mirevex.app.util.Utils;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.playertype.PopupPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloads extends AppCompatActivity {

    /**
     * Kept so the focus listener on the search view can collapse the search action once the field
     * loses focus.
     */
    private MenuItem searchMenuItem;
    private SharedPreferences preferences;
    private RecordAdapter recordAdapter;

    /**
     * Gate for taps on the list. It is cleared when a tap stops the popup player and set again
     * 3000 ms later, so taps inside that window do nothing.
     */
    private boolean playbackEnabled = true;
    /**
     * Points at the text field of the rename dialog shown most recently; the OK handler reads the
     * new name from it.
     */
    private EditText renameField = null;

    /**
     * Backing list shared with recordAdapter. It is filled once in onCreate and indexed by list
     * position in the click handlers.
     */
    private final List<Record> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the RecordMediaNo entry is read from these preferences, to tell which recording
        // must keep its playlist open.
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_downloads);
        Utils.setFullscreen(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // getStorageDir and getSubdirectory signal failure with the literal "error" rather than
        // null, so both results are compared against that string.
        final String storagePath = FileUtils.getStorageDir(this);
        // With no usable storage the screen shows a message and closes.
        if (!storagePath.equals("error")) {
            String recordsDirectory = FileUtils.getSubdirectory(storagePath, "Records");
            // If the Records subfolder cannot be resolved, the screen closes without any message
            // (see the else branch below).
            if (!recordsDirectory.equals("error")) {
                File[] listOfFiles = new File(recordsDirectory).listFiles();
                // listFiles gives null when the folder cannot be listed: no records then
                if (listOfFiles == null)
                    listOfFiles = new File[0];
                // Newest recordings first
                Arrays.sort(listOfFiles, new Comparator() {
                    // Sorts newest first by modification time. With f1 at 100 and f2 at 200 the
                    // difference is 100, so compare returns 1 and f2 sorts ahead of f1.
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }
                    public int compareFiles(File f1, File f2) {
                        long difference = f2.lastModified() - f1.lastModified();
                        // Only the sign of the long difference is returned, since casting it to
                        // int could drop high bits and flip the order.
                        if (difference == 0L) return 0; return (difference > 0L) ? 1 : -1;
                    }
                });
                // Plain files in Records are ignored; only folders are read as recordings.
                for (File entry: listOfFiles) {
                    if (entry.isDirectory()) {
                        File infofile = new File(entry.getAbsolutePath() + "/info.txt");
                        if (infofile.exists()) {
                            String infostring = FileUtils.readFile(infofile.getAbsolutePath());
                            try {
                                // A missing key or malformed text throws JSONException, so that
                                // folder is skipped but left on disk.
                                JSONObject info = new JSONObject(infostring);
                                // The thumbnail path is always the folder's thumb.jpg and is not
                                // read from info.txt.
                                records.add(new Record(
                                        info.getString("RecordNo"),
                                        info.getString("RecordName"),
                                        info.getString("Description"),
                                        info.getString("RecordDate"),
                                        entry.getAbsolutePath() + "/thumb.jpg",
                                        info.getString("PlaylistFile")
                                ));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A record folder without info file is incomplete, remove it
                            FileUtils.deleteDirectory(infofile.getParent());
                        }
                    }
                }
                // The adapter holds this same list object, so a later rename only needs
                // notifyDataSetChanged to show the new name.
                recordAdapter = new RecordAdapter(this, records);
                final ListView recordList = (ListView) findViewById(R.id.recordList);
                recordList.setAdapter(recordAdapter);
                // The empty view is shown whenever the adapter reports no items.
                recordList.setEmptyView(findViewById(R.id.recordListEmpty));

                recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                        // A running popup player takes priority: the tap only shuts it down (else
                        // branch) and opens no menu.
                        if (!Utils.isServiceRunning(Downloads.this, PopupPlayer.class)) {
                            if (playbackEnabled) {
                                // Stops any background playback before the menu for the new record
                                // is offered.
                                stopService(new Intent(Downloads.this, BackgroundPlayer.class));
                                // Strips the current storage path from the stored playlist path
                                // and prefixes it again. For example, storage "/sd/App" and stored
                                // "/sd/App/Records/5/playlist.m3u8" give
                                // "/Records/5/playlist.m3u8" and then the full path again. If that
                                // file does not exist, the tap does nothing.
                                File file = new File(storagePath + records.get(position).getPlaylistFile().replace(storagePath, ""));
                                if (file.exists()) {
                                    final String filepath = file.getAbsolutePath();
                                    // Close the playlist of a recording that is no longer running
                                    if (file.getAbsolutePath().contains("playlist.m3u8")) {
                                        // The record whose number equals RecordMediaNo is skipped,
                                        // so its playlist is left as it is.
                                        if (!records.get(position).getRecordNo().equals(preferences.getString("RecordMediaNo", ""))) {
                                            String playlist = FileUtils.readFile(filepath);
                                            // #EXT-X-ENDLIST is the HLS end-of-list tag. Appending
                                            // it once lets players treat the playlist as complete
                                            // instead of waiting for more segments, and the
                                            // contains check keeps it from being added twice.
                                            if (!playlist.contains("#EXT-X-ENDLIST")) {
                                                FileUtils.appendToFile(filepath, "#EXT-X-ENDLIST");
                                            }
                                        }
                                    }
                                    AlertDialog.Builder menuBuilder = new AlertDialog.Builder(Downloads.this);
                                    menuBuilder.setTitle(records.get(position).getName());
                                    // The order of these entries sets the indexes the switch below
                                    // handles: 0 play, 1 play with, 2 popup, 3 background, 4
                                    // rename, 5 remove.
                                    final List<CharSequence> items = new ArrayList<>();
                                    items.add(getString(R.string.open_menu_Play));
                                    items.add(getString(R.string.open_menu_PlayWith));
                                    items.add(getString(R.string.open_menu_PopupPlay));
                                    items.add(getString(R.string.open_menu_BackgroundPlay));
                                    items.add(getString(R.string.open_menu_Rename));
                                    items.add(getString(R.string.open_menu_Remove));
                                    menuBuilder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            switch (item) {
                                                case 0:
                                                    // Play, Popup and Background differ only in the
                                                    // player type string passed to PlayerLauncher.
                                                    // Headers and user agent are null for these local
                                                    // files.
                                                    PlayerLauncher.launch(Downloads.this,
                                                            "mainplayer",
                                                            "true",
                                                            records.get(position).getRecordNo(),
                                                            records.get(position).getName(),
                                                            filepath,
                                                            null,
                                                            null
                                                    );
                                                    break;
                                                case 1:
                                                    try {
                                                        // Asks the system for any app that can view the file
                                                        // as video.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setDataAndType(Uri.fromFile(new File(filepath)), "video/*");
                                                        startActivity(intent);
                                                    } catch (Exception e) {
                                                        // If no outside app can be started, for example
                                                        // because none is installed, this falls back to the
                                                        // built-in main player.
                                                        PlayerLauncher.launch(Downloads.this,
                                                                "mainplayer",
                                                                "true",
                                                                records.get(position).getRecordNo(),
                                                                records.get(position).getName(),
                                                                filepath,
                                                                null,
                                                                null
                                                        );
                                                    }
                                                    break;
                                                case 2:
                                                    PlayerLauncher.launch(Downloads.this,
                                                            "popupplayer",
                                                            "true",
                                                            records.get(position).getRecordNo(),
                                                            records.get(position).getName(),
                                                            filepath,
                                                            null,
                                                            null
                                                    );
                                                    break;
                                                case 3:
                                                    PlayerLauncher.launch(Downloads.this,
                                                            "backgroundplayer",
                                                            "true",
                                                            records.get(position).getRecordNo(),
                                                            records.get(position).getName(),
                                                            filepath,
                                                            null,
                                                            null
                                                    );
                                                    break;
                                                case 4:
                                                    AlertDialog.Builder renameBuilder = new AlertDialog.Builder(Downloads.this);
                                                    renameBuilder.setView(R.layout.dialog_rename);
                                                    renameBuilder.setCancelable(true);
                                                    renameBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The new name is trimmed, and an empty result is
                                                            // still accepted.
                                                            String title = renameField.getText().toString().trim();
                                                            // The in-memory record changes first, whether or not
                                                            // the file write below succeeds.
                                                            records.get(position).setName(title);
                                                            recordAdapter.notifyDataSetChanged();
                                                            // info.txt sits in the same folder as the playlist
                                                            // file.
                                                            String infopath = new File(filepath).getParent() + "/info.txt";
                                                            File info = new File(infopath);
                                                            if (info.exists()) {
                                                                // The file is rewritten only if the old one could be
                                                                // deleted. Otherwise only the shown name changes,
                                                                // and the next load brings back the old one.
                                                                if (info.delete()) {
                                                                    // All five keys that onCreate reads are written
                                                                    // back, so the folder still loads on the next visit.
                                                                    JSONObject params = new JSONObject();
                                                                    try {
                                                                        params.put("RecordNo", records.get(position).getRecordNo());
                                                                        params.put("RecordName", title);
                                                                        params.put("Description", records.get(position).getDescription());
                                                                        params.put("RecordDate", records.get(position).getDate());
                                                                        params.put("PlaylistFile", records.get(position).getPlaylistFile());
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    FileUtils.writeFile(infopath, params.toString());
                                                                }
                                                            }
                                                        }
                                                    });
                                                    renameBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    });
                                                    AlertDialog renameDialog = renameBuilder.create();
                                                    renameDialog.show();
                                                    // The field is looked up after show(), because the
                                                    // dialog's custom layout is only inflated then;
                                                    // before that findViewById returns null.
                                                    renameField = (EditText) renameDialog.findViewById(R.id.Rename);
                                                    // Prefills the current name so the user edits it
                                                    // rather than retyping it.
                                                    renameField.setText(records.get(position).getName());
                                                    break;
                                                case 5:
                                                    // Passes the remove choice on as a long click of the
                                                    // row view.
                                                    view.performLongClick();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                    menuBuilder.create().show();
                                }
                            }
                        } else {
                            // Shuts the popup player down instead of opening the menu, then blocks
                            // further taps for 3000 ms through playbackEnabled.
                            playbackEnabled = false;
                            stopService(new Intent(Downloads.this, PopupPlayer.class));
                            Toast.makeText(Downloads.this, getString(R.string.standoutplayer_Shutdown), Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playbackEnabled = true;
                                }
                            }, 3000);
                        }
                    }
                });
                recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, and only the positive button
                                // acts.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Deletes the whole recording folder, the parent of the
                                    // playlist file, using the same path rebuild as the tap
                                    // handler.
                                    FileUtils.deleteDirectory(new File(storagePath + records.get(pos).getPlaylistFile().replace(storagePath, "")).getParent());
                                    // Restarting the activity reloads the list from disk instead
                                    // of removing the entry from records.
                                    startActivity(new Intent(Downloads.this, Downloads.class));
                                    finish();
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Downloads.this);
                        builder.setTitle(getString(R.string.records_remove_Title));
                        builder.setMessage(getString(R.string.records_remove_Message));
                        builder.setPositiveButton(getString(R.string.records_remove_Positive), listener);
                        builder.setNegativeButton(getString(R.string.records_remove_Negative), listener);
                        builder.create().show();
                        // Returning true consumes the long press, so no plain click follows it.
                        return true;
                    }
                });
            } else {
                finish();
            }
        } else {
            Toast.makeText(this, getString(R.string.records_NoSdCard), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_Search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Collapses the search action when its field loses focus.
                    searchMenuItem.collapseActionView();
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every keystroke; a submit adds nothing beyond this.
                recordAdapter.reset();
                recordAdapter.getFilter().filter(newText);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, including the slide animation.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        // The slide animation is set right after finish so it applies to this screen's exit.
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }
}
