/*
 * Helpers shared by the tests. waitFor turns the main looper and real time together until a
 * condition holds. main() walks the app from SplashScreen to Main, the way it starts, with the
 * licence accepted and the permissions granted.
 */
package com.mirevex.app;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mirevex.app.activity.Main;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting while the main looper and the app's worker threads run, and reaching Main as the app does. */
final class Run {
    private Run() {
    }

    static void waitFor(BooleanSupplier done, int ms) throws InterruptedException {
        // Checks the condition before each 50 ms step, moving the looper clock forward and
        // sleeping the same time in real time, so that worker threads keep pace with the looper.
        // It stops once the condition holds or ms has passed.
        for (int t = 0; t < ms && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle runs whatever the final step posted, even after a timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SplashScreen (licence accepted, permissions granted) against the stand-in server, to Main with its channel list. */
    static Main main() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the licence flag set, SplashScreen does not stop at the agreement.
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, so it can be used to
        // build Main.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        Main main = Robolectric.buildActivity(Main.class, next[0]).setup().get();
        ListView list = main.findViewById(R.id.MediaList);
        // Main is returned only once its channel list has loaded, or after 10 s.
        waitFor(() -> list.getAdapter().getCount() > 0, 10000);
        return main;
    }
}
