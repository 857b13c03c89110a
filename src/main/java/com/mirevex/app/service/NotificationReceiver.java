/*
 * Handles the tap on a notification posted by NotificationService. It opens either the splash
 * screen or the link carried in the broadcast. When the broadcast asks for it, it reports an
 * "opened" action to the feedback endpoint on a background thread. Once the tap has been handled,
 * the owning service is stopped, either at once or after the report attempt, and its onDestroy
 * then unregisters this receiver.
 */
package com.mirevex.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.mirevex.app.R;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.Utils;

import java.util.HashMap;
import java.util.Locale;

class NotificationReceiver extends BroadcastReceiver {

    /**
     * Assigned in onReceive before the report thread starts, so the thread can read the stored
     * fcmToken from it.
     */
    SharedPreferences prefs;

    /**
     * Used only to call stopService for NotificationService once click handling has finished.
     */
    final NotificationService notificationService;

    /**
     * @param notificationService Service that is stopped once the notification click has been handled
     */
    NotificationReceiver(NotificationService notificationService)
    {
        super();
        this.notificationService = notificationService;
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        if(intent!=null){
            try{
                // Same "DB" preferences file that NotificationService reads from.
                prefs               =   context.getSharedPreferences("DB", Context.MODE_PRIVATE);

                Intent openIntent;
                final String notificationId =   intent.getStringExtra("setNotificationID");
                final String uri            =   intent.getStringExtra("setUri");

                // The value "startApp" opens SplashScreen; any other value is parsed as a URI and
                // opened with ACTION_VIEW. NEW_TASK is needed in both cases because the activity
                // is started from a receiver context.
                if (uri.equals("startApp")) {
                    openIntent = new Intent(context, SplashScreen.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openIntent.setData(Uri.parse(uri));
                }

                context.startActivity(openIntent);
                // No network call is made when the ID is empty or opened reporting is off, for
                // example when openedReport is false. In that case the service is stopped at once.
                if (notificationId.equals("") || !intent.getBooleanExtra("openedReport", false)) {
                    notificationService.stopService(new Intent(context, NotificationService.class));
                    return;
                }

                // The request runs off the main thread that onReceive uses. The finally block
                // stops the service whether or not the request throws.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            HashMap<String, String> apiData =   new HashMap<String, String>();
                            apiData.put("Action", "opened");
                            apiData.put("NotificationID", notificationId);
                            apiData.put("Locale", Locale.getDefault().toString());
                            // Time is sent in whole Unix seconds; for example, 1234567 ms becomes
                            // "1234".
                            apiData.put("Time", String.valueOf(System.currentTimeMillis()/1000));
                            apiData.put("TimeZone", Utils.getTimeZoneOffset());
                            apiData.put("Token",  prefs.getString("fcmToken", ""));

                            // Retry once on the SSL server when the SSL request fails
                            String JSON =   new HttpClient().request(context.getString(R.string.app_server_ssl) +  context.getString(R.string.app_version) + "/feedback.php", apiData, null, null);
                            // When the first response is exactly "error", the same request is sent
                            // once more and its result is ignored.
                            if (JSON.equals("error")) {
                                new HttpClient().request(context.getString(R.string.app_server_ssl) + context.getString(R.string.app_version) + "/feedback.php", apiData, null, null);
                            }

                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            notificationService.stopService(new Intent(context, NotificationService.class));
                        }
                    }
                }).start();
            }catch (Exception e){
                // Failures while reading extras or starting the activity are logged rather than
                // rethrown out of onReceive.
                e.printStackTrace();
            }
        }
    }
}
