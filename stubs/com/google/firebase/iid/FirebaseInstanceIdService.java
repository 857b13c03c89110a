// Stand-in for Firebase's instance-id service: plain, the host tells it the token changed by starting it
// with the action "com.google.firebase.INSTANCE_ID_EVENT", which calls a().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction()))
            a();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void a() {
    }
}
