package com.mirevex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.app.activity.Main;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.playertype.MainPlayer;
import com.mirevex.app.playertype.PopupPlayer;
import com.mirevex.app.service.HLSRecordService;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.PlayerLauncher;
import com.mirevex.app.util.Utils;
import com.mirevex.server.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mirevex.app.Run.main;
import static com.mirevex.app.Run.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The players (MainPlayer, BackgroundPlayer, PopupPlayer) run from Main against the stand-in server.
 * The background player asks for stream titles only of web URLs (Patterns.WEB_URL, which has no "localhost"), so
 * the stand-in's radio row and this class's own fixture (an ICY stream whose title bytes the URL gives, else 404)
 * are named by the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Base URL of the fixture below, known only after network() has bound it to a port the system
     * picked.
     */
    private static String WEB;
    /**
     * Counts every request the fixture gets, across all tests; the retry test resets it and reads
     * it as the number of tries.
     */
    private static final AtomicInteger hits = new AtomicInteger();
    private static HttpServer web;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void network() throws IOException {
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        web.createContext("/", ex -> {
            hits.incrementAndGet();
            try (OutputStream out = ex.getResponseBody()) {
                // The raw query is the title, still percent-encoded. A request without one, such
                // as /files/missing.mp4, gets 404 with no body, and the retry and dead-station
                // tests rely on that.
                String title = ex.getRequestURI().getRawQuery();
                if (title == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                // /title?<title bytes>: an ICY stream, metaint 16
                byte[] meta = ("StreamTitle='" + URLDecoder.decode(title, "ISO-8859-1") + "';").getBytes("ISO-8859-1");
                // Decoding the escapes as ISO-8859-1 and encoding back the same way maps each byte
                // to one char and back, so meta carries exactly the bytes the client encoded,
                // UTF-8 or ISO-8859-9. The icy-metaint header tells the reader a metadata block
                // follows every 16 audio bytes.
                ex.getResponseHeaders().set("icy-metaint", "16");
                // Length 0 starts a chunked body of unknown length, so the stream can be written
                // round by round.
                ex.sendResponseHeaders(200, 0);
                // About two seconds of stream: 100 rounds of 16 silent bytes plus one metadata
                // block, 20 ms apart. A player that hangs up early ends the loop through the catch
                // below.
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[16]);
                    // The one length byte counts 16-byte units: for "StreamTitle='Two';" (18
                    // bytes) it is (18 + 15) / 16 = 2, and the next line pads meta with zeros to
                    // 32 bytes.
                    out.write((meta.length + 15) / 16);
                    out.write(Arrays.copyOf(meta, (meta.length + 15) / 16 * 16));
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException gone) {
                // the player hung up
            }
        });
        web.start();
        WEB = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @AfterClass
    public static void offline() {
        // Delay 0 stops at once, dropping any stream still being written.
        web.stop(0);
    }

    /** The user taps a row of Main's list; the player it opens is started. */
    private MainPlayer play(Main main, int position) throws Exception {
        ListView list = main.findViewById(R.id.MediaList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it polled, since getNextStartedActivity
        // removes it from the queue; the wait lasts up to 5 s.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        // setup() runs the activity through create, start and resume, so the player begins playing
        // as it would on screen.
        return Robolectric.buildActivity(MainPlayer.class, next[0]).setup().get();
    }

    private static List<String> reports(String mediaNo) {
        List<String> found = new ArrayList<>();
        StandInServer.reports().stream().filter(r -> r.get("mediano").equals(mediaNo)).forEach(r -> found.add(r.get("status")));
        return found;
    }

    private Intent nextService(Class<?> type, boolean started) {
        // Takes intents off the started or stopped queue until one names the given class. Intents
        // for other classes are consumed on the way, and null means the queue ran dry.
        for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainPlayerPlaysFromRowWithSideListFavouriteRecordRingAndExit() throws Exception {
        Main main = main();
        // Reports persist across tests, so only entries past this count belong to this run.
        int before = reports("1").size();
        MainPlayer player = play(main, 0);    // News 24, live HLS
        waitFor(() -> reports("1").size() > before, 5000);
        // The first new report for the item is "ok".
        assertEquals("ok", reports("1").get(before));
        ListView side = player.findViewById(R.id.MediaList);
        assertEquals(15, side.getAdapter().getCount());    // the rows MainPlayer plays itself
        player.FavoriteButton(null);    // into the favourites view and out again, before any category is chosen
        player.FavoriteButton(null);
        assertEquals("All channels", text(player, R.id.CategoryButton));

        player.CategoryButton(null);
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 1 of the category dialog is News, going by the assertion below.
        categories.performItemClick(categories.getAdapter().getView(1, null, categories), 1, 1);
        // The condition never holds, so this only lets 100 ms pass while the list refreshes; the
        // same idiom recurs below.
        waitFor(() -> false, 100);
        assertEquals("News", text(player, R.id.CategoryButton));
        // News holds 7 of the 15 rows.
        assertEquals(7, side.getAdapter().getCount());
        View row = side.getAdapter().getView(0, null, side);
        assertTrue(Color.green(((TextView) row.findViewById(R.id.MediaName)).getCurrentTextColor()) > 128);    // light on the dark panel
        row.findViewById(R.id.MediaFavorite).performClick();    // the row's star is no favourites-view toggle
        waitFor(() -> false, 100);
        // Still 7: the star changed a favourite but did not filter the list.
        assertEquals(7, side.getAdapter().getCount());
        // Toggles the playing item, media number 1, into the favourites.
        player.menuFavorite(null);
        // Favourites are stored under the MD5 of the media server URL, as a JSON array of media
        // numbers, both in the DB preferences and in a file under Favorites in the storage dir.
        String key = Utils.md5(app.getSharedPreferences("DB", 0).getString("MediaServerUrl", ""));
        assertEquals("[\"1\"]", app.getSharedPreferences("DB", 0).getString(key, ""));
        assertEquals("[\"1\"]", FileUtils.readFile(FileUtils.getStorageDir(app) + "/Favorites/" + key).trim());
        player.FavoriteButton(null);
        waitFor(() -> false, 100);
        // The favourites view now shows only the one starred row.
        assertEquals(1, side.getAdapter().getCount());

        player.menuRecordMode(null);    // records the playing HLS stream, then plays the recording when told
        // The record service gets the URL of the stream that is playing.
        Intent record = nextService(HLSRecordService.class, true);
        assertEquals("http://localhost:8089/hls/news/master.m3u8", record.getStringExtra("MediaUrl"));
        File playlist = new File(app.getFilesDir(), "playlist.m3u8");
        // A one-segment playlist written as if the recorder had produced it.
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:4.0,\n0.ts\n".getBytes());
        Bundle said = new Bundle();
        said.putString("PlaylistFile", playlist.getPath());
        ((ResultReceiver) record.getParcelableExtra("RecordReceiver")).send(100, said);
        // After the receiver gets code 100 with PlaylistFile, the player switches to that file.
        // The hidden progress bar marks it as prepared, and the view's tag holds the source it
        // plays.
        waitFor(() -> player.findViewById(R.id.progressBar).getVisibility() == View.GONE, 3000);
        assertEquals(playlist.getPath(), player.findViewById(R.id.playerView).getTag());
        // A second toggle leaves record mode and stops the record service.
        player.menuRecordMode(null);
        assertEquals(HLSRecordService.class.getName(),
                nextService(HLSRecordService.class, false).getComponent().getClassName());
        assertEquals(before + 1, reports("1").size());    // one "ok" for the item

        // A ringing-call broadcast pauses playback and shows a toast.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitFor(() -> false, 100);
        assertEquals(app.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());
        // The first exit request leaves the process alive and the second kills it, as the two
        // assertions show.
        player.menuExit(null);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        player.menuExit(null);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void errorsRetryTheTagUrlTwiceThenReportFailAndZapOn() throws Exception {
        Main main = main();
        // Resets the shared counter, so every hit below is a try at the missing file.
        hits.set(0);
        // The URL has no query, so the fixture answers 404 to every try.
        PlayerLauncher.launch(main, "mediaplayer", "", "901", "Broken", WEB + "/files/missing.mp4", "", "");
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> reports("901").size() > 0, 5000);
        assertEquals(3, hits.get());    // the first try and two retries
        assertEquals(Arrays.asList("fail"), reports("901"));
        // After failing, the player zaps on to the next row, Sports Live.
        assertEquals("1 - Sports Live", text(player, R.id.footerMediaName));
        waitFor(() -> false, 600);
        assertEquals("http://localhost:8089/hls/sports/live.m3u8", player.findViewById(R.id.playerView).getTag());
        assertEquals(3, hits.get());
    }

    @Test
    public void zapsByKeysDigitsAndSwipesAfterTheFootersDelay() throws Exception {
        Main main = main();
        // Media numbers are row numbers plus one here: row 13, Sports Replay, reports under "14",
        // and row 1, Sports Live, under "2".
        int replay = reports("14").size(), live = reports("2").size();
        MainPlayer player = play(main, 0);
        View footer = player.findViewById(R.id.footerLayout), view = player.findViewById(R.id.playerView);
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);    // previous, from the first row to the last
        assertEquals("14 - Flash Channel", text(player, R.id.footerMediaName));
        player.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, null);    // next, from the last to the first
        assertEquals("0 - News 24", text(player, R.id.footerMediaName));
        // RightButton starts a zap to the next row, which BACK cancels before the footer's delay
        // runs out.
        player.RightButton(null);
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> false, 600);
        assertEquals(View.INVISIBLE, footer.getVisibility());
        assertEquals("http://localhost:8089/hls/news/master.m3u8", view.getTag());    // cancelled

        // Digits build a row number: 1, then 3 within 300 ms, chooses row 13 and restarts the
        // delay.
        player.onKeyDown(KeyEvent.KEYCODE_1, null);
        waitFor(() -> false, 300);
        player.onKeyDown(KeyEvent.KEYCODE_3, null);    // 13 within the delay of 1
        assertEquals("13 - Sports Replay", text(player, R.id.footerMediaName));
        // 300 ms after the last digit the old stream still plays; by 600 ms the chosen row has
        // started, so the delay lies between the two.
        waitFor(() -> false, 300);
        assertEquals("http://localhost:8089/hls/news/master.m3u8", view.getTag());
        waitFor(() -> false, 300);
        assertEquals("http://localhost:8089/hls/sports/vod.m3u8", view.getTag());
        waitFor(() -> reports("14").size() > replay, 3000);
        assertEquals(live, reports("2").size());    // Sports Live (1) was never played

        player.onKeyDown(KeyEvent.KEYCODE_9, null);
        player.onKeyDown(KeyEvent.KEYCODE_9, null);    // 99: no such row, the number starts again
        // An unknown number hides the footer and shows the not-found toast, so the next digit
        // starts a fresh number.
        assertEquals(View.INVISIBLE, footer.getVisibility());
        assertEquals(app.getString(R.string.player_media_Notfound), ShadowToast.getTextOfLatestToast());
        player.onKeyDown(KeyEvent.KEYCODE_2, null);
        assertEquals("2 - Film Classics", text(player, R.id.footerMediaName));
        // BACK cancels this zap before it plays.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        int height = player.getResources().getDisplayMetrics().heightPixels, x = player.getResources().getDisplayMetrics().widthPixels / 2;
        // On an 800 px high screen the finger goes down at y 780 and rises height / 20 + 2 = 42 px
        // in five 8.4 px moves, 20 ms apart, ending at 738 in the horizontal middle.
        long t = SystemClock.uptimeMillis();    // a swipe up the middle third, one twentieth of the screen and a bit
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, height - 20, 0));
        for (int i = 1; i <= 5; i++)
            player.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, height - 20 - i * (height / 20 + 2) / 5f, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, height - 20 - height / 20 - 2, 0));
        // The upward swipe zaps to the next row, from 2 to 3.
        assertEquals("3 - Nature Documentary", text(player, R.id.footerMediaName));
    }

    private List<String> titles(String mediaNo) {
        List<String> found = new ArrayList<>();
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))    // the services send from their own threads
            if (mediaNo.equals(i.getStringExtra("MediaNo")) && "playing".equals(i.getStringExtra("Status"))) found.add(i.getStringExtra("FullTitle"));
        return found;
    }

    /** One station at a time, as the player keeps the title in a static field: the titles it sends in its first second. */
    private List<String> titlesOf(String mediaNo, String url) throws Exception {
        ServiceController<BackgroundPlayer> service = background(app, mediaNo, url);
        // Waits up to 1 s for the first title, then 100 ms more so a second, different title would
        // show too. Destroying the service ends the stream before the next station starts.
        waitFor(() -> !titles(mediaNo).isEmpty(), 1000);
        waitFor(() -> false, 100);
        service.destroy();
        return titles(mediaNo);
    }

    private ServiceController<BackgroundPlayer> background(android.content.Context from, String mediaNo, String url) {
        PlayerLauncher.launch(from, "backgroundplayer", "", mediaNo, "Radio One", url, "", "");
        // Launch queues the service intent; the controller then runs onCreate and onStartCommand
        // with flags 0 and start id 1, as the system would.
        return Robolectric.buildService(BackgroundPlayer.class, nextService(BackgroundPlayer.class, true)).create().startCommand(0, 1);
    }

    @Test
    public void backgroundPlayerSendsTheStreamTitleToMainsBarAndStopsOnItsNotification() throws Exception {
        Main main = main();
        View bar = main.findViewById(R.id.BackgroundControllerRelativeLayout);
        ServiceController<BackgroundPlayer> service = background(main, "16", "http://127.0.0.1:8089/radio/one");
        waitFor(() -> false, 100);
        assertEquals(View.VISIBLE, bar.getVisibility());    // "started"
        assertEquals("Radio One", ((TextView) bar.findViewById(R.id.MediaName)).getText().toString());
        TextView title = bar.findViewById(R.id.Description);
        List<String> sent = Arrays.asList("Morning Show - Traffic and Weather", "Ayla Demir - Gökyüzü Şarkısı", "The Night Owls - Café Blue");
        waitFor(() -> sent.contains(title.getText().toString()), 5000);
        assertTrue(title.getText().toString(), sent.contains(title.getText().toString()));    // "playing"

        // The service's foreground notification carries a content intent that asks the service to
        // stop.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.contentIntent.send();
        waitFor(() -> false, 100);
        assertEquals(BackgroundPlayer.class.getName(), nextService(BackgroundPlayer.class, false).getComponent().getClassName());
        service.destroy();    // as the system does on stopService
        waitFor(() -> false, 100);
        assertEquals(View.GONE, bar.getVisibility());    // "stopped"
    }

    @Test
    public void streamTitlesAreReadAsUtf8WhenThatIsShorterElseAsLatin5AndNotForADeadStation() throws Exception {
        StandInServer.start();
        String title = "Gökyüzü Şarkısı - Ünlü";
        // The UTF-8 bytes give a shorter string as UTF-8 than as Latin-5, so the title comes back
        // whole.
        assertEquals(Arrays.asList(title), titlesOf("utf8", WEB + "/title?" + URLEncoder.encode(title, "UTF-8")));
        // The same title in ISO-8859-9 bytes uses one byte per character, so reading it as UTF-8
        // is not shorter and Latin-5 gives the title.
        assertEquals(Arrays.asList(title), titlesOf("latin5", WEB + "/title?" + URLEncoder.encode(title, "ISO-8859-9")));
        // A stream without ICY metadata reports the plain playing text once.
        assertEquals(Arrays.asList(app.getString(R.string.playerservice_Playing)), titlesOf("none", "http://127.0.0.1:8089/files/song.mp3"));
        assertEquals(Arrays.asList(), titlesOf("dead", WEB + "/files/song.mp3"));    // a station answering 404
    }

    /** A second start (another link from the Links screen) replaces the playing media, and the popup's window. */
    @Test
    public void aSecondStartReplacesThePlayingMedia() throws Exception {
        StandInServer.start();
        File ends = new File(app.getFilesDir(), "short.m3u8");    // a finished list of 0.3 s
        Files.write(ends.toPath(), "#EXTM3U\n#EXTINF:0.3,\n0.ts\n#EXT-X-ENDLIST\n".getBytes());
        ServiceController<BackgroundPlayer> service = background(app, "35", WEB + "/files/song.mp3");    // its title fetch fails
        waitFor(() -> false, 500);
        while (nextService(BackgroundPlayer.class, false) != null) ;    // its player's error stops it
        // A second start on the same service, start id 2, replaces the failed media; its first
        // title is "Two".
        PlayerLauncher.launch(app, "backgroundplayer", "", "36", "Radio Two", WEB + "/title?Two", "", "");
        service.withIntent(nextService(BackgroundPlayer.class, true)).startCommand(0, 2);
        waitFor(() -> !titles("36").isEmpty(), 2000);
        assertEquals("Two", titles("36").get(0));
        service.destroy();

        // The 0.3 s finished list ends while the second start is playing.
        service = background(app, "37", ends.getPath());
        PlayerLauncher.launch(app, "backgroundplayer", "", "38", "Radio Two", WEB + "/title?Two", "", "");
        service.withIntent(nextService(BackgroundPlayer.class, true)).startCommand(0, 2);
        waitFor(() -> false, 1000);
        assertEquals(null, nextService(BackgroundPlayer.class, false));    // the first list's end stops nothing
        service.destroy();

        // Overlay permission must be granted before the popup can add its window.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The count taken before the popup starts makes windows left by earlier tests irrelevant.
        int shown = windows.getViews().size();
        PlayerLauncher.launch(app, "popupplayer", "", "37", "Short", ends.getPath(), "", "");
        ServiceController<PopupPlayer> popup = Robolectric.buildService(PopupPlayer.class, nextService(PopupPlayer.class, true)).create().startCommand(0, 1);
        // The popup's window is the last view added.
        View first = windows.getViews().get(windows.getViews().size() - 1);
        PlayerLauncher.launch(app, "popupplayer", "", "1", "News 24", "http://localhost:8089/hls/news/master.m3u8", "", "");
        popup.withIntent(nextService(PopupPlayer.class, true)).startCommand(0, 2);
        // The second start swaps the window: one more than before, and not the first one.
        assertEquals(shown + 1, windows.getViews().size());
        assertFalse(windows.getViews().contains(first));
        waitFor(() -> false, 1000);
        // The end of the replaced short list asks no stop.
        assertEquals(null, nextService(PopupPlayer.class, false));
        popup.destroy();
        // Destroying the service removes its window.
        assertEquals(shown, windows.getViews().size());
    }

    @Test
    public void popupPlayerOpensItsWindowMovesPausesOnARingAndCloses() throws Exception {
        Main main = main();
        ShadowSettings.setCanDrawOverlays(true);    // the user allowed drawing over other apps
        ListView list = main.findViewById(R.id.MediaList);
        list.performItemClick(list.getAdapter().getView(16, null, list), 16, 16);    // News 24 Popup
        ServiceController<PopupPlayer> service = Robolectric.buildService(PopupPlayer.class, nextService(PopupPlayer.class, true)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View popup = windows.getViews().get(windows.getViews().size() - 1);
        // Up to 5 s for the stream to prepare; a hidden progress bar means it is playing.
        waitFor(() -> popup.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000);
        assertEquals(View.GONE, popup.findViewById(R.id.progressBar).getVisibility());    // playing

        View drag = popup.findViewById(R.id.dragButton);
        // A 60 by 30 pixel drag on the drag button moves the window; the test expects it at 65, 35
        // afterwards.
        drag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        drag.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 130, 0));
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertEquals(65, at.x);
        assertEquals(35, at.y);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitFor(() -> false, 100);
        assertEquals(app.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());
        // The close button asks to stop the service; destroy then removes the window, as the
        // system would.
        popup.findViewById(R.id.closeButton).performClick();
        assertEquals(PopupPlayer.class.getName(), nextService(PopupPlayer.class, false).getComponent().getClassName());
        service.destroy();
        assertFalse(windows.getViews().contains(popup));

        // With no stored URL to resume, a start with an empty intent makes the popup stop itself
        // at once.
        app.getSharedPreferences("DB", 0).edit().putString("PopupPlayer_MediaUrl", "").commit();
        Robolectric.buildService(PopupPlayer.class, new Intent()).create().startCommand(0, 1);
        assertEquals(PopupPlayer.class.getName(), nextService(PopupPlayer.class, false).getComponent().getClassName());
    }
}
