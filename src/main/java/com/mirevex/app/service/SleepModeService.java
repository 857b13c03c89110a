/*
 * Runs a sleep timer as a foreground service. After the minutes in the "Time" extra pass, it gives
 * a one-minute warning with toasts every ten seconds. It then stops BackgroundPlayer and
 * PopupPlayer, stops itself and opens the SleepMode activity. One Timer counts minutes and hands
 * over to a second Timer in startSleepCountdown, and both change shared counters on their own
 * threads. Tapping the ongoing notification sends the stop broadcast to stopReceiver, and
 * onDestroy cancels any live timer and unregisters the receiver.
 */
package com.mirevex.app.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.activity.SleepMode;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.playertype.PopupPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class SleepModeService extends Service {

    /**
     * Seconds left in the final warning minute, lowered by ten on the alert timer thread and read
     * when the toast runs on the main thread.
     */
    private int secondsLeft;
    /**
     * Decremented once per minute on the minute timer thread.
     */
    private int minutesLeft;
    private Timer alertTimer;
    private Timer minuteTimer;

    /**
     * Any broadcast with the stop action stops the service, and onDestroy then does the cleanup.
     */
    BroadcastReceiver stopReceiver  =   new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, SleepModeService.class));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent!=null) {

            // Duration in minutes; a missing extra gives 0, which starts the final countdown
            // almost at once.
            minutesLeft     =   intent.getIntExtra("Time", 0);

            Intent stopIntent   =   new Intent(getPackageName() + ".receiver.SleepModeServiceStop");
            // Tapping the notification sends this broadcast, which stopReceiver turns into
            // stopService.
            final PendingIntent setOnClickEvent =   PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            final String CHANNEL_ID             =   "SleepModeService";
            NotificationCompat.Builder builder  =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setTicker(getString(R.string.sleepmode_Ticker))
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.sleepmode_ContentText))
                            .setSmallIcon(R.drawable.ic_stat_launcher)
                            .setAutoCancel(true)
                            .setContentIntent(setOnClickEvent)
                            .setGroupSummary(true)
                            .setWhen(System.currentTimeMillis());

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager    =   (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Minimum importance keeps this ongoing notification quiet on Android O and
                    // later.
                    notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Sleep Mode Service", NotificationManager.IMPORTANCE_MIN));
                }
            }

            Notification notification   =   builder.build();
            // The notification cannot be swiped away, and foreground ID 8 keeps the service
            // running while the timer counts.
            notification.flags  |=  Notification.FLAG_NO_CLEAR;
            startForeground(8, notification);


            // The first run happens at delay 0, so one minute is taken off at once. With Time=30,
            // minutesLeft hits 0 after 29 more minutes, and the 60-second countdown then makes
            // about 30 minutes in total. With Time=1 or 0, the countdown starts immediately.
            minuteTimer = new Timer();
            minuteTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    minutesLeft--;
                    if (minutesLeft <= 0) {

                        // Cancelling from inside run stops further runs, and nulling the field
                        // keeps onDestroy from cancelling it again.
                        if (minuteTimer != null){
                            minuteTimer.cancel();
                            minuteTimer =   null;
                        }

                        startSleepCountdown();
                    }
                }
            }, 0, 60000);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.SleepModeServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }

        return START_NOT_STICKY;
    }

    @SuppressLint("ObsoleteSdkInt")
    private void startSleepCountdown(){
        // With a 10-second delay and period, toasts show 50, 40, 30, 20 and 10 seconds. The sixth
        // tick reaches 0 and stops playback, 60 seconds after the countdown began.
        secondsLeft =   60;

        alertTimer = new Timer();
        alertTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                secondsLeft -= 10;

                if (secondsLeft <= 0) {
                    if (alertTimer != null){
                        alertTimer.cancel();
                        alertTimer =   null;
                    }

                    // Both player services are stopped before this service, and stopping this
                    // service runs onDestroy.
                    stopService(new Intent(SleepModeService.this, BackgroundPlayer.class));
                    stopService(new Intent(SleepModeService.this, PopupPlayer.class));
                    stopService(new Intent(SleepModeService.this, SleepModeService.class));

                    // FLAG_ACTIVITY_CLEAR_TASK needs Honeycomb. NEW_TASK is needed because the
                    // activity is started from a service context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Intent launchActivity   =   new Intent(SleepModeService.this, SleepMode.class);
                        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchActivity);
                    }
                }else {
                    // Timer tasks run on the Timer's own thread, so the toast is posted to the
                    // main looper; secondsLeft is read when the runnable runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SleepModeService.this, getString(R.string.sleepmode_message_Alert, String.valueOf(secondsLeft)), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, 10000, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels whichever timer is still live, so no tick fires after the service stops, whether
        // it stopped through a tap or through the countdown.
        if (minuteTimer != null){
            minuteTimer.cancel();
            minuteTimer =   null;
        }

        if (alertTimer != null){
            alertTimer.cancel();
            alertTimer =   null;
        }

        try {
            // Throws when the receiver was never registered, such as after only null-intent
            // starts; the exception is logged.
            unregisterReceiver(stopReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Removes the foreground notification with ID 8.
        stopForeground(true);
    }
}
