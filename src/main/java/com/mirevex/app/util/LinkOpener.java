/*
 * Resolves a media entry to a playable stream address according to its open type, then either
 * plays it in the embedded ExoPlayer view or passes it to PlayerLauncher. Apart from "direct",
 * each type shows a progress dialog, does its HTTP work on a new thread through HttpClient and
 * SourceParser, and posts the result back through the list view so the dialog, toasts and choosers
 * run on the UI thread. Results equal to "", "error" or "notfound" count as failure, and
 * "notfound" also files a failure report using device values from the "DB" preferences. When
 * several links come back, the user picks one from a chooser dialog or, for long graph lists, from
 * the Links activity. "callback" and "jsonitem" fetch a JSON item describing another entry and
 * call openLink again with its fields, so one call can lead to several rounds of requests.
 */
package com.mirevex.app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ui.PlayerView;
import com.mirevex.app.R;
import com.mirevex.app.activity.Links;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-instance state shared between openLink and the runnables it posts, so one instance can
 * serve many calls but each call overwrites the shared fields.
 */
public class LinkOpener {
    /**
     * Reassigned at the start of every openLink call and read later by the UI-thread runnables
     * when a "notfound" report needs DeviceNo and DeviceHash.
     */
    private SharedPreferences preferences;
    /**
     * One parser instance is shared by all background threads this opener starts; every extract
     * method's result is compared against the same three failure strings.
     */
    private SourceParser parser = new SourceParser();
    /**
     * Keeps the most recent quality or link chooser; each new chooser replaces the reference
     * without touching the previous dialog.
     */
    private AlertDialog chooserDialog;

