/*
 * Records an HLS stream into a local folder as a foreground service. onStartCommand reads the
 * stream URL, headers and user agent from the start intent, creates a timestamped folder holding
 * an info.txt JSON and a local playlist.m3u8, then polls the remote playlist every two seconds on
 * a worker thread. parsePlaylist fetches and parses the remote list and stores its header tags in
 * fields. downloadSegment saves each new segment as media_N.ts and appends playlist entries in
 * segment-number order, while MD5 hashes of segment URLs keep any segment from being queued twice.
 * Stopping, from the notification broadcast, from errors or from a finished list, runs onDestroy,
 * which cancels the timers, clears the saved recording preferences and appends the end tag.
 */
package com.mirevex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.model.MediaSegment;
import com.mirevex.app.util.Utils;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HLSRecordService extends Service {

    /**
     * Static, so it is shared by all instances; it is set from the start intent or
     * setRecordReceiver, gets code 100 with the playlist path after each appended entry, and gets
     * code 0 when the service is destroyed.
     */
    private static ResultReceiver recordReceiver;

    private String mediaName;
    private String mediaUrl;
    private String headers;
    private String userAgent;
    private File playlistFile;
    /**
     * Counts download exceptions since the last successful segment; a success resets it to zero
     * and reaching ten stops the service.
     */
    private int failureCount = 0;
    /**
     * Lowest segment number not yet written to or skipped in the playlist; the append loop in
     * downloadSegment scans from here up to nextSegmentIndex. Local numbering starts at 10000, the
     * same value parsePlaylist writes into the media sequence tag.
     */
    private int firstSegmentIndex = 10000;
    /**
     * Each newly queued segment takes the current value and then increments it, so the first file
     * is media_10000.ts, the next media_10001.ts.
     */
    private int nextSegmentIndex = 10000;
    /**
     * Set by onDestroy on the main thread and read by the fetch threads' loops, hence volatile.
     */
    private volatile boolean stopped = false;
    /**
     * Lets only one fetch thread run at a time: a two-second tick that finds it false does
     * nothing.
     */
    private boolean readyToFetch = true;
    private boolean thumbnailCreated = false;
    /**
     * Holds segments processed and total segments for the finished-playlist percentage shown in
     * the notification.
     */
    private int[] progress = new int[2];

    /**
     * The tag fields below are copied from the remote playlist by parsePlaylist and written into
     * the local header only when the playlist file is first created.
     */
    private String versionTag = null;
    private String mediaSequenceTag = null;
    private String targetDurationTag = null;
    private String keyTag = null;
    /**
     * Set once the remote list contains the end tag and never cleared; it decides which download
     * path the first fetch takes.
     */
    private boolean endListSeen = false;

    /**
     * Holds the record folder path once created, or the "error" sentinel from FileUtils.
     */
    private String recordDir = "";

    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private Timer progressTimer = new Timer();
    private Timer pollTimer = new Timer();

    /**
     * MD5 hashes of segment URLs already queued for download.
     */
    private List<String> downloadedKeys = new ArrayList<>();
    /**
     * segmentNumbers and segments are parallel lists filled together on each success, so the same
     * position in each describes one segment.
     */
    private List<Integer> segmentNumbers = new ArrayList<>();
    /**
     * Numbers whose download threw, so the in-order append loop can step over them.
     */
    private List<Integer> failedNumbers = new ArrayList<>();
    private List<MediaSegment> segments = new ArrayList<>();

    public HLSRecordService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is set up and no receiver is registered.
        if (intent != null) {
            // Seconds since the epoch, used as the name of this recording's folder.
            Long tsLong = System.currentTimeMillis()/1000;
            String mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            recordReceiver = intent.getParcelableExtra("RecordReceiver");

            Toast.makeText(this, getString(R.string.recordservice_RecordStarting), Toast.LENGTH_LONG).show();

            // Tapping the notification broadcasts this action; stopReceiver, registered at the end
            // of this method, listens for it and stops the service.
            Intent contentIntent = new Intent(getPackageName()+".receiver.HLSRecordServiceStop");
            PendingIntent contentPendingIntent = PendingIntent.getBroadcast(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, "HLSRecordService")
                    .setTicker(getString(R.string.recordservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.recordservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(contentPendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel mChannel = new NotificationChannel("HLSRecordService", "HLS Record Service", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being swiped away while recording.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 4 is reused by each progress update so it replaces this notification rather than
            // adding one.
            startForeground(4, notification);

            // FileUtils signals failure with the string "error"; the folder chain is storage, then
            // Records, then the timestamp.
            String storageDir = FileUtils.getStorageDir(this);
            if (!storageDir.equals("error")) {
                String recordsDir = FileUtils.getSubdirectory(storageDir, "Records");
                if (!recordsDir.equals("error")) {
                    recordDir = FileUtils.getSubdirectory(recordsDir, tsLong.toString());
                    if (!recordDir.equals("error")){
                        playlistFile = new File(recordDir+"/playlist.m3u8");

                        JSONObject recordJSONObject = new JSONObject();
                        try {
                            String timestamp = Helper.currentTimestamp();
                            recordJSONObject.put("RecordNo", mediaNo);
                            recordJSONObject.put("RecordName", mediaName);
                            recordJSONObject.put("Description", "");
                            recordJSONObject.put("RecordDate", timestamp);
                            // Stores the path relative to the storage folder by stripping its
                            // prefix, e.g. "/x/App/Records/123/playlist.m3u8" with storage
                            // "/x/App" becomes "/Records/123/playlist.m3u8".
                            recordJSONObject.put("PlaylistFile", playlistFile.getAbsolutePath().replace(storageDir, ""));
                            FileUtils.writeFile(recordDir+"/info.txt", recordJSONObject.toString());

                            // These preferences mark the recording in progress with its number and
                            // absolute playlist path; onDestroy blanks both.
                            SharedPreferences.Editor editor = getSharedPreferences("DB", MODE_PRIVATE).edit();
                            editor.putString("RecordMediaNo", mediaNo);
                            editor.putString("RecordMediaUrl", playlistFile.getAbsolutePath());
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Fires immediately and then every 2000 ms; each tick starts a fetch
                        // thread only if the previous one has finished.
                        pollTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (readyToFetch) {
                                    readyToFetch = false;
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<MediaSegment> remoteSegments = parsePlaylist(mediaUrl);
                                            // onDestroy nulls pollTimer, so a fetch that returns
                                            // after the service stopped downloads nothing.
                                            if (remoteSegments != null && pollTimer != null) {
                                                // The whole-list path is taken only when the end tag
                                                // was seen before anything was downloaded; a live
                                                // recording whose list later ends stays on the
                                                // three-segment path. E.g. a first fetch of an ended
                                                // 50-segment list downloads all 50 here, then stops
                                                // the service.
                                                if (endListSeen && downloadedKeys.size() == 0) {
                                                    // No more polling is needed since this thread
                                                    // handles the complete list.
                                                    pollTimer.cancel();
                                                    pollTimer = null;

                                                    int total = remoteSegments.size();
                                                    progress[0] = 0;
                                                    progress[1] = total;

                                                    if (progressTimer != null) {
                                                        progressTimer.schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                // progress[1] is never zero here because
                                                                // parsePlaylist returns null for an empty list; e.g.
                                                                // 25 of 50 gives "50.00".
                                                                double percent = (double) (progress[0]*100) / progress[1];
                                                                notificationBuilder.setContentTitle(mediaName);
                                                                notificationBuilder.setContentText(getString(R.string.recordservice_ContentText) + " %" + new DecimalFormat("#0.00").format(percent) +" "+ getString(R.string.recordservice_Complete));
                                                                notification = notificationBuilder.build();
                                                                notification.flags |= Notification.FLAG_NO_CLEAR;
                                                                startForeground(4, notification);
                                                            }
                                                        }, 1000, 1000);
                                                    }

                                                    // Downloads run one after another on this thread, so
                                                    // files arrive in list order; stopped ends the loop
                                                    // early.
                                                    for (int x=0; x < total && !stopped; x++) {
                                                        String segmentHash = Utils.md5(remoteSegments.get(x).getLocation());
                                                        if (!downloadedKeys.contains(segmentHash)) {
                                                            downloadedKeys.add(segmentHash);
                                                            int index = nextSegmentIndex;
                                                            nextSegmentIndex++;
                                                            downloadSegment(remoteSegments.get(x).getLocation(), index, remoteSegments.get(x).getInfo(), "media_"+index+".ts");
                                                        }
                                                        progress[0] = x+1;
                                                    }
                                                    // Stopping after the last segment runs onDestroy,
                                                    // which writes the end tag.
                                                    stopService(new Intent(HLSRecordService.this, HLSRecordService.class));
                                                } else {
                                                    // Live stream: only look at the last three segments
                                                    int total = remoteSegments.size();
                                                    // Only the last three entries are checked on each
                                                    // poll; e.g. with 8 segments x runs over 5, 6 and 7,
                                                    // and hashes skip any already queued.
                                                    int from = 0;
                                                    if (total > 3) {
                                                        from = total-3;
                                                    }
                                                    for (int x=from; x < total && !stopped; x++) {
                                                        String segmentHash = Utils.md5(remoteSegments.get(x).getLocation());
                                                        if (!downloadedKeys.contains(segmentHash)) {
                                                            downloadedKeys.add(segmentHash);
                                                            int index = nextSegmentIndex;
                                                            nextSegmentIndex++;
                                                            downloadSegment(remoteSegments.get(x).getLocation(), index, remoteSegments.get(x).getInfo(), "media_"+index+".ts");
                                                        }
                                                    }
                                                }
                                            }
                                            // Reset even when parsing returned null, so the next
                                            // tick retries.
                                            readyToFetch = true;
                                        }
                                    }).start();
                                }
                            }
                        }, 0, 2000);
                    }
                }
                // Without a folder to record into nothing is scheduled, so the service stops itself.
                if (recordsDir.equals("error") || recordDir.equals("error")) {
                    // Also reached when recordsDir failed, because recordDir then keeps its empty
                    // initial value and the scheduling branch is skipped.
                    stopService(new Intent(this, HLSRecordService.class));
                }
            } else {
                Toast.makeText(this, getString(R.string.recordservice_NoSdCard), Toast.LENGTH_LONG).show();
                stopService(new Intent(this, HLSRecordService.class));
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(getPackageName() + ".receiver.HLSRecordServiceStop");
            // onDestroy unregisters this receiver, catching the exception when it was never
            // registered.
            registerReceiver(stopReceiver, filter);
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Adds one EXTINF line and file name. An existing file is read whole and rewritten with the
     * entry at the end; a missing file is created with #EXTM3U, the stored tags, ALLOW-CACHE:NO
     * and the entry. Any exception stops the whole recording.
     */
    private void appendPlaylistEntry(String extInf, String fileLocation) {
        try {
            // The full rewrite means each append costs time in proportion to entries already
            // written.
            if (playlistFile.exists()) {
                List<String> existingLines = new ArrayList<>();
                FileReader fileReader = new FileReader(playlistFile);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    existingLines.add(line);
                }
                bufferedReader.close();
                fileReader.close();

                FileOutputStream fos = new FileOutputStream(playlistFile);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                int total = existingLines.size();
                for (int x=0; x < total; x++) {
                    outputStreamWriter.append(existingLines.get(x));
                    outputStreamWriter.append("\n");
                }
                outputStreamWriter.append(extInf);
                outputStreamWriter.append("\n");
                outputStreamWriter.append(fileLocation);
                outputStreamWriter.append("\n");
                outputStreamWriter.close();
                fos.close();
            } else if(playlistFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(playlistFile);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                outputStreamWriter.append("#EXTM3U\n");

                if (versionTag != null && !versionTag.equals("")) {
                    outputStreamWriter.append(versionTag);
                    outputStreamWriter.append("\n");
                }

                outputStreamWriter.append("#EXT-X-ALLOW-CACHE:NO\n");

                if (mediaSequenceTag != null && !mediaSequenceTag.equals("")) {
                    outputStreamWriter.append(mediaSequenceTag);
                    outputStreamWriter.append("\n");
                }

                if (targetDurationTag != null && !targetDurationTag.equals("")) {
                    outputStreamWriter.append(targetDurationTag);
                    outputStreamWriter.append("\n");
                }

                if (keyTag != null && !keyTag.equals("")) {
                    outputStreamWriter.append(keyTag);
                    outputStreamWriter.append("\n");
                }

                outputStreamWriter.append(extInf);
                outputStreamWriter.append("\n");
                outputStreamWriter.append(fileLocation);
                outputStreamWriter.append("\n");
                outputStreamWriter.close();
                fos.close();
            }
        } catch (Exception ex) {
            stopService(new Intent(this, HLSRecordService.class));
        }
    }

    /**
     * Fetches one segment into recordDir/fileName. A 200 or 206 response is streamed to disk and
     * then appended in order; any other code stops the service at once without counting a failure;
     * an exception marks the number as failed and counts toward the limit of ten.
     */
    private void downloadSegment(String fileUrl, int segmentNumber, String segmentInfo, String fileName) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (userAgent != null && !userAgent.equals("")) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (headers != null && !headers.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(headers);
                    for (int x = 0; x < jsonObject.length(); x++) {
                        // A Range entry in the headers JSON is never sent, and User-Agent comes
                        // only from the userAgent field.
                        if (!jsonObject.names().getString(x).toLowerCase(Locale.ENGLISH).equals("range") && !jsonObject.names().getString(x).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                            connection.setRequestProperty(jsonObject.names().getString(x), jsonObject.get(jsonObject.names().getString(x)).toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                InputStream inputStream = connection.getInputStream();
                FileOutputStream outputStream = new FileOutputStream(new File(recordDir+"/"+fileName));
                int bytesRead;
                byte[] buffer = new byte[4096];
                try {
                    // When stopped is set mid-copy the loop ends and a partial file remains, but
                    // the stopped check before appending keeps it out of the playlist.
                    while ((bytesRead = inputStream.read(buffer)) != -1 && !stopped) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                }

                // Only the first successful segment is used for thumb.jpg; the flag is set even
                // when no thumbnail was saved, so it is tried once.
                if (!thumbnailCreated) {
                    File mediaThumbFile = new File(recordDir+"/thumb.jpg");
                    if (!mediaThumbFile.exists()) {
                        Utils.saveVideoThumbnail(recordDir+"/"+fileName, mediaThumbFile.getAbsolutePath());
                    }
                    thumbnailCreated = true;
                }

                segmentNumbers.add(segmentNumber);
                segments.add(new MediaSegment(segmentInfo, fileName));

                // Append finished segments to the playlist in order, skipping failed ones
                int x = firstSegmentIndex;
                while (x < nextSegmentIndex) {
                    if (segmentNumbers.contains(x)) {
                        int index = segmentNumbers.indexOf(x);
                        // Checked under the lock that onDestroy's ENDLIST append takes, so no
                        // entry is written after the end tag or over it.
                        synchronized (this) {
                            if (!stopped) {
                                appendPlaylistEntry(segments.get(index).getInfo(), segments.get(index).getLocation());
                                if (recordReceiver != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("PlaylistFile", playlistFile.getAbsolutePath());
                                    recordReceiver.send(100, bundle);
                                }
                            }
                        }
                        // Moving the start past x means each number is appended at most once.
                        firstSegmentIndex = x+1;
                    } else if (failedNumbers.contains(x)) {
                        firstSegmentIndex = x+1;
                    } else {
                        break;
                    }
                    x++;
                }

                // A success resets the count, so only consecutive failures stop the service.
                failureCount = 0;
            } else {
                connection.disconnect();
                stopService(new Intent(this, HLSRecordService.class));
            }
        } catch (Exception ex) {
            failureCount++;
            failedNumbers.add(segmentNumber);
            ex.printStackTrace();
            // Ten consecutive exceptions end the recording.
            if (failureCount >= 10) {
                stopService(new Intent(this, HLSRecordService.class));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the notification-tap broadcast; stopService leads to onDestroy, which finalises the
     * playlist.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, HLSRecordService.class));
        }
    };

    /**
     * Fetches the playlist with the same headers and user agent and scans it line by line. Tag
     * lines are kept in fields; a URI after STREAM-INF is treated as a variant list and parsed
     * recursively, and a URI after EXTINF becomes a segment. An empty result stops the service and
     * returns null, which the fetch thread treats as nothing to do.
     */
    private List<MediaSegment> parsePlaylist(String playlistUrl) {
        List<MediaSegment> segments = new ArrayList<>();
        HttpClient httpClient = new HttpClient();
        String result = httpClient.request(playlistUrl, null, headers, userAgent);
        String[] lines = result.split("\n");
        String streamInfo = null;
        String info = null;
        String location;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXT-X-VERSION:")) {
                versionTag = line;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // The remote sequence number is replaced by 10000 to match local file numbering.
                mediaSequenceTag = "#EXT-X-MEDIA-SEQUENCE:10000";
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationTag = line;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                keyTag = line;
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInfo = line;
            } else if (line.startsWith("#EXTINF:")) {
                info = line;
            } else if (!line.startsWith("#")) {
                if (streamInfo != null && !streamInfo.equals("")) {
                    location = Helper.resolveUrl(playlistUrl, line);
                    // resolveUrl returns "error" for a line it cannot resolve, and that line is
                    // ignored.
                    if (!location.equals("error")) {
                        // The first resolvable variant is followed and its result returned,
                        // ignoring later variants.
                        return parsePlaylist(location);
                    }
                } else if (info != null && !info.equals("")) {
                    location = Helper.resolveUrl(playlistUrl, line);
                    if (!location.equals("error")) {
                        segments.add(new MediaSegment(info, location));
                        // Clearing info means a URI line without its own EXTINF is not added.
                        info = "";
                    }
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                endListSeen = true;
            }
        }
        // Empty result, e.g. a failed fetch or a list with no segments, stops the recording.
        if (segments.size() > 0) {
            return segments;
        } else {
            stopService(new Intent(this, HLSRecordService.class));
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Timers are cancelled and nulled first; fetch threads check pollTimer and progressTimer
        // for null.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        // In-flight copy and download loops end at their next check of this flag.
        stopped = true;

        SharedPreferences sharedPref = getSharedPreferences("DB", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("RecordMediaNo", "");
        editor.putString("RecordMediaUrl", "");
        editor.apply();

        if (recordReceiver != null) {
            // Code 0 tells the listener the recording has ended.
            recordReceiver.send(0, null);
        }

        // The playlist exists only after at least one entry was written, so an empty recording
        // gets no end tag and no completion toast.
        if (playlistFile != null && playlistFile.exists()) {
            synchronized (this) {
                FileUtils.appendToFile(playlistFile.getAbsolutePath(), "#EXT-X-ENDLIST");
            }
            Toast.makeText(this, getString(R.string.recordservice_RecordComplete), Toast.LENGTH_SHORT).show();
        }

        try {
            // Throws when the receiver was never registered, e.g. after a null-intent start; the
            // exception is only logged.
            unregisterReceiver(stopReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Removes the foreground notification along with the foreground state.
        stopForeground(true);
    }

    /**
     * Being static, this also changes the listener of a service already running; a later start
     * intent's extra overwrites it again.
     */
    public static void setRecordReceiver(ResultReceiver receiver) {
        HLSRecordService.recordReceiver = receiver;
    }

}
