/*
 * Routes a media item to a handler chosen by playerName. The handler can be an in-app player
 * activity, a background or popup service, a download or recording service, an external video app,
 * another installed app, or whatever app opens the URL. launch is the single entry point. Most
 * branches pass the number, name, URL, player control, headers and user agent as intent extras;
 * the popup branch instead writes them to the "DB" preferences and then starts PopupPlayer with no
 * extras. The applaunch branch calls launch again as openbrowser, which falls back to
 * WebPlayerActivity when no app can open the URL.
 */
package com.mirevex.app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.playertype.MainPlayer;
import com.mirevex.app.playertype.PopupPlayer;
import com.mirevex.app.playertype.WebPlayerActivity;
import com.mirevex.app.service.FileDownloadService;
import com.mirevex.app.service.HLSRecordService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerLauncher {

    /**
     * A null playerName throws NullPointerException from the string switch, and mediaUrl is
     * dereferenced in the download, applaunch and openbrowser branches. The dialog branches need a
     * context that can show an AlertDialog.
     */
    public static void launch(final Context context, String playerName, String playerControl, String mediaNo, String mediaName, String mediaUrl, String headers, String userAgent) {
        switch (playerName) {
            // Four names are aliases for the same MainPlayer activity.
            case "mainplayer":
            case "defaultplayer":
            case "mediaplayer":
            case "vitamioplayer": {
                Intent mainPlayer = new Intent(context, MainPlayer.class);
                mainPlayer.putExtra("MediaNo", mediaNo);
                mainPlayer.putExtra("MediaName", mediaName);
                mainPlayer.putExtra("MediaUrl", mediaUrl);
                mainPlayer.putExtra("PlayerControl", playerControl);
                mainPlayer.putExtra("Headers", headers);
                mainPlayer.putExtra("UserAgent", userAgent);
                context.startActivity(mainPlayer);
                break;
            }
            case "webplayer": {
                Intent webPlayer = new Intent(context, WebPlayerActivity.class);
                webPlayer.putExtra("MediaNo", mediaNo);
                webPlayer.putExtra("MediaName", mediaName);
                webPlayer.putExtra("MediaUrl", mediaUrl);
                webPlayer.putExtra("PlayerControl", playerControl);
                webPlayer.putExtra("Headers", headers);
                webPlayer.putExtra("UserAgent", userAgent);
                context.startActivity(webPlayer);
                break;
            }
            // Three aliases start BackgroundPlayer as a service rather than an activity; AutoStart
            // and HeadSet are passed as the strings "true" and "false", not booleans.
            case "backgroundplayer":
            case "defaultserviceplayer":
            case "vitamioserviceplayer": {
                Intent backgroundPlayer = new Intent(context, BackgroundPlayer.class);
                backgroundPlayer.putExtra("MediaNo", mediaNo);
                backgroundPlayer.putExtra("MediaName", mediaName);
                backgroundPlayer.putExtra("MediaUrl", mediaUrl);
                backgroundPlayer.putExtra("PlayerControl", playerControl);
                backgroundPlayer.putExtra("Headers", headers);
                backgroundPlayer.putExtra("UserAgent", userAgent);
                backgroundPlayer.putExtra("AutoStart", "true");
                backgroundPlayer.putExtra("HeadSet", "false");
                context.startService(backgroundPlayer);
                break;
            }
            case "popupplayer": {
                boolean permissionGranted = true;
                // The overlay permission is checked only on API 23 and up; on older versions it is
                // treated as granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Without the permission the player is not started. The dialog's OK button
                    // opens this package's overlay settings, and the user must call launch again
                    // after granting it.
                    if (!Settings.canDrawOverlays(context)) {
                        permissionGranted = false;
                        final Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    context.startActivity(permIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        Utils.showConfirmDialog(context, context.getString(R.string.standoutplayer_Permission_Title), context.getString(R.string.standoutplayer_Permission_Message), context.getString(android.R.string.ok), dialogClickListener, context.getString(android.R.string.cancel), null);
                    }
                }
                if (permissionGranted) {
                    Toast toast = Toast.makeText(context, context.getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG);
                    toast.show();
                    // The popup player gets its data from preferences, not extras. commit writes
                    // synchronously, so the values are stored before the service starts, and if
                    // the commit fails the service is not started.
                    SharedPreferences sPref = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                    android.content.SharedPreferences.Editor editor = sPref.edit();
                    editor.putString("PopupPlayer_MediaNo", mediaNo);
                    editor.putString("PopupPlayer_MediaName", mediaName);
                    editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                    editor.putString("PopupPlayer_PlayerControl", playerControl);
                    editor.putString("PopupPlayer_Headers", headers);
                    editor.putString("PopupPlayer_UserAgent", userAgent);
                    if (editor.commit()) {
                        Intent popupPlayer = new Intent(context, PopupPlayer.class);
                        context.startService(popupPlayer);
                    }
                }
                break;
            }
            case "downloadfile": {
                // The same listener serves both buttons, but only the positive one starts a
                // DownloadTask for mediaUrl.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            DownloadTask downloadTask = new DownloadTask(context, headers, userAgent);
                            downloadTask.execute(mediaUrl);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.main_downloadfile_Title));
                builder.setMessage(context.getString(R.string.main_downloadfile_Message));
                builder.setPositiveButton(context.getString(R.string.main_downloadfile_Yes), dialogClickListener);
                builder.setNegativeButton(context.getString(R.string.main_downloadfile_No), dialogClickListener);
                builder.show();
                break;
            }
            case "downloadservice": {
                // Works as a toggle: if either the download or the recording service is running,
                // both are stopped and nothing new starts.
                if (Utils.isServiceRunning(context, FileDownloadService.class) || Utils.isServiceRunning(context, HLSRecordService.class)) {
                    context.stopService(new Intent(context, FileDownloadService.class));
                    context.stopService(new Intent(context, HLSRecordService.class));
                } else {
                    if (mediaUrl.startsWith("http") && (mediaUrl.contains(".m3u8") || mediaUrl.contains("/hls/"))) {
                        context.stopService(new Intent(context, HLSRecordService.class));
                        Intent hlsRecordService = new Intent(context, HLSRecordService.class);
                        hlsRecordService.putExtra("MediaNo", mediaNo);
                        hlsRecordService.putExtra("MediaName", mediaName);
                        hlsRecordService.putExtra("MediaUrl", mediaUrl);
                        hlsRecordService.putExtra("Headers", headers);
                        hlsRecordService.putExtra("UserAgent", userAgent);
                        context.startService(hlsRecordService);
                    } else if (mediaUrl.startsWith("http")) {
                        context.stopService(new Intent(context, FileDownloadService.class));
                        Intent fileDownloadService = new Intent(context, FileDownloadService.class);
                        fileDownloadService.putExtra("MediaNo", mediaNo);
                        fileDownloadService.putExtra("MediaName", mediaName);
                        fileDownloadService.putExtra("MediaUrl", mediaUrl);
                        fileDownloadService.putExtra("Headers", headers);
                        fileDownloadService.putExtra("UserAgent", userAgent);
                        context.startService(fileDownloadService);
                    } else {
                        Toast.makeText(context, context.getString(R.string.recordservice_BroadcastNotSupported), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case "mxplayer": {
                PackageManager pm = context.getPackageManager();
                try {
                    // getPackageInfo throws when the app is absent. That failure, and any failure
                    // to start the activity, both lead to the install dialog.
                    pm.getPackageInfo("com.mxtech.videoplayer.ad", PackageManager.GET_META_DATA);
                    Intent mxplayer = new Intent(Intent.ACTION_VIEW);
                    mxplayer.setDataAndType(Uri.parse(mediaUrl), "video/*");
                    mxplayer.setPackage("com.mxtech.videoplayer.ad");
                    context.startActivity(mxplayer);
                } catch (Exception e) {
                    new AlertDialog.Builder(context)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.action_mxplayer_Notinstalled)
                            .setMessage(R.string.action_mxplayer_Message)
                            .setPositiveButton(R.string.action_mxplayer_Install, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad")));
                                }
                            })
                            .setNegativeButton(R.string.action_mxplayer_Notnow, null).show();
                }
                break;
            }
            case "applaunch": {
                Pattern pattern = Pattern.compile("(.*?)#(.*?)$");
                Matcher matcher = pattern.matcher(mediaUrl);
                if (matcher.find()) {
                    PackageManager packageManager = context.getPackageManager();
                    final String packageName = matcher.group(1);
                    try {
                        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                        launch(context, "openbrowser", playerControl, mediaNo, mediaName, matcher.group(2), headers, userAgent);
                    } catch (Exception e) {
                        new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.action_app_Notinstalled)
                                .setMessage(R.string.action_app_Message)
                                .setPositiveButton(R.string.action_app_Install, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                })
                                .setNegativeButton(R.string.action_app_Notnow, null).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.main_incompatible_content), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case "openbrowser": {
                Pattern pattern = Pattern.compile("(.*?)://(.*?)$");
                Matcher matcher = pattern.matcher(mediaUrl);
                if (!matcher.find()) {
                    Toast.makeText(context, context.getString(R.string.main_incompatible_content), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (matcher.groupCount() > 1 && matcher.group(1).equals("canlitvplus")) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        try {
                                            Intent i = new Intent("android.intent.action.VIEW");
                                            i.setData(Uri.parse(mediaUrl));
                                            context.startActivity(i);
                                            // Runs only if startActivity did not throw, and ends
                                            // this app's whole process once the other app has been
                                            // asked to open the URL.
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.main_changeserver_Title));
                            builder.setMessage("http://" + matcher.group(2) + " " + context.getString(R.string.main_changeserver_Message));
                            builder.setPositiveButton(context.getString(R.string.main_changeserver_Connect), dialogClickListener);
                            builder.setNegativeButton(context.getString(R.string.main_changeserver_Cancel), dialogClickListener);
                            builder.show();
                        } else {
                            // If no activity handles the URL, startActivity throws and the
                            // fallback below runs.
                            Intent i = new Intent("android.intent.action.VIEW");
                            i.setData(Uri.parse(mediaUrl));
                            context.startActivity(i);
                        }
                    } catch (Exception e) {
                        // No app handles the URL: fall back to the built-in web player where possible
                        Pattern pattern2 = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$");
                        Matcher matcher2 = pattern2.matcher(mediaUrl);
                        if (matcher2.find()) {
                            if (matcher2.groupCount() > 1 && (matcher2.group(1).equals("http") || matcher2.group(1).equals("https"))) {
                                Intent webPlayer = new Intent(context, WebPlayerActivity.class);
                                webPlayer.putExtra("MediaNo", mediaNo);
                                webPlayer.putExtra("MediaName", mediaName);
                                webPlayer.putExtra("MediaUrl", mediaUrl);
                                webPlayer.putExtra("PlayerControl", playerControl);
                                webPlayer.putExtra("Headers", headers);
                                webPlayer.putExtra("UserAgent", userAgent);
                                context.startActivity(webPlayer);
                            } else if (matcher2.groupCount() == 3 && matcher2.group(1).equals("fb") && !matcher2.group(3).equals("")) {
                                Intent webPlayer = new Intent(context, WebPlayerActivity.class);
                                webPlayer.putExtra("MediaNo", mediaNo);
                                webPlayer.putExtra("MediaName", mediaName);
                                webPlayer.putExtra("MediaUrl", "https://www.facebook.com/" + matcher2.group(3));
                                webPlayer.putExtra("PlayerControl", playerControl);
                                webPlayer.putExtra("Headers", headers);
                                webPlayer.putExtra("UserAgent", userAgent);
                                context.startActivity(webPlayer);
                            } else if (matcher2.groupCount() == 3 && matcher2.group(1).equals("vnd.youtube") && !matcher2.group(3).equals("")) {
                                Intent webPlayer = new Intent(context, WebPlayerActivity.class);
                                webPlayer.putExtra("MediaNo", mediaNo);
                                webPlayer.putExtra("MediaName", mediaName);
                                webPlayer.putExtra("MediaUrl", "https://www.youtube.com/watch?v=" + matcher2.group(3));
                                webPlayer.putExtra("PlayerControl", playerControl);
                                webPlayer.putExtra("Headers", headers);
                                webPlayer.putExtra("UserAgent", userAgent);
                                context.startActivity(webPlayer);
                            } else {
                                Toast.makeText(context, context.getString(R.string.main_incompatible_content), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.main_incompatible_content), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default: {
                // Any unrecognised playerName just shows the incompatible-content toast.
                Toast.makeText(context, context.getString(R.string.main_incompatible_content), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