    /**
     * openType selects the resolving strategy; player and playerView decide the output, where a
     * non-null player means inline playback and null means a separate player launched with
     * playerType and playerControl. patternText, staticText and linkIndex are read only by the
     * branches that need them, and headers and userAgent go to every request and every playback
     * call.
     */
    public void openLink(final Context context, final ListView listView, final ac player, final PlayerView playerView, final String mediaNo, final String mediaName, final String url, final String playerType, final String playerControl, final String openType, final String patternText, final String staticText, final String linkIndex, final String headers, final String userAgent) {
        // Loaded before the switch so the field is set by the time any posted runnable reads the
        // device values for a report.
        preferences = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // A switch on a String compares with equals, so a null openType throws
        // NullPointerException here instead of reaching the default toast.
        switch (openType) {
            case "rusya": {
                // The dialog is dismissed first thing in each runnable posted back from the
                // thread, or just below when the thread is not started.
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                // Runs off the UI thread because Android forbids network access on the main
                // thread; results go back through listView.post.
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        // The pattern group takes everything after the first "videoembed/" up to
                        // the end of the URL; for an address ending in videoembed/12345 the id is
                        // 12345.
                        String videoId = parser.extractByPattern(url, "videoembed/(.*?)$", null);
                        // The same three failure strings are checked for the id; a failed
                        // extraction skips the request and only shows the not-found toast, with no
                        // report.
                        if (!videoId.equals("") && !videoId.equals("error") && !videoId.equals("notfound")) {
                            // The request address is the server prefix from the string resource
                            // followed by the id; the null second argument means no form
                            // parameters, unlike the callback branch.
                            String content = new HttpClient().request(context.getString(R.string.mediaserver_Rusya) + videoId, null, headers, userAgent);
                            // The parsed result is read below as a JSON array of objects carrying
                            // "quality" and "url" fields.
                            final String links = parser.extractRusyaLinks(content);
                            // Dialogs and toasts must be shown on the UI thread, so the outcome is
                            // handed to the list view's message queue.
                            listView.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    if (!links.equals("") && !links.equals("error") && !links.equals("notfound")) {
                                        try {
                                            // Each element is fetched with getString and parsed
                                            // again, so the array may hold either JSON objects or
                                            // strings containing JSON objects.
                                            final JSONArray linksArray = new JSONArray(links);
                                            AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(context);
                                            chooserBuilder.setTitle(mediaName);
                                            // qualityList and linkList are filled in the same
                                            // loop, so index i in one matches index i in the
                                            // other; a chooser with qualities 360p and 720p maps a
                                            // tap on 720p (which = 1) to the second URL.
                                            List<String> qualityList = new ArrayList<>();
                                            final List<String> linkList = new ArrayList<>();
                                            for (int i = 0; i < linksArray.length(); i++) {
                                                JSONObject mediaLink = new JSONObject(linksArray.getString(i));
                                                qualityList.add(mediaLink.getString("quality"));
                                                linkList.add(mediaLink.getString("url"));
                                            }
                                            // Item order follows the array order, which keeps the
                                            // dialog's which index aligned with linkList.
                                            chooserBuilder.setItems(qualityList.toArray(new CharSequence[qualityList.size()]), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The player is called with a(false) and j() before
                                                    // the new source is set; the view's tag records the
                                                    // URL now playing.
                                                    if (player != null) {
                                                        player.a(false);
                                                        player.j();
                                                        playerView.setTag(linkList.get(which));
                                                        Helper.playMedia(context, player, linkList.get(which), headers, userAgent, "true");
                                                    } else {
                                                        // Without an embedded player the chosen URL and the
                                                        // entry's metadata go to PlayerLauncher with the
                                                        // configured player type and control.
                                                        PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, linkList.get(which), headers, userAgent);
                                                    }
                                                }
                                            });
                                            chooserDialog = chooserBuilder.create();
                                            chooserDialog.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Only the "notfound" result files a report; "" and
                                        // "error" just show the connection error toast.
                                        if (links.equals("notfound")) {
                                            // The report carries the stored device number (0 if
                                            // unset), the device hash (empty if unset), the media
                                            // number, the status "fail" and this open type.
                                            ReportSender.sendReport(context, preferences.getLong("DeviceNo", 0), preferences.getString("DeviceHash", ""), mediaNo, "fail", openType);
                                            Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Reached when the id could not be extracted from the URL; no request
                            // is made and no report is sent.
                            listView.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // A new thread is created on every call, and nothing stops an earlier request from
                // still finishing and posting its own result.
                Thread requestThread = new Thread(requestRunnable);
                // When no network connection is reported the thread is not started and the dialog
                // closes without any message to the user.
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            case "movshare": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        // The group captures everything after the first "v=" to the end of the
                        // URL; an address ending in ?v=abc gives the id abc.
                        String videoId = parser.extractByPattern(url, "v=(.*?)$", null);
                        if (!videoId.equals("") && !videoId.equals("error") && !videoId.equals("notfound")) {
                            String content = new HttpClient().request(context.getString(R.string.mediaserver_Movshare) + videoId, null, headers, userAgent);
                            // Unlike the "rusya" list, this result is a single address string and
                            // is played directly without a chooser.
                            final String links = parser.extractMovshareLink(content);
                            listView.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    if (!links.equals("") && !links.equals("error") && !links.equals("notfound")) {
                                        if (player != null) {
                                            player.a(false);
                                            player.j();
                                            playerView.setTag(links);
                                            Helper.playMedia(context, player, links, headers, userAgent, "true");
                                        } else {
                                            PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, links, headers, userAgent);
                                        }
                                    } else {
                                        if (links.equals("notfound")) {
                                            ReportSender.sendReport(context, preferences.getLong("DeviceNo", 0), preferences.getString("DeviceHash", ""), mediaNo, "fail", openType);
                                            Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            listView.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // The entry's own URL is fetched here, with no server prefix and no id extraction
            // step.
            case "youtube": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        String content = new HttpClient().request(url, null, headers, userAgent);
                        // Expected back as a JSON array of objects with "quality" and "url", the
                        // same shape the "rusya" branch reads.
                        final String links = parser.extractYoutubeLinks(content);
                        listView.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                // The three-string failure check matches the other branches, so
                                // "notfound" still triggers a report here.
                                if (!links.equals("") && !links.equals("error") && !links.equals("notfound")) {
                                    try {
                                        // From here the handling matches the "rusya" list:
                                        // parallel quality and URL lists, and parse errors show
                                        // the connection error.
                                        final JSONArray linksArray = new JSONArray(links);
                                        AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(context);
                                        chooserBuilder.setTitle(mediaName);
                                        List<String> qualityList = new ArrayList<>();
                                        final List<String> linkList = new ArrayList<>();
                                        for (int i = 0; i < linksArray.length(); i++) {
                                            JSONObject mediaLink = new JSONObject(linksArray.getString(i));
                                            qualityList.add(mediaLink.getString("quality"));
                                            linkList.add(mediaLink.getString("url"));
                                        }
                                        chooserBuilder.setItems(qualityList.toArray(new CharSequence[qualityList.size()]), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (player != null) {
                                                    player.a(false);
                                                    player.j();
                                                    playerView.setTag(linkList.get(which));
                                                    Helper.playMedia(context, player, linkList.get(which), headers, userAgent, "true");
                                                } else {
                                                    PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, linkList.get(which), headers, userAgent);
                                                }
                                            }
                                        });
                                        chooserDialog = chooserBuilder.create();
                                        chooserDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    if (links.equals("notfound")) {
                                        ReportSender.sendReport(context, preferences.getLong("DeviceNo", 0), preferences.getString("DeviceHash", ""), mediaNo, "fail", openType);
                                        Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // The extracted result is read as a JSON array of plain address strings, taken with
            // getString and not parsed further.
            case "graphm3u8": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        String content = new HttpClient().request(url, null, headers, userAgent);
                        final String links = parser.extractGraphLinks(content);
                        listView.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                if (!links.equals("") && !links.equals("error") && !links.equals("notfound")) {
                                    try {
                                        final JSONArray linksArray = new JSONArray(links);
                                        // The full list moves to the Links activity only when
                                        // there are more than 10 links, no fixed index and no
                                        // embedded player; 12 links with a player instead fall
                                        // through to the chooser below.
                                        if (linksArray.length() > 10 && linkIndex.equals("") && player == null) {
                                            // The activity receives the raw JSON text of the list
                                            // along with the metadata needed to launch a player
                                            // for the chosen entry.
                                            Intent linksIntent = new Intent(context, Links.class);
                                            linksIntent.putExtra("MediaNo", mediaNo);
                                            linksIntent.putExtra("MediaName", mediaName);
                                            linksIntent.putExtra("LinkList", links);
                                            linksIntent.putExtra("PlayerType", playerType);
                                            linksIntent.putExtra("PlayerControl", playerControl);
                                            linksIntent.putExtra("Headers", headers);
                                            linksIntent.putExtra("UserAgent", userAgent);
                                            context.startActivity(linksIntent);
                                        } else if (linksArray.length() > 1 && linkIndex.equals("")) {
                                            AlertDialog.Builder chooserBuilder = new AlertDialog.Builder(context);
                                            chooserBuilder.setTitle(mediaName);
                                            List<String> linkList = new ArrayList<>();
                                            // Labels run from 1 to the array length inclusive, so
                                            // three links give "Link 1", "Link 2", "Link 3", while
                                            // which stays zero-based and indexes the array
                                            // directly.
                                            for (int i = 1; i <= linksArray.length(); i++) {
                                                linkList.add("Link " + i);
                                            }
                                            chooserBuilder.setItems(linkList.toArray(new CharSequence[linkList.size()]), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // JSONArray.getString throws the checked
                                                    // JSONException, so the click handler needs its own
                                                    // try; a failure here is only printed and the dialog
                                                    // does nothing.
                                                    try {
                                                        if (player != null) {
                                                            player.a(false);
                                                            player.j();
                                                            playerView.setTag(linksArray.getString(which));
                                                            Helper.playMedia(context, player, linksArray.getString(which), headers, userAgent, "true");
                                                        } else {
                                                            PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, linksArray.getString(which), headers, userAgent);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            chooserDialog = chooserBuilder.create();
                                            chooserDialog.show();
                                        } else {
                                            // Selection rules: "last" picks the final link, a
                                            // number below the array length picks that link and a
                                            // number at or above it picks the first. With 3 links,
                                            // "last" gives 2, "1" gives 1 and "5" gives 0.
                                            int selectedIndex = 0;
                                            try {
                                                // A single link with an empty linkIndex also ends up
                                                // here; Integer.valueOf("") throws, so the catch
                                                // below selects index 0.
                                                if (linkIndex.equals("last")) {
                                                    selectedIndex = linksArray.length() - 1;
                                                } else {
                                                    selectedIndex = Integer.valueOf(linkIndex);
                                                    // The upper-bound check turns an index past the end
                                                    // into the first link instead of letting getString
                                                    // fail.
                                                    if (selectedIndex >= linksArray.length()) {
                                                        selectedIndex = 0;
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // an unparsable index falls back to the first link
                                                selectedIndex = 0;
                                            }
                                            // The selected address is played exactly as for the
                                            // other branches, with no chooser shown.
                                            if (player != null) {
                                                player.a(false);
                                                player.j();
                                                playerView.setTag(linksArray.getString(selectedIndex));
                                                Helper.playMedia(context, player, linksArray.getString(selectedIndex), headers, userAgent, "true");
                                            } else {
                                                PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, linksArray.getString(selectedIndex), headers, userAgent);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    if (links.equals("notfound")) {
                                        ReportSender.sendReport(context, preferences.getLong("DeviceNo", 0), preferences.getString("DeviceHash", ""), mediaNo, "fail", openType);
                                        Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // The fetched page, the entry's own pattern and linkIndex go to the parser, and the
            // string it returns is used unchanged as the stream address.
            case "pattern": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        String content = new HttpClient().request(url, null, headers, userAgent);
                        // linkIndex is passed through to the parser here, unlike the graph branch,
                        // which applies it to the array itself.
                        final String links = parser.extractByPattern(content, patternText, linkIndex);
                        listView.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                if (!links.equals("") && !links.equals("error") && !links.equals("notfound")) {
                                    if (player != null) {
                                        player.a(false);
                                        player.j();
                                        playerView.setTag(links);
                                        Helper.playMedia(context, player, links, headers, userAgent, "true");
                                    } else {
                                        PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, links, headers, userAgent);
                                    }
                                } else {
                                    if (links.equals("notfound")) {
                                        ReportSender.sendReport(context, preferences.getLong("DeviceNo", 0), preferences.getString("DeviceHash", ""), mediaNo, "fail", openType);
                                        Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // Uses the same fetch and extraction as "pattern"; only the address passed to playback
            // differs.
            case "staticpattern": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        String content = new HttpClient().request(url, null, headers, userAgent);
                        final String links = parser.extractByPattern(content, patternText, linkIndex);
                        listView.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                if (!links.equals("") && !links.equals("error") && !links.equals("notfound")) {
                                    // the matched part is appended to the static prefix
                                    if (player != null) {
                                        player.a(false);
                                        player.j();
                                        // With staticText P and a match m.m3u8 the tag and
                                        // playback address are both Pm.m3u8.
                                        playerView.setTag(staticText + links);
                                        Helper.playMedia(context, player, staticText + links, headers, userAgent, "true");
                                    } else {
                                        PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, staticText + links, headers, userAgent);
                                    }
                                } else {
                                    if (links.equals("notfound")) {
                                        ReportSender.sendReport(context, preferences.getLong("DeviceNo", 0), preferences.getString("DeviceHash", ""), mediaNo, "fail", openType);
                                        Toast.makeText(context, context.getString(R.string.main_link_Notfound), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // No request, dialog or network check: the stored URL is used exactly as given.
            case "direct": {
                if (player != null) {
                    player.a(false);
                    player.j();
                    playerView.setTag(url);
                    Helper.playMedia(context, player, url, headers, userAgent, "true");
                } else {
                    PlayerLauncher.launch(context, playerType, playerControl, mediaNo, mediaName, url, headers, userAgent);
                }
                break;
            }
            // staticText holds the callback address in this branch, and both requests run one
            // after another on the same background thread.
            case "callback": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        String content = new HttpClient().request(url, null, headers, userAgent);
                        // the fetched page is posted to the callback URL, which answers with a new link item
                        HashMap<String, String> postParams = new HashMap<>();
                        // The whole fetched page is sent under the single key "source"; this map
                        // is the only non-null second argument passed to request in this class.
                        postParams.put("source", content);
                        // The answer is expected to be one JSON object describing an entry, not a
                        // link list.
                        final String links = new HttpClient().request(staticText, postParams, headers, userAgent);
                        listView.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                // Only "" and "error" are checked here, so this branch never files
                                // a "notfound" report.
                                if (!links.equals("") && !links.equals("error")) {
                                    try {
                                        // Keys map onto parameters in order: KanalNo to mediaNo,
                                        // KanalAdi to mediaName, ServerUrl to url, then
                                        // PlayerType, PlayerControl, OpenType, PatternText,
                                        // StaticText, LinkIndex, Headers and UserAgent.
                                        JSONObject resultsObject = new JSONObject(links);
                                        // The nested call reuses the same list view, player and
                                        // player view, so its result plays in the same place; if
                                        // the returned OpenType is "callback" or "jsonitem" again,
                                        // another round of requests follows.
                                        openLink(context, listView, player, playerView, resultsObject.getString("KanalNo"), resultsObject.getString("KanalAdi"), resultsObject.getString("ServerUrl"), resultsObject.getString("PlayerType"), resultsObject.getString("PlayerControl"), resultsObject.getString("OpenType"), resultsObject.getString("PatternText"), resultsObject.getString("StaticText"), resultsObject.getString("LinkIndex"), resultsObject.getString("Headers"), resultsObject.getString("UserAgent"));
                                    } catch (Exception e) {
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // The URL itself returns the JSON item, so no parser step or callback request happens
            // before the nested openLink call.
            case "jsonitem": {
                final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.main_link_Connecting), true);
                progressDialog.show();
                Runnable requestRunnable = new Runnable() {
                    public void run() {
                        // The raw response is used as is; the failure check below again ignores
                        // "notfound".
                        final String links = new HttpClient().request(url, null, headers, userAgent);
                        listView.post(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                if (!links.equals("") && !links.equals("error")) {
                                    try {
                                        JSONObject resultsObject = new JSONObject(links);
                                        // The keys and their mapping to parameters are the same as
                                        // in the callback branch, and a missing key shows the
                                        // connection error toast.
                                        openLink(context, listView, player, playerView, resultsObject.getString("KanalNo"), resultsObject.getString("KanalAdi"), resultsObject.getString("ServerUrl"), resultsObject.getString("PlayerType"), resultsObject.getString("PlayerControl"), resultsObject.getString("OpenType"), resultsObject.getString("PatternText"), resultsObject.getString("StaticText"), resultsObject.getString("LinkIndex"), resultsObject.getString("Headers"), resultsObject.getString("UserAgent"));
                                    } catch (Exception e) {
                                        Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.main_server_connection_Error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                };
                Thread requestThread = new Thread(requestRunnable);
                if (!requestThread.isAlive() && Utils.isNetworkConnected(context)) {
                    requestThread.start();
                } else {
                    progressDialog.dismiss();
                }
                break;
            }
            // Any unrecognised open type gets a short incompatible-content toast, with no dialog,
            // request or report.
            default:
                Toast.makeText(context, context.getString(R.string.main_incompatible_content), Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
