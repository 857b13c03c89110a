/*
 * Downloads one media URL into a new per-download folder as a foreground service, writing an
 * info.txt record and marking the download in shared preferences. onStartCommand reads the intent
 * extras, posts the notification, builds the folder, then starts a download thread and a
 * one-second timer. Those two share the progress array, outputFile and the cancelled and
 * downloadFinished flags: the thread writes them and the timer reads them to refresh the
 * notification and send codes to the ResultReceiver. Every path ends in stopService, and onDestroy
 * then keeps or deletes the folder, clears the preferences and sends code 0.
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
import android.webkit.URLUtil;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.Helper;
import com.mirevex.app.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadService extends Service {

    /**
     * Static, so setResultReceiver can swap it from outside while a download runs; each start
     * command overwrites it with the intent's "RecordReceiver" extra, which may be null.
     */
    private static ResultReceiver resultReceiver;

    /**
     * Copied from the start intent; the download thread reads them after onStartCommand has
     * returned.
     */
    private String mediaNo;
    private String mediaName;
    private String mediaUrl;
    private String headers;
    private String userAgent;

    /**
     * Kept so each timer tick can rebuild the notification with new text instead of creating a new
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Set only when the read loop reaches end of stream without being cancelled; onDestroy uses it
     * to decide whether the folder is kept.
     */
    private boolean downloadFinished = false;
    /**
     * Set in onDestroy; the read loop checks it after each read, so a stop ends the copy.
     */
    private boolean cancelled = false;
    private boolean thumbnailCreated = false;
    /**
     * progress[0] is bytes written so far and progress[1] the Content-Length, or -1 when unknown;
     * the download thread writes both and the timer polls them.
     */
    private long[] progress = {0, 0};
    /**
     * Holds the per-download folder path, or "error" when FileUtils could not create it.
     */
    private String downloadDir = "";
    private File outputFile;

    /**
     * One timer per service instance; onDestroy cancels it and sets it to null, so it drives
     * updates for a single download.
     */
    private Timer timer = new Timer();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use start intents and the ResultReceiver.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent no fields are set and no stop receiver is registered; the service
        // just returns START_NOT_STICKY.
        if(intent != null){

            // Seconds since the epoch, used as the folder name, e.g. 1,700,000,000,123 ms gives
            // the folder "1700000000".
            final Long downloadCode = System.currentTimeMillis() / 1000;

            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");

            //RecordReceiverı sakla
            resultReceiver = intent.getParcelableExtra("RecordReceiver");

            //Kayıt başladı bildirimi
            Toast.makeText(this, getString(R.string.downloadservice_DownloadStarting), Toast.LENGTH_LONG).show();

            //Kaydı durdur buton işlemleri
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName()+".receiver.FileDownloadServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);

            // Kaydı arkada çalıştır ve kullanıcıya bildirim göster
            notificationBuilder = new NotificationCompat.Builder(this, "FileDownloadService")
                    .setTicker(getString(R.string.downloadservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(mediaName+" "+getString(R.string.downloadservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            // Lock-screen visibility exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            // From API 26 a notification needs a channel, and this id matches the one given to the
            // builder above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotificationManager != null){
                    mNotificationManager.createNotificationChannel(new NotificationChannel("FileDownloadService", "File Download Service", NotificationManager.IMPORTANCE_MIN));
                }
            }

            notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 3 is reused by every timer tick, so updates replace this notification rather than
            // adding new ones.
            startForeground(3, notification);

            //Harici kart kontrol ediliyor, dizinler oluşturuluyor
            final String rootDir = FileUtils.getStorageDir(this);
            // FileUtils reports failure with the string "error" rather than null, and
            // getSubdirectory below does the same.
            if(rootDir.equals("error")){
                //Harici bellek bulunamadı.
                Toast.makeText(this, getString(R.string.downloadservice_NoSdCard), Toast.LENGTH_LONG).show();
                // stopService only requests a stop: onStartCommand still runs to its end and
                // registers the stop receiver, which onDestroy unregisters.
                stopService(new Intent(this, FileDownloadService.class));
            }
            else{
                String recordsDir = FileUtils.getSubdirectory(rootDir, "Records");
                if(!recordsDir.equals("error")) {
                    downloadDir = FileUtils.getSubdirectory(recordsDir, downloadCode.toString());
                    if(!downloadDir.equals("error")) {

                        //Videoyu indir
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The download runs on its own thread because network I/O is not
                                // allowed on the main thread.
                                HttpURLConnection conn = null;
                                try {
                                    URL url = new URL(mediaUrl);
                                    conn = (HttpURLConnection) url.openConnection();

                                    conn.setInstanceFollowRedirects(true);
                                    // Both limits are 15 s; a stalled connect or read throws,
                                    // lands in the outer catch, and the service stops.
                                    conn.setConnectTimeout(15000);
                                    conn.setReadTimeout(15000);

                                    if(userAgent != null && !userAgent.equals("")){
                                        conn.setRequestProperty("User-Agent", userAgent);
                                    }

                                    // Expects a JSON object of name-value pairs; every key except
                                    // Range and User-Agent, compared case-insensitively, becomes a
                                    // request property, e.g. {"Referer":"x","range":"bytes=0-"}
                                    // sets only Referer. Malformed JSON is logged and leaves only
                                    // the user agent.
                                    if(headers != null && !headers.equals("")){
                                        try {
                                            JSONObject headersJson = new JSONObject(headers);
                                            for(int i=0; i<headersJson.length(); i++){
                                                if(!headersJson.names().getString(i).toLowerCase(Locale.ENGLISH).equals("range") && !headersJson.names().getString(i).toLowerCase(Locale.ENGLISH).equals("user-agent")) {
                                                    conn.setRequestProperty(headersJson.names().getString(i), headersJson.get(headersJson.names().getString(i)).toString());
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // getResponseCode sends the request and follows redirects,
                                    // since instance redirects were switched on above.
                                    int responseCode = conn.getResponseCode();

                                    // Only 200 and 206 go on; anything else stops the service with
                                    // no file written, so onDestroy sees no progress and deletes
                                    // the folder.
                                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                        conn.disconnect();
                                        stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                                        return;
                                    }
                                    else{

                                        // The name comes from Content-Disposition when present,
                                        // otherwise from the URL path and content type.
                                        String fileName = URLUtil.guessFileName(mediaUrl, conn.getHeaderField("Content-Disposition"), conn.getContentType());
                                        // Long names keep the 25 characters before the last dot
                                        // plus the extension. A 60-character name ending ".mp4"
                                        // becomes 29 characters; one with fewer than 25 before
                                        // its last dot is kept whole.
                                        if (fileName.length() > 50) {
                                            fileName = fileName.substring(Math.max(0, fileName.lastIndexOf(".") - 25));
                                        }

                                        // -1 stands for a missing or unparseable Content-Length;
                                        // the timer then shows bytes only, and onDestroy keeps
                                        // whatever arrived.
                                        long fileSize = -1;
                                        String sizeStr = conn.getHeaderField("Content-Length");
                                        if (sizeStr != null) {
                                            try {
                                                fileSize = Long.parseLong(sizeStr);
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        outputFile = new File(downloadDir+"/"+fileName);

                                        // PlaylistFile is stored relative to the storage root by
                                        // removing rootDir from the path, e.g. root /sdcard/App
                                        // and file /sdcard/App/Records/1700000000/a.mp4 give
                                        // /Records/1700000000/a.mp4.
                                        JSONObject jsonRecord = new JSONObject();
                                        try {
                                            String recordDate = Helper.currentTimestamp();
                                            jsonRecord.put("RecordNo", mediaNo);
                                            jsonRecord.put("RecordName", mediaName);
                                            jsonRecord.put("Description", "");
                                            jsonRecord.put("RecordDate", recordDate);
                                            jsonRecord.put("PlaylistFile", outputFile.getAbsolutePath().replace(rootDir, ""));
                                            FileUtils.writeFile(downloadDir+"/info.txt", jsonRecord.toString());

                                            // These keys mark the download in progress; onDestroy
                                            // blanks both again.
                                            SharedPreferences sharedPref = getSharedPreferences("DB", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putString("RecordMediaNo", mediaNo);
                                            editor.putString("RecordMediaUrl", outputFile.getAbsolutePath());
                                            editor.apply();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        InputStream inputStream = conn.getInputStream();
                                        FileOutputStream outputStream = new FileOutputStream(outputFile.getAbsolutePath());

                                        // Copies in 4 KB chunks; because cancelled is checked
                                        // after each read, the chunk just read when a stop arrives
                                        // is not written.
                                        byte[] buffer = new byte[4096];
                                        int bytesRead;
                                        long totalBytesRead = 0L;
                                        try {
                                            while ((bytesRead = inputStream.read(buffer)) != -1 && !cancelled) {
                                                totalBytesRead += bytesRead;
                                                // Progress is only published once bytes have
                                                // actually arrived, so the timer stays idle until
                                                // then.
                                                if(totalBytesRead > 0) {
                                                    progress[0] = totalBytesRead;
                                                    progress[1] = fileSize;
                                                }
                                                outputStream.write(buffer, 0, bytesRead);
                                            }

                                            // A stopped copy leaves downloadFinished false, so
                                            // onDestroy deletes the folder unless the size was
                                            // unknown.
                                            if(!cancelled) {
                                                downloadFinished = true;
                                            }
                                        } finally {
                                            // Closing in finally releases the file and the stream
                                            // even when a read or write throws.
                                            outputStream.close();
                                            inputStream.close();
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finally {
                                    if(conn != null){
                                        conn.disconnect();
                                    }
                                }
                                // Reached after success, cancellation or any caught error, so the
                                // service ends in each of these cases and onDestroy decides what
                                // to keep.
                                stopService(new Intent(FileDownloadService.this, FileDownloadService.class));
                            }
                        }).start();

                        //Video indirirken bildirimi güncelle
                        timer.schedule(new TimerTask() {
                            // First tick after one second, then every second until onDestroy
                            // cancels the timer.
                            @Override
                            public void run() {
                                // Until the first chunk lands, the starting notification text
                                // stays up.
                                if(progress[0] > 0){

                                    int percent;

                                    if(progress[1] >= 0){ //Content-Length varsa yüzdesel bildirim göster
                                        // E.g. 500,000 of 2,000,000 bytes gives 25.
                                        percent = (int)((progress[0] * 100) / progress[1]);

                                        notificationBuilder.setContentTitle(mediaName+" "+getString(R.string.downloadservice_ContentText));
                                        notificationBuilder.setContentText(FileUtils.formatSize(progress[0])+" / "+FileUtils.formatSize(progress[1])+" -  %"+percent+" "+getString(R.string.downloadservice_Complete));
                                    }
                                    else{ //Yoksa indirilen boyutu göster
                                        // Not a percentage here but a threshold: it is positive
                                        // only after more than 2,097,152 bytes, e.g. 3,000,000
                                        // read gives 902,848.
                                        percent = (int)(progress[0] - 2097152);

                                        notificationBuilder.setContentTitle(mediaName+" "+getString(R.string.downloadservice_ContentText));
                                        notificationBuilder.setContentText(FileUtils.formatSize(progress[0])+" "+getString(R.string.downloadservice_Complete));
                                    }

                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    // Calling startForeground again with id 3 replaces the shown
                                    // notification with the new text.
                                    startForeground(3, notification);

                                    // outputFile is set by the download thread once the response
                                    // is accepted; the null check covers ticks before that.
                                    if(resultReceiver != null && outputFile != null){
                                        Bundle data = new Bundle();
                                        data.putString("PlaylistFile", outputFile.getAbsolutePath());

                                        // Code 100 tells the receiver the file can be used: with a
                                        // known size from 1 % on, with an unknown size past
                                        // 2,097,152 bytes; before that 99 is sent.
                                        if(percent > 0){
                                            resultReceiver.send(100, data);
                                        }
                                        else{
                                            resultReceiver.send(99, data);
                                        }
                                    }
                                }
                            }
                        }, 1000, 1000);
                    }
                }
                // Without a folder to save into nothing runs, so the service stops itself.
                if(recordsDir.equals("error") || downloadDir.equals("error")) {
                    stopService(new Intent(this, FileDownloadService.class));
                }
            }

            //Bildirime tıklanınca kaydı durdur
            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName()+".receiver.FileDownloadServiceStop");
            registerReceiver(stopReceiver, stopFilter);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling first stops refreshes that would otherwise call startForeground after the
        // stopForeground below.
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        // Makes the download thread's loop stop if it is still copying.
        cancelled = true;

        // The file is kept when the copy ran to the end, or when the size was unknown and some
        // bytes arrived, since then there is no length to compare with; otherwise the whole folder
        // is deleted.
        if (downloadFinished || (progress[0] > 0 && progress[1] < 0)) {
            // The thumbnail is only made once per instance and only if thumb.jpg is not there yet.
            if(!thumbnailCreated){
                File thumbnail = new File(downloadDir+"/thumb.jpg");
                if(!thumbnail.exists()){
                    Utils.saveVideoThumbnail(outputFile.getAbsolutePath(), thumbnail.getAbsolutePath());
                }
                thumbnailCreated = true;
            }

            //Kayıt tamamlandı bildirimi
            Toast.makeText(this, getString(R.string.downloadservice_DownloadComplete), Toast.LENGTH_LONG).show();
        }
        else{
            //Eğer dosya kaydı tamamlanmadıysa, dizini sil
            FileUtils.deleteDirectory(downloadDir);
        }

        // Clears the in-progress markers written when the download began.
        SharedPreferences sharedPref = getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("RecordMediaNo", "");
        editor.putString("RecordMediaUrl", "");
        editor.apply();

        if(resultReceiver != null) {
            // Code 0 with no bundle tells the receiver the download is over, whether the file was
            // kept or not.
            resultReceiver.send(0, null);
        }

        // unregisterReceiver throws when the receiver was never registered, as after a null start
        // intent; the exception is only logged.
        try{
            unregisterReceiver(stopReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Replaces the shared receiver for the running download; null stops further sends.
     */
    public static void setResultReceiver(ResultReceiver value){
        resultReceiver = value;
    }

    /**
     * Fires when the notification is tapped, since its content intent broadcasts this action;
     * stopping the service leads to onDestroy, which cancels the copy.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, FileDownloadService.class));
        }
    };
}
