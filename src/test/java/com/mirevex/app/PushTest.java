package com.mirevex.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.app.firebase.InstanceIDService;
import com.mirevex.app.firebase.MessagingService;
import com.mirevex.app.service.NotificationService;
import com.mirevex.server.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications and token refresh, delivered as the push host would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Unique per test instance, so feedback kept from earlier tests never matches.
     */
    private final String id = "n" + System.nanoTime();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DB", 0);
        // The stored token goes out with each feedback report, so feedback() can match on it.
        prefs.edit().putString("fcmToken", "token-" + id).commit();
    }

    @After
    public void restoreServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void dataMessage_iconAndReceivedFeedback_tapOpensAppWithOpenedFeedback() throws Exception {
        // Every option on: large icon, no-clear, sound, and both reports.
        deliver("package", "", "setNotificationID", id, "setTicker", "New", "setContentIcon", "http://localhost:8089/images/push.png",
                "setContentTitle", "Mirevex", "setContentText", "Nature Documentary is on", "NoClearEnabled", "true",
                "SoundEnabled", "true", "receivedReport", "true", "openedReport", "true", "setUri", "startApp");
        Notification n = show();
        assertNotNull(n.getLargeIcon());
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0 && (n.defaults & Notification.DEFAULT_SOUND) != 0);
        // The received report goes out once the notification is shown.
        waitFor(() -> feedback("received") == 1);

        tap(n);
        // The setUri value startApp opens the splash screen.
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> feedback("opened") == 1);
        // The notification service stops itself after handling the tap.
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        // The pause lets any extra report arrive before the total is checked.
        Thread.sleep(300);
        assertEquals(2, feedback(null));   // once each: no second try when the server answers
    }

    @Test
    public void uriMessage_iconMissing_tapOpensUri_withoutFeedback() throws Exception {
        deliver("package", "", "setNotificationID", id, "setContentIcon", "http://localhost:8089/images/missing.jpg",
                "setUri", "http://localhost:8089/");
        Notification n = show();
        // A missing icon leaves no large icon; the notification is still shown.
        assertNull(n.getLargeIcon());
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) == 0 && (n.defaults & Notification.DEFAULT_SOUND) == 0);
        tap(n);
        Intent view = shadowOf(app).getNextStartedActivity();
        // A web setUri opens a view intent on that address.
        assertEquals(Intent.ACTION_VIEW + " http://localhost:8089/", view.getAction() + " " + view.getDataString());
        assertNotNull(shadowOf(app).getNextStoppedService());
        Thread.sleep(300);
        // No reports were asked for, so none were kept.
        assertEquals(0, feedback(null));
    }

    @Test
    public void packageRules_andNotificationMessages() {
        String own = app.getPackageName(), absent = "com.example.absent";
        // Each case is package, packageExists and whether the NotificationService starts; a null
        // packageExists leaves the key out. The own package shows only when it should exist, an
        // absent package shows unless it should exist, and an empty package name shows.
        String[][] cases = {{own, "true", "shown"}, {own, "false", ""}, {absent, "false", "shown"}, {absent, null, "shown"},
                {absent, "true", ""}, {"", "true", "shown"}};
        for (String[] c : cases) {
            deliver("package", c[0], "packageExists", c[1], "setUri", "startApp");
            // Taking the intent empties the queue for each case, so each check sees only its own
            // delivery.
            assertEquals(c[0] + "/" + c[1], c[2].equals("shown"), shadowOf(app).getNextStartedService() != null);
        }
        // no "package" key: no package condition, so its data part shows, and its notification part too
        deliver("setUri", "startApp", "notification.title", "Hello");
        assertEquals("startApp", shadowOf(app).getNextStartedService().getStringExtra("setUri"));
        // A second intent comes for the notification part, with its title carried as
        // setContentTitle.
        assertEquals("Hello", shadowOf(app).getNextStartedService().getStringExtra("setContentTitle"));

        // a notification message: title as ticker and title, sound and vibration on, no reports, opens the app
        deliver("notification.title", "Hello", "notification.body", "New channels");
        // The notification keys are mapped onto the same extras a data message uses.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("Hello Hello New channels startApp", started.getStringExtra("setTicker") + " " + started.getStringExtra("setContentTitle")
                + " " + started.getStringExtra("setContentText") + " " + started.getStringExtra("setUri"));
        assertTrue(started.getBooleanExtra("SoundEnabled", false) && started.getBooleanExtra("VibrationEnabled", false));
        // Defaults of true ensure both extras are present and false.
        assertFalse(started.getBooleanExtra("receivedReport", true) || started.getBooleanExtra("NoClearEnabled", true));
    }

    @Test
    public void tokenRefresh_storedAlways_registeredOnceLicenceAccepted() throws Exception {
        String token = FirebaseInstanceId.a().d();
        int before = tokens(token);
        // Before the licence is accepted, the token is only stored.
        refreshToken();
        assertEquals(token, prefs.getString("fcmToken", null));
        // Gives a registration that should not come 300 ms to show up.
        Thread.sleep(300);
        assertEquals(before, tokens(token));

        // Acceptance is a boolean preference keyed by the licence's last-update string.
        prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        refreshToken();
        waitFor(() -> tokens(token) == before + 1);
    }

    @Test
    public void serverAnswersError_feedbackAndTokenGoAgainToTheSslServerOnly() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Synchronized lists, as the server handlers add from their own threads while the test
        // reads.
        List<String> plain = Collections.synchronizedList(new ArrayList<String>());
        StandInServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("error".getBytes());
            ex.close();
        });
        server.start();
        HttpServer nonSsl = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8090), 0);    // app_server
        nonSsl.createContext("/", ex -> {
            plain.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        nonSsl.start();
        try {
            deliver("package", "", "setNotificationID", id, "setContentIcon", "", "receivedReport", "true", "openedReport", "true",
                    "setUri", "startApp");
            tap(show());
            prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
            refreshToken();
            // Two feedback reports and one registration, each expected twice: the first attempt
            // and one more to the same server after "error".
            waitFor(() -> requests.size() >= 6);
            Thread.sleep(200);
            // Sorting removes the order in which the threads happened to send.
            Collections.sort(requests);
            assertEquals("[/10/feedback.php, /10/feedback.php, /10/feedback.php, /10/feedback.php, /10/register.php, /10/register.php]",
                    requests.toString());
            // No request went to the plain server on 8090.
            assertEquals("[]", plain.toString());
        } finally {
            // Stops both servers, so restoreServer can rebind 8089.
            server.stop(0);
            nonSsl.stop(0);
        }
    }

    /** The push host delivers a message: the MessagingService started with the message as extras. */
    private void deliver(String... message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < message.length; i += 2) {
            // A null value leaves the key out, which the package cases use to send no
            // packageExists.
            if (message[i + 1] != null) intent.putExtra(message[i], message[i + 1]);
        }
        // Runs onCreate and onStartCommand with the message intent, as the push library would on a
        // message event.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    private void refreshToken() {
        // Runs InstanceIDService for a token-refresh event.
        Robolectric.buildService(InstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
    }

    /** The system runs the NotificationService that was started; returns the notification it shows. */
    private Notification show() throws InterruptedException {
        // Runs the NotificationService from the intent MessagingService queued.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may appear after the call returns, so this polls for ID 10.
        waitFor(() -> shadowOf(manager).getNotification(10) != null);
        return shadowOf(manager).getNotification(10);
    }

    private static void tap(Notification n) throws Exception {
        n.contentIntent.send();
        // Runs the work the pending intent posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
        // posted work runs; fails if the condition never held.
        for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    /** Feedback the backend kept for this test's notification, with the stored token. */
    private int feedback(String action) {
        // A null action counts every action for this notification and token.
        return count(StandInServer.feedback(), "NotificationID", id, "Token", "token-" + id, "Action", action);
    }

    private static int tokens(String token) {
        return count(StandInServer.tokens(), "Token", token);
    }

    private static int count(List<Map<String, String>> kept, String... pairs) {
        int count = 0;
        for (Map<String, String> entry : kept) {
            boolean all = true;
            // A null value in pairs matches any entry; for example count(kept, "Token", "t")
            // counts the entries whose Token is "t".
            for (int i = 0; i < pairs.length; i += 2) all &= pairs[i + 1] == null || pairs[i + 1].equals(entry.get(pairs[i]));
            if (all) count++;
        }
        return count;
    }
}
