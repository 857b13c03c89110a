/*
 * Shows a single notification built from the extras of its start intent and routes the tap to
 * NotificationReceiver. onStartCommand copies the extras and builds a broadcast PendingIntent
 * whose action ends in a random per-instance token. It passes everything to loadIconAndNotify and
 * registers the receiver for that same action. loadIconAndNotify may download a large icon first,
 * then calls showNotification, which posts the notification and may report "received" to the
 * feedback endpoint. The service keeps running until the receiver stops it, and onDestroy then
 * unregisters the receiver.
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
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.mirevex.app.R;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

public class NotificationService extends Service {

    /**
     * Written in onStartCommand and later read on the background "received" report thread.
     */
    private SharedPreferences prefs;

    /**
     * 130 random bits printed in base 32 give at most 26 characters. This makes the click action
     * unique to this service instance, so only this instance's receiver matches it.
     */
    private final String handlerToken   =   new BigInteger(130, new SecureRandom()).toString(32);

    /**
     * Gets this service so that, after handling a tap, it can stop the service. It is registered
     * in onStartCommand and unregistered in onDestroy.
     */
    BroadcastReceiver shutdownReceiver  =   new NotificationReceiver(this);

    /**
     * A null intent skips all work. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int id){
        if(intent!=null){
            prefs           =   getSharedPreferences("DB", MODE_PRIVATE);
            final String notificationId         =   intent.getStringExtra("setNotificationID");
            final String ticker                 =   intent.getStringExtra("setTicker");
            final String contentIcon            =   intent.getStringExtra("setContentIcon");
            final String contentTitle           =   intent.getStringExtra("setContentTitle");
            final String contentText            =   intent.getStringExtra("setContentText");
            final Boolean NoClearEnabled        =   intent.getBooleanExtra("NoClearEnabled", false);
            final Boolean SoundEnabled          =   intent.getBooleanExtra("SoundEnabled", false);
            final Boolean VibrationEnabled      =   intent.getBooleanExtra("VibrationEnabled", false);
            // Only openedReport is forwarded to the receiver; receivedReport is used here when the
            // notification is posted.
            boolean openedReport                =   intent.getBooleanExtra("openedReport", false);
            final Boolean receivedReport        =   intent.getBooleanExtra("receivedReport", false);
            final String Uri                    =   intent.getStringExtra("setUri");

            // The action is the package name plus ".receiver.NotificationHandler." plus the token.
            // setPackage limits delivery to this app.
            Intent notificationHandler = new Intent(getPackageName() + ".receiver.NotificationHandler." + handlerToken);
            notificationHandler.setPackage(getPackageName());
            notificationHandler.putExtra("setNotificationID", notificationId);
            notificationHandler.putExtra("setUri", Uri);
            notificationHandler.putExtra("openedReport", openedReport);
            // Within one instance the action stays the same across starts, so FLAG_UPDATE_CURRENT
            // makes the pending intent carry the latest ID, URI and report flag.
            final PendingIntent setOnClickEvent =   PendingIntent.getBroadcast(this, 0, notificationHandler, PendingIntent.FLAG_UPDATE_CURRENT);

            loadIconAndNotify(notificationId, ticker, contentIcon, contentTitle, contentText, setOnClickEvent, NoClearEnabled, SoundEnabled, VibrationEnabled, receivedReport);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.NotificationHandler." + handlerToken);
            // The filter matches only the tokenized action, so only taps on this instance's
            // notification reach the receiver.
            registerReceiver(shutdownReceiver, intentFilter);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws when nothing was registered, for example if only null
            // intents ever started the service. The exception is logged.
            unregisterReceiver(shutdownReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        stopForeground(true);
    }

    private void loadIconAndNotify(final String notificationId, final String ticker, final String contentIcon, final String contentTitle, final String contentText, final PendingIntent setOnClickEvent, final Boolean NoClearEnabled, final Boolean SoundEnabled, final Boolean VibrationEnabled, final Boolean receivedReport) {
        // An empty icon string means no download; the notification is posted straight away without
        // a large icon.
        if (!contentIcon.equals("")) {
            // Loads run at minimum thread priority in LIFO order, so the newest request is served
            // first.
            ImageLoaderConfiguration config          =   new ImageLoaderConfiguration.Builder(NotificationService.this)
                    .threadPriority(Thread.MIN_PRIORITY)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);
            // The notification is posted from both success and failure callbacks, so an icon that
            // fails to load still yields a notification, just without a large icon.
            ImageLoader.getInstance().loadImage(contentIcon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    showNotification(notificationId, ticker, loadedImage, contentTitle, contentText, setOnClickEvent, NoClearEnabled, SoundEnabled, VibrationEnabled, receivedReport);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    showNotification(notificationId, ticker, null, contentTitle, contentText, setOnClickEvent, NoClearEnabled, SoundEnabled, VibrationEnabled, receivedReport);
                }
            });

        }else {
            showNotification(notificationId, ticker, null, contentTitle, contentText, setOnClickEvent, NoClearEnabled, SoundEnabled, VibrationEnabled, receivedReport);
        }
    }

    private void showNotification(final String notificationId, final String ticker, final Bitmap contentIcon, final String contentTitle, final String contentText, final PendingIntent setOnClickEvent, final Boolean NoClearEnabled, final Boolean SoundEnabled, final Boolean VibrationEnabled, final Boolean receivedReport) {
        // Android reads this as off/on pairs in ms: wait 500, vibrate 500, wait 500, vibrate 500,
        // about two seconds in all.
        long[] mVibratePattern = new long[]{500, 500, 500, 500};

        // All notifications from this service share one channel ID; on Android O and later, the
        // channel is created before each notify.
        final String CHANNEL_ID             =   "MessagingService";
        // Auto-cancel dismisses the notification on tap, and the content intent fires the
        // tokenized broadcast.
        NotificationCompat.Builder builder  =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setTicker(ticker)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_stat_launcher)
                        .setAutoCancel(true)
                        .setContentIntent(setOnClickEvent)
                        .setGroupSummary(true)
                        .setWhen(System.currentTimeMillis());

        // Public visibility shows the full content on the lock screen; it is available only from
        // Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (contentIcon != null) {
            builder.setLargeIcon(contentIcon);
        }

        if (VibrationEnabled){
            builder.setVibrate(mVibratePattern);
        }

        NotificationManager mNotifyMgr  =   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mNotifyMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messaging Service", NotificationManager.IMPORTANCE_HIGH));
            }
            Notification notification   =   builder.build();

            // The flags are added to the built notification, so a no-clear notification cannot be
            // swiped away but still disappears when tapped.
            if (NoClearEnabled) {
                notification.flags  |=  Notification.FLAG_NO_CLEAR;
            }

            if (SoundEnabled){
                notification.defaults  |=	Notification.DEFAULT_SOUND;
            }
            // The fixed ID 10 makes each new notification replace the previous one.
            mNotifyMgr.notify(10, notification);

            // "Received" is reported only for a non-empty ID with the flag set. Unlike the click
            // path, this does not stop the service.
            if (notificationId != null && !notificationId.equals("")){
                if (receivedReport){
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                HashMap<String, String> apiData      =   new HashMap<>();
                                apiData.put("Action", "received");
                                apiData.put("NotificationID", notificationId);
                                apiData.put("Locale", Locale.getDefault().toString());
                                // Time is sent in whole Unix seconds, the same format as the
                                // "opened" report.
                                apiData.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                                apiData.put("TimeZone", Utils.getTimeZoneOffset());
                                apiData.put("Token",  prefs.getString("fcmToken", ""));

                                // Retry once on the SSL server when the SSL request fails
                                String JSON =   new HttpClient().request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/feedback.php", apiData, null, null);
                                if (JSON.equals("error")) {
                                    new HttpClient().request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/feedback.php", apiData, null, null);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    }
}
