/*
 * Drives PlayerLauncher from Main, the way a user does, by tapping rows of the media list or
 * calling launch directly. It checks what each route starts: an activity, a service, an outside
 * intent, a dialog or a toast. setUp brings Main up and empties the queue of started services.
 * tap, press and outcome then run on Main's looper and read Robolectric's records of started
 * intents, dialogs and toasts. The download and WebPlayerActivity tests go further: they follow a
 * real file download against local servers, and the web player's refresh, back and offline
 * handling.
 */
package com.mirevex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.app.activity.Main;
import com.mirevex.app.playertype.WebPlayerActivity;
import com.mirevex.app.service.HLSRecordService;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.PlayerLauncher;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import static org.junit.Assert.*;
import static com.mirevex.app.Run.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** PlayerLauncher's routes, downloadfile, WebPlayerActivity, from Main's rows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * VIEW ends in a space because outcome joins an intent's action and data with a space.
     */
    private final String base = "http://localhost:8089", VIEW = "android.intent.action.VIEW ";
    private Application app;
    private Main main;

    /** SplashScreen (licence and permissions granted) to Main and its list. */
    @Before
    public void setUp() throws Exception {
        main = Run.main();
        app = main.getApplication();
        while (shadowOf(app).getNextStartedService() != null) ;
        ShadowDialog.reset();    // the consent dialog stays aside
    }

    private void tap(String name) throws Exception {
        ListView list = main.findViewById(R.id.MediaList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter instead of reading the list's children, because
            // in a test the list may not have laid out any rows.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.MediaName)).getText().toString().equals(name)) {
                // The row's position doubles as its id.
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The message is the row name that was not found.
        throw new AssertionError(name);
    }

    /** The activity or service started (class, or action and data), else the dialog's text, else the toast. */
    private String outcome() {
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) i = shadowOf(app).getNextStartedService();
        // An explicit intent gives its bare class name, for example "MainPlayer". Otherwise it
        // gives "action data", with the MIME type and package added when set.
        if (i != null) return i.getComponent() != null ? i.getComponent().getClassName().replaceAll(".*\\.", "")
                : i.getAction() + " " + i.getDataString() + (i.getType() != null ? " " + i.getType() : "") + (i.getPackage() != null ? " " + i.getPackage() : "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return ShadowToast.getTextOfLatestToast();
        // Dismissing the dialog stops a later call from reading the same dialog again.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(String player, String url) {
        // Only the player name and URL vary between calls. The other arguments stay fixed.
        PlayerLauncher.launch(main, player, "", "50", "Test", url, "", "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    @Test
    public void routesByPlayerName() throws Exception {
        // With overlay permission granted, the popup route starts PopupPlayer directly instead of
        // asking for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        String[][] routes = {{"News 24", "MainPlayer"}, {"Sports Live", "MainPlayer"}, {"=mainplayer", "MainPlayer"},
                {"=vitamioplayer", "MainPlayer"}, {"Web Channel", "WebPlayerActivity"}, {"Radio One", "BackgroundPlayer"},
                {"=defaultserviceplayer", "BackgroundPlayer"}, {"=vitamioserviceplayer", "BackgroundPlayer"},
                {"News 24 Popup", "PopupPlayer"}, {"Clip", s(R.string.main_downloadfile_Message)},
                {"Record News 24", "HLSRecordService"}, {"Film Download", "FileDownloadService"},
                {"Film in MX Player", s(R.string.action_mxplayer_Message)}, {"Partner App", s(R.string.action_app_Message)},
                {"Website", VIEW + base + "/"},
                {"Mirror Server", base + "/ " + s(R.string.main_changeserver_Message)},
                {"VR Channel", s(R.string.main_incompatible_content)},
                {"=applaunch com.mirevex.partner", s(R.string.main_incompatible_content)},    // no '#'
                {"=downloadservice rtmp://localhost/live", s(R.string.recordservice_BroadcastNotSupported)}};
        String expected = "", got = "";
        for (String[] route : routes) {    // "=name [url]": launched by name, as no row has it
            String[] by = (route[0] + " " + base + "/files/film.mp4").split(" ");
            if (by[0].startsWith("=")) launch(by[0].substring(1), by[1]);
            else tap(route[0]);
            expected += route[0] + ": " + route[1] + "\n";
            // Both sides collect all routes before a single assertEquals, so a failure shows every
            // mismatch at once rather than only the first.
            got += route[0] + ": " + outcome() + "\n";
        }
        assertEquals(expected, got);
    }

    @Test
    public void popupWithoutOverlayPermissionAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        tap("News 24 Popup");
        // The permission dialog appears instead of the player.
        assertEquals(s(R.string.standoutplayer_Permission_Message), outcome());
        press(AlertDialog.BUTTON_POSITIVE);
        // The settings screen opens for this app's package, and the player service is not started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:com.mirevex.app", outcome());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void appsAbsentPromptInstallPresentOpenLink() throws Exception {
        String store = VIEW + "https://play.google.com/store/apps/details?id=";
        tap("Film in MX Player");
        press(AlertDialog.BUTTON_POSITIVE);
        // Neither app is installed yet, so the positive button opens the store page.
        assertEquals(store + "com.mxtech.videoplayer.ad", outcome());
        tap("Partner App");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(store + "com.mirevex.partner", outcome());
        for (String name : new String[]{"com.mxtech.videoplayer.ad", "com.mirevex.partner"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Installing both packages switches the same rows from the install prompt to opening
            // the link.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        tap("Film in MX Player");
        assertEquals(VIEW + base + "/files/film.mp4 video/* com.mxtech.videoplayer.ad", outcome());    // that player, not another
        tap("Partner App");
        assertEquals(VIEW + base + "/watch/m1002", outcome());
    }

    @Test
    public void openBrowserFallbacksAndServerChange() throws Exception {
        shadowOf(app).checkActivities(true);    // no app here handles these links
        String none = s(R.string.main_incompatible_content);
        String[][] links = {{base + "/", base + "/"}, {"fb://profile/4", "https://www.facebook.com/4"},
                {"vnd.youtube://video/yt2001", "https://www.youtube.com/watch?v=yt2001"}, {"ftp://localhost/x", none}, {"market://x", none}};
        for (String[] link : links) {
            ShadowToast.reset();
            launch("openbrowser", link[0]);
            Intent i = shadowOf(app).getNextStartedActivity();
            // A started activity's MediaUrl shows which link was passed on. When nothing started,
            // the toast text is compared instead.
            assertEquals(link[1], i != null ? i.getStringExtra("MediaUrl") : ShadowToast.getTextOfLatestToast());
        }
        // the server-change scheme asks first, then hands the link on and ends the app
        shadowOf(app).checkActivities(false);
        tap("Mirror Server");
        press(AlertDialog.BUTTON_POSITIVE);
        // Once the user confirms, the URL is handed on under the "canlitvplus" scheme, with the
        // host and path kept.
        assertEquals(VIEW + "canlitvplus://localhost:8089/", outcome());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void downloadServiceSecondCallStopsBoth() throws Exception {
        tap("Record Sports Replay");
        // The first record call starts HLSRecordService with the stream's playlist URL.
        assertEquals(base + "/hls/sports/vod.m3u8", shadowOf(app).getNextStartedService().getStringExtra("MediaUrl"));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, HLSRecordService.class);
        // Main has to see a recorder running before the second call can stop it. The
        // stopped-services queue is emptied next, so only stops from that call are counted.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        while (shadowOf(app).getNextStoppedService() != null) ;
        tap("Film Download");    // the 2nd call stops both, starts nothing
        assertEquals(null, shadowOf(app).getNextStartedService());
        String stopped = "";
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped += i.getComponent().getShortClassName() + " ";
        // The expected order is the order in which the stop calls were made.
        assertEquals(".playertype.BackgroundPlayer .service.FileDownloadService .service.HLSRecordService ", stopped);    // Main stops the 1st
    }

    @Test
    public void downloadFileSavesOrFails() throws Exception {
        // The file should land under the storage folder's Downloads subfolder, named after the
        // last part of the URL.
        File saved = new File(FileUtils.getStorageDir(app), "Downloads/clip.mp4");
        tap("Clip");
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button declines the download, so no progress dialog opens.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        tap("Clip");
        press(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls until the download closes its progress dialog, with 10000 as the limit.
        waitFor(() -> !progress.isShowing(), 10000);
        assertEquals(s(R.string.downloadservice_DownloadComplete) + "\n" + saved, ShadowToast.getTextOfLatestToast());
        assertEquals(100, progress.getProgress());
        // The size must match the file the local server sends for /files/clip.mp4 in full.
        assertEquals(262144, saved.length());
        // from a host that has lost the file, with the headers and agent
        String[] heard = new String[1];
        // Port 0 lets the system choose a free port, read back from getAddress below, and binding
        // to loopback keeps the server local to the machine.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        host.createContext("/", ex -> {
            Headers h = ex.getRequestHeaders();
            heard[0] = h.getFirst("Referer") + " " + h.getFirst("User-Agent") + " " + h.getFirst("Range");
            // The length -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        host.start();
        PlayerLauncher.launch(main, "downloadfile", "", "50", "Gone", "http://127.0.0.1:" + host.getAddress().getPort() + "/gone.mp4",
                "{\"Referer\":\"" + base + "/\",\"Range\":\"bytes=5-\"}", "MirevexPlayer/10");
        press(AlertDialog.BUTTON_POSITIVE);
        ProgressDialog failing = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !failing.isShowing(), 10000);
        host.stop(0);
        // Referer and the agent arrive, but Range does not, even though the headers JSON asked for
        // it.
        assertEquals(base + "/ MirevexPlayer/10 null", heard[0]);
        assertEquals(s(R.string.main_ErrorOccurred), ShadowToast.getTextOfLatestToast());
        // A failed download leaves no partial file behind.
        assertFalse(new File(saved.getParent(), "gone.mp4").exists());
    }

    @Test
    public void webPlayerLoadsRefreshesGoesBackAndCloses() throws Exception {
        tap("Web Channel");
        Intent intent = shadowOf(app).getNextStartedActivity();
        WebPlayerActivity player = Robolectric.buildActivity(WebPlayerActivity.class, intent).setup().get();
        WebView web = player.findViewById(R.id.webBrowser);
        ShadowWebView shadow = shadowOf(web);
        String page = base + "/watch/m1002", link = base + "/watch/m1001";
        // The player loads the row's page with the row's Referer header and user agent.
        assertEquals(page, shadow.getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Referer", base + "/"), shadow.getLastAdditionalHttpHeaders());
        assertEquals("MirevexWeb/10", web.getSettings().getUserAgentString());
        // Pushing an entry gives the WebView a history, so canGoBack is true in the checks below.
        shadow.pushEntryToHistory(page);    // as the WebView does when a page loads
        android.support.v4.widget.SwipeRefreshLayout swipe = player.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);    // pulled down
        // onRefresh reloads the page, and onPageFinished then stops the refresh spinner.
        player.onRefresh();
        assertEquals(1, shadow.getReloadInvocations());
        shadow.getWebViewClient().onPageFinished(web, page);
        assertFalse(swipe.isRefreshing());
        // a link opens in the player; back goes back, then leaves
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        shadow.pushEntryToHistory(link);
        // as the focused WebView hands on a key (here a WebView has no size, so takes no focus)
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While there is history to go back to, the listener goes back and consumes the key.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));    // the activity takes it
        // a load error closes it; offline, links are held and a new one closes at once
        shadow.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", link);
        assertEquals(s(R.string.webplayer_connection_Error), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the link is held back (true) instead of loaded.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link));
        player = Robolectric.buildActivity(WebPlayerActivity.class, intent).setup().get();
        // A player opened while offline finishes in setup and never loads a page.
        assertTrue(player.isFinishing());
        assertEquals(null, shadowOf((WebView) player.findViewById(R.id.webBrowser)).getLastLoadedUrl());
    }
}
