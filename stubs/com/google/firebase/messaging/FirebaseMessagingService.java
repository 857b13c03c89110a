// Stand-in for Firebase Messaging's service: plain, the host delivers a message by starting the service
// with an intent whose extras are the message. Extras "notification.title" and "notification.body" make the
// notification part (b() is null when neither is there); every other extra is a data entry (its value as a string).
// Each intent becomes the message b and is handed to a(b).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = (intent == null) ? null : intent.getExtras();
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            // Other extras all become data; Firebase strips its reserved google. and gcm. keys.
            for (String key : extras.keySet())
                if (!key.startsWith("notification."))
                    data.put(key, String.valueOf(extras.get(key)));
            String title = extras.getString("notification.title");
            String body = extras.getString("notification.body");
            // Main thread here; Firebase delivers messages on a background thread.
            a(new b(data, (title == null && body == null) ? null : new b.a(title, body)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void a(b message) {
    }
}
