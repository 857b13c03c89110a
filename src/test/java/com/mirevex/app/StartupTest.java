/*
 * Robolectric tests of the app's start: the licence dialog, the permission screen, device
 * registration and sync, the update dialog and the offline fallback. Each test builds SplashScreen
 * or PermissionSettings and lets posted and background work run through settle or click. It then
 * checks the next started screen by its short class name, the latest dialog, a toast or the DB
 * preferences. The backend runs in the same process through StandInServer, started in setUp; one
 * test points it at changed data through the standin.data property, and restoreServer undoes that
 * after each test. Within a test, preferences written by one screen are read by the next, so the
 * order of steps matters.
 */
package com.mirevex.app;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.mirevex.app.activity.PermissionSettings;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Licence, permissions, device start and sync, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Order matters: the permission test's loop picks entries by index (0 accounts, 1 phone state,
     * 2 read storage, 3 write storage), and startReady grants all four at once so SplashScreen
     * skips PermissionSettings.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    /**
     * The app's preferences file DB, where the screens keep the licence flag, the device number
     * and hash, and the settings from a start reply; the licence test expects it still empty after
     * the licence is declined.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Started before any screen is built, as the start tests expect replies from it as soon as
        // SplashScreen is set up.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("DB", 0);
    }

    @After
    public void restoreServer() throws Exception {
        // Only a test that pointed the server at other data through standin.data stops it and
        // clears the property here, so the next test starts from the default data; the closing
        // start also brings back a server that a test stopped without that property, as the
        // offline test does.
        if (System.getProperty("standin.data") != null) {
            StandInServer.stop();
            System.clearProperty("standin.data");
        }
        StandInServer.start();
    }

    @Test
    public void licenceContinueStoresFlagAndRestarts_exitCloses() {
        Activity splash = splash();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Not cancelable, so Back cannot dismiss the licence without a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        // The 0 to 1000 range takes every link as long as the message is shorter than 1000
        // characters.
        URLSpan[] links = ((Spanned) ((TextView) dialog.findViewById(R.id.message)).getText()).getSpans(0, 1000, URLSpan.class);
        Set<String> urls = new TreeSet<>();
        for (URLSpan link : links) urls.add(link.getURL());   // both policy names, each twice in the message
        // The TreeSet sorts and removes duplicate URLs, so the expected text is stable: four links
        // but only two distinct targets.
        assertEquals("4 [http://localhost:8089/privacy_policy.html, http://localhost:8089/terms_and_conditions.html]", links.length + " " + urls);

        // Exit finishes the screen without writing a preference or starting another screen.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertTrue(prefs.getAll().isEmpty() && shadowOf(app).getNextStartedActivity() == null);

        splash = splash();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The flag's key is the text of a string resource, not a fixed name, so acceptLicence must
        // use the same resource.
        assertTrue(prefs.getBoolean(app.getString(R.string.license_agreement_LastUpdate), false));
        // Continue does not go on in place: it starts a fresh SplashScreen and finishes this one.
        assertEquals("SplashScreen", next());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionsAskedUntilAllGranted_thenSplash() {
        // Licence accepted but no permission granted, so the splash hands over to
        // PermissionSettings at once.
        acceptLicence();
        assertTrue(splash().isFinishing());
        assertEquals("PermissionSettings", next());
        // setup runs create, start and resume; the controller is kept so answer can pause and
        // resume this same screen.
        ActivityController<PermissionSettings> controller = Robolectric.buildActivity(PermissionSettings.class).setup();
        PermissionSettings screen = controller.get();
        View list = screen.findViewById(R.id.applicationPermission);
        assertEquals(View.GONE, list.getVisibility());   // the snackbar hides the list until OK
        // Searched from the decor view, which covers the whole window, snackbar included.
        screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());

        // the user denies accounts: the snackbar comes back and the settings button shows
        screen.findViewById(R.id.GetAccounts).performClick();
        // Set before the answer so that, when the screen resumes, the package manager reports that
        // the user may still be asked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        answer(controller, PackageManager.PERMISSION_DENIED);
        assertEquals(View.GONE, list.getVisibility());
        View settingsButton = screen.findViewById(R.id.applicationSettings);
        assertEquals(View.VISIBLE, settingsButton.getVisibility());
        settingsButton.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The button opens the system's details page for this app's package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.mirevex.app", settings.getAction() + " " + settings.getDataString());
        // denied for good ("never ask again", so no rationale): a fresh screen shows the settings button too
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        // A fresh screen, since the first keeps its own state; rationale is now false, as after a
        // permanent denial.
        ActivityController<PermissionSettings> again = Robolectric.buildActivity(PermissionSettings.class).setup();
        // Before any request, no rationale also means a permission never asked, so the button
        // stays hidden until a denial is actually answered.
        assertEquals(View.GONE, again.get().findViewById(R.id.applicationSettings).getVisibility());
        again.get().findViewById(R.id.GetAccounts).performClick();
        answer(again, PackageManager.PERMISSION_DENIED);
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.applicationSettings).getVisibility());

        // each box asks for its own permission, the storage box for write, then read
        for (int[] step : new int[][]{{R.id.GetAccounts, 0}, {R.id.ReadPhoneState, 1}, {R.id.WriteSdCard, 3}, {R.id.WriteSdCard, 2}}) {
            // answer takes each permission prompt off the queue, so an empty queue here shows the
            // screen started nothing before all four were granted.
            assertNull(shadowOf(app).getNextStartedActivity());
            screen.findViewById(step[0]).performClick();
            // Each click asks for one permission; step[1] indexes PERMISSIONS, so WriteSdCard asks
            // for write first and, once that is granted, for read.
            assertEquals(PERMISSIONS[step[1]], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
            answer(controller, PackageManager.PERMISSION_GRANTED);
        }
        // Disabled once both storage permissions are held.
        assertFalse(screen.findViewById(R.id.WriteSdCard).isEnabled());
        // Granting the last one makes the screen start SplashScreen and finish without any further
        // click.
        assertEquals("SplashScreen", next());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deviceRegistersThenSyncs_andMainOpens() throws Exception {
        startReady();
        // Added after startReady and before SplashScreen is built, so the start reads this
        // account; the device type checked below depends on it.
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new Account("viewer@mirevex.test", "com.google"));
        settle(splash());
        assertEquals("Main", next());
        // 0 is the default for a missing key, so a number above 0 means the registration reply was
        // stored.
        long no = prefs.getLong("DeviceNo", 0);
        Map<String, String> device = null;
        // Finds the server's record for the stored number; if there is none, device stays null and
        // the next line fails with a NullPointerException rather than an assertion.
        for (Map<String, String> d : StandInServer.devices()) if (d.get("DeviceNo").equals(String.valueOf(no))) device = d;
        assertEquals(prefs.getString("DeviceHash", null), device.get("DeviceHash"));
        assertEquals("1", device.get("type"));   // the account's domain hash is in data.php's list
        // The app reports version 10, the number the update test raises to 11 in the server's
        // settings.
        assertEquals("10", device.get("appversion"));
        // Four settings from the reply, joined into one string so one assertion checks them all:
        // two server URLs, an ad count of 3 and the interstitial flag.
        assertEquals("http://localhost:8089/media.php http://localhost:8089/report.php 3 true", prefs.getString("MediaServerUrl", null)
                + " " + prefs.getString("ReportServerUrl", null) + " " + prefs.getInt("AdsCount", 0) + " " + prefs.getBoolean("AdMobInterstitialAds", false));

        // a second start syncs the stored device
        settle(splash());
        assertEquals("Main", next());
        // The same number and hash after the second start: a stored device is synced, not
        // registered again.
        assertEquals(no, prefs.getLong("DeviceNo", 0));
        assertEquals(device.get("DeviceHash"), prefs.getString("DeviceHash", null));
    }

    @Test
    public void updateDialog_whenTheServerHasANewerVersion() throws Exception {
        // the backend's settings name version 11, the app is 10
        File data = Files.createTempDirectory("standin").toFile();
        // A temporary folder receives a changed copy of the settings file; the source is read by a
        // relative path, which resolves against the working directory, so the test must run from
        // the project root.
        String settings = new String(Files.readAllBytes(new File("stubs/com/mirevex/server/settings.json").toPath()), "UTF-8");
        // The replace needs the text exactly as written, with one space after the colon; if it
        // matches nothing, the server still answers 10 and the dialog check fails.
        Files.write(new File(data, "settings.json").toPath(), settings.replace("\"currentVersion\": 10", "\"currentVersion\": 11").getBytes("UTF-8"));
        // Stopped first, with the property set before the new start, so the restarted server sees
        // the folder; restoreServer clears both afterwards.
        StandInServer.stop();
        System.setProperty("standin.data", data.getPath());
        StandInServer.start();
        startReady();

        Activity splash = splash();
        AlertDialog dialog = settle(splash);
        assertEquals("Version 11 is out. Update now to keep watching.", text(dialog));
        assertTrue(prefs.getLong("DeviceNo", 0) > 0);   // the reply is stored before the dialog
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(app).getNextStartedActivity();
        // Update opens the backend's root page with a VIEW intent and finishes the splash.
        assertEquals(Intent.ACTION_VIEW + " http://localhost:8089/", view.getAction() + " " + view.getDataString());
        assertTrue(splash.isFinishing());

        splash = splash();
        // The dialog shows again on the next start; its negative button closes the app without
        // starting anything.
        click(settle(splash), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
    }

    @Test
    public void noUsableReply_toastRetryDialogOrOfflineFallback() throws Exception {
        // a reply without the start keys (the backend's answer to an unknown device): nothing stored, a toast
        startReady();
        // A number and hash that the server does not know.
        prefs.edit().putLong("DeviceNo", 999999).putString("DeviceHash", "unknown").commit();
        Activity splash = splash();
        settle(splash);
        assertTrue(splash.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
        assertEquals(app.getString(R.string.main_ErrorOccurred), ShadowToast.getTextOfLatestToast());
        // DeviceNo unchanged and no ReportServerUrl: nothing from the reply was written.
        assertEquals("999999 false", prefs.getLong("DeviceNo", 0) + " " + prefs.contains("ReportServerUrl"));
        // an earlier start left a device number, hash and media server URL: Main opens, also when the backend is down
        prefs.edit().putString("MediaServerUrl", "http://localhost:8089/media.php").commit();
        // With number, hash and media URL all stored, Main opens even though the server still
        // refuses the device, so the stored values are enough.
        settle(splash());
        assertEquals("Main", next());
        // Stopped without the standin.data property; restoreServer's closing start brings it back
        // for the next test.
        StandInServer.stop();
        settle(splash());
        assertEquals("Main", next());

        // the backend down and nothing stored: the retry dialog; Try again starts a new SplashScreen
        prefs.edit().remove("DeviceNo").commit();
        // Only DeviceNo was removed and the hash and media URL remain, so the number alone decides
        // between fallback and retry; the assignment inside the call lets the isFinishing check
        // below look at this new screen.
        AlertDialog dialog = settle(splash = splash());
        assertEquals(app.getString(R.string.servererror_Message), text(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("SplashScreen", next());
        assertTrue(splash.isFinishing());
    }

    private static String text(AlertDialog dialog) {
        // Reads the platform's message view, the one AlertDialog fills from its message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        // The main looper is idled so the work the button posts, such as starting a screen or
        // finishing, has run before the caller asserts.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's prompt: the device grants or denies what was asked, then the screen resumes. */
    private void answer(ActivityController<PermissionSettings> controller, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Robolectric records the prompt as a started activity with this action; taking it off the
        // queue here keeps it from next() and the empty-queue checks.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // Only a grant changes what the package manager reports; a denial leaves the permission as
        // it was.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions);
        // The results array has one entry, so this suits requests for a single permission, which
        // is all the screen asks for at a time.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Calls Activity's hidden dispatchRequestPermissionsResult by reflection, which hands the
        // request code, names and results to the screen's onRequestPermissionsResult as the system
        // would.
        ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, data));
        // A real prompt pauses the screen while it is up; pausing and resuming here gives the
        // screen the same resume it would get when the prompt closes.
        controller.pause().resume();
    }

    private void acceptLicence() {
        // The key Continue writes in the licence test, so a start skips the licence dialog.
        prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
    }

    private void startReady() {
        acceptLicence();
        // All four granted, so SplashScreen neither shows the licence nor sends the user to
        // PermissionSettings.
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    private Activity splash() {
        // setup takes the screen through create, start and resume, which begins its start work;
        // the screen is returned before any reply arrives, so callers settle it.
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private String next() {
        // Takes the next started intent off the queue (none fails with a NullPointerException) and
        // strips everything up to the last dot, so both ".activity.SplashScreen" and a full class
        // name give "SplashScreen".
        return shadowOf(app).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** Runs the main looper while the start requests run, until the screen closes or shows a dialog. */
    private static AlertDialog settle(Activity activity) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, after which it returns whatever dialog
        // there is.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            // Idling runs only work already posted to the main looper; the sleep below gives
            // background requests time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            // A showing dialog ends the wait, since it waits for a click; an earlier dialog that
            // was dismissed does not.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) break;
            Thread.sleep(50);
        }
        // May be null when the screen closed without a dialog, or an earlier, dismissed dialog
        // from the same test.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
