package com.mirevex.app;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.app.activity.Downloads;
import com.mirevex.app.playertype.MainPlayer;
import com.mirevex.app.playertype.PopupPlayer;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.Helper;
import com.mirevex.app.util.PlayerLauncher;
import com.mirevex.server.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HLSRecordService, FileDownloadService, the Records screen (Downloads). */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Every URL the tests use is built from this base; the port comes from the standin.port system
     * property and is 8089 when that property is unset.
     */
    private final String base = "http://localhost:" + Integer.getInteger("standin.port", 8089);
    private Application app;
    /**
     * Each recording or download gets its own subfolder here, and the tests find their results by
     * listing this folder.
     */
    private String records;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Computed after the application is obtained, because the storage dir depends on it.
        records = FileUtils.getStorageDir(app) + "/Records";
    }

    /** HLSRecordService from MainPlayer's record button: a live master playlist recorded until the button stops it. */
    @Test
    public void recordsLiveStreamFromPlayer() throws Exception {
        MainPlayer player = player(base + "/hls/cam/master.m3u8");
        // Registers the frames before the click, because the thumbnail is taken from the first
        // segment of a folder that is created within the next few seconds.
        frames("media_10000.ts");
        player.findViewById(R.id.menuRecordMode).performClick();
        // Robolectric does not run a started service by itself, so the service is built and
        // started here from the intent the click produced.
        ServiceController<?> service = startedService();
        File dir = null;
        // Polls for up to 150 × 100 ms = 15 s until the playlist lists media_10004.ts. The folder
        // is looked up again on each pass because it may not exist yet, and it must be the only
        // one under Records.
        for (int i = 0; i < 150 && (dir == null || !read(dir + "/playlist.m3u8").contains("media_10004.ts")); i++) {
            idle(100);
            dir = new File(records).listFiles()[0];
        }
        String live = read(dir + "/playlist.m3u8");
        // The header takes its media sequence from the first segment kept (10000) and a target
        // duration of 2, and each segment gets an EXTINF of 2.0.
        assertTrue(live, live.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-MEDIA-SEQUENCE:10000\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nmedia_10000.ts\n#EXTINF:2.0,\nmedia_10001.ts\n"));
        // While the recording is live the playlist stays open, with no end tag.
        assertFalse(live.contains("#EXT-X-ENDLIST"));
        // The segment saved on disk must be exactly 188 × 32 = 6016 bytes.
        assertEquals(188 * 32, new File(dir, "media_10003.ts").length());
        assertTrue(new File(dir, "thumb.jpg").length() > 0);
        JSONObject info = new JSONObject(read(dir + "/info.txt"));
        // Joins the name and the relative playlist path so that one assertion checks both.
        assertEquals("Cam /Records/" + dir.getName() + "/playlist.m3u8", info.getString("RecordName") + " " + info.getString("PlaylistFile"));
        // the service's report made the player play the recording
        assertEquals(dir + "/playlist.m3u8", player.findViewById(R.id.playerView).getTag());
        // With 0 seconds, stopped checks only once, so this asserts that the recording is still
        // running at this moment.
        assertFalse(stopped(service, 0));

        player.findViewById(R.id.menuRecordMode).performClick();
        // The second click on the same button ends the recording; the test allows up to 10 s for
        // the stopService.
        assertTrue(stopped(service, 10));
        String done = read(dir + "/playlist.m3u8");
        // The service only appends to the playlist: the live content stays as a prefix, and a
        // single end tag is added last.
        assertTrue(done.startsWith(live) && done.endsWith("\n#EXT-X-ENDLIST\n"));
        // Stopping leaves RecordMediaNo empty; the default "x" tells a removed key apart from an
        // empty one.
        assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaNo", "x"));
    }

    /** A finished playlist is downloaded whole and stops by itself; an unreadable one stops at once. */
    @Test
    public void finishedPlaylistEndsItselfAndUnreadableStops() throws Exception {
        // A VOD playlist needs no stop: record() waits until the service stops itself.
        File dir = record(base + "/hls/kids/vod.m3u8");
        String list = read(dir + "/playlist.m3u8");
        assertTrue(list, list.endsWith("#EXTINF:4.0,\nmedia_10005.ts\n#EXT-X-ENDLIST\n"));
        // The first and last index are equal only if the end tag appears exactly once.
        assertEquals(list.indexOf("#EXT-X-ENDLIST"), list.lastIndexOf("#EXT-X-ENDLIST"));
        // Segments media_10000 to media_10005 give six .ts files.
        assertEquals(6, dir.list((d, name) -> name.endsWith(".ts")).length);

        Thread.sleep(1000);   // a new second names a new folder
        // record() returns the newest folder, so this passes only if the failed recording still
        // created a folder of its own, just without a playlist.
        dir = record(base + "/hls/nosuchstream/master.m3u8");
        assertFalse(new File(dir, "playlist.m3u8").exists());
    }

    /** A segment that fails is left out; the ones after it still go into the playlist in order. */
    @Test
    public void failedSegmentIsSkippedInOrder() throws Exception {
        File dir = record(base + "/gap.m3u8");
        // Everything after the header line is compared, so the gap where media_10001 was must
        // leave no entry behind.
        assertEquals("#EXTINF:4.0,\nmedia_10000.ts\n#EXTINF:4.0,\nmedia_10002.ts\n#EXT-X-ENDLIST\n",
                read(dir + "/playlist.m3u8").split("TARGETDURATION:4\n")[1]);
        assertFalse(new File(dir, "media_10001.ts").exists());
    }

    /** FileDownloadService through the downloadservice route: a file with Content-Length, downloaded whole and kept. */
    @Test
    public void downloadsFileWithInfo() throws Exception {
        // A URL that is not a playlist goes to FileDownloadService, which saves the file under its
        // own name; 262144 bytes is the whole file.
        File dir = record(base + "/files/clip.mp4");
        assertEquals(262144, new File(dir, "clip.mp4").length());
        JSONObject info = new JSONObject(read(dir + "/info.txt"));
        // RecordNo "5" and the name "Clip" come from the arguments that record() launches with.
        assertEquals("5 Clip /Records/" + dir.getName() + "/clip.mp4",
                info.getString("RecordNo") + " " + info.getString("RecordName") + " " + info.getString("PlaylistFile"));
    }

    /** Playlist entries resolve against the playlist's own URL; one starting "//" names a host of its own. */
    @Test
    public void playlistEntriesResolveAgainstThePlaylist() {
        String list = base + "/hls/news/master.m3u8";
        // A relative entry stays in the playlist's directory; a leading "/" goes to the root of
        // the same host; a leading "//" keeps the scheme but takes its own host and port.
        assertEquals(Arrays.asList(base + "/hls/news/live.m3u8", base + "/live.m3u8", "http://127.0.0.1:8089/hls/live.m3u8"),
                Arrays.asList(Helper.resolveUrl(list, "live.m3u8"), Helper.resolveUrl(list, "/live.m3u8"), Helper.resolveUrl(list, "//127.0.0.1:8089/hls/live.m3u8")));
    }

    /** Stopped early from the notification: a known-length download is removed, one of unknown length kept. */
    @Test
    public void stoppedDownloadKeptOnlyWithoutLength() throws Exception {
        // The URL has no "cam" in it, so player() names this one "Long".
        MainPlayer player = player(base + "/files/long.mp4");
        player.findViewById(R.id.menuRecordMode).performClick();
        ServiceController<?> service = startedService();
        View view = player.findViewById(R.id.playerView);
        // The tag holds the URL the player plays. The loop waits up to 5 s for it to change from
        // the stream URL to the local file.
        for (int i = 0; i < 50 && view.getTag().toString().startsWith("http"); i++) {
            idle(100);   // until the receiver's report makes the player play the file
        }
        File dir = new File(records).listFiles()[0];
        assertEquals(dir + "/long.mp4", view.getTag());
        String text = String.valueOf(notification(service).extras.get(Notification.EXTRA_TEXT));
        // With a known length the text shows the size done, the 4 MB total and a percentage.
        assertTrue(text, text.matches("[\\d.]+ [KM]B / 4 MB -  %\\d+ downloaded"));
        // Sending the content intent is the same as tapping the notification, and that stops the
        // download.
        notification(service).contentIntent.send();
        assertTrue(stopped(service, 10));
        // The file had a known length but was not finished, so its folder is removed.
        assertFalse(dir.exists());

        // The arguments are in the same order as in record(); the chunked URL gives no
        // Content-Length.
        PlayerLauncher.launch(app, "downloadservice", "true", "6", "Long", base + "/chunked/long.mp4", "", "");
        service = startedService();
        // Without a length the text has no total and ends in the size, so "B downloaded" marks
        // that the download is under way; the loop waits up to 5 s.
        for (int i = 0; i < 50 && !String.valueOf(notification(service).extras.get(Notification.EXTRA_TEXT)).endsWith("B downloaded"); i++) {
            idle(100);
        }
        notification(service).contentIntent.send();
        assertTrue(stopped(service, 10));
        // The first folder was removed, so the only folder left is this download's.
        long kept = new File(new File(records).listFiles()[0], "long.mp4").length();
        // Stopped partway, the kept file is more than 0 bytes and less than the 4194304 bytes (4
        // MB) of the whole file.
        assertTrue(kept > 0 && kept < 4194304);
    }

    /** The Records screen, in the start's graphics mode: newest first with thumbnails, search, the four ways to play, rename, remove. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recordsScreen() throws Exception {
        File hls = record(base + "/hls/kids/vod.m3u8");
        // The one-second gap gives the two recordings different folders and a defined order.
        Thread.sleep(1000);
        frames("clip.mp4");
        File clip = record(base + "/files/clip.mp4");
        assertTrue(new File(clip, "thumb.jpg").length() > 0);
        Downloads screen = Robolectric.buildActivity(Downloads.class).setup().get();
        ListView list = screen.findViewById(R.id.recordList);
        // The newest recording comes first, so Clip is row 0 and Kids is row 1.
        assertEquals("Clip, Kids", names(list));
        SearchView search = (SearchView) shadowOf(screen).getOptionsMenu().findItem(R.id.action_Search).getActionView();
        // The query "KID" matches "Kids" regardless of case; the idle of 300 ms gives the
        // filtering time to apply.
        search.setQuery("KID", false);
        idle(300);
        assertEquals("Kids", names(list));
        search.setQuery("", false);
        idle(300);
        assertEquals("Clip, Kids", names(list));

        String playlist = hls + "/playlist.m3u8";
        // Row 1 is Kids; menu item 0 plays it in MainPlayer.
        choose(list, 1, 0);
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName() + " " + playlist, play.getComponent().getClassName() + " " + play.getStringExtra("MediaUrl"));
        choose(list, 1, 1);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " file://" + playlist, view.getAction() + " " + view.getDataString());
        // The popup player (item 2) needs overlay permission, so it is granted first; the URL is
        // passed through the PopupPlayer_MediaUrl preference.
        ShadowSettings.setCanDrawOverlays(true);
        choose(list, 1, 2);
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(playlist, app.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));
        // Item 3 starts a service with the playlist in the MediaUrl extra.
        choose(list, 1, 3);
        assertEquals(playlist, shadowOf(app).getNextStartedService().getStringExtra("MediaUrl"));

        choose(list, 1, 4);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.Rename)).setText(" Kids finished ");
        // The name is typed with spaces around it, and the list shows it trimmed.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Clip, Kids finished", names(list));
        JSONObject info = new JSONObject(read(hls + "/info.txt"));
        // Renaming rewrites info.txt but keeps its five keys.
        assertEquals(5, info.length());
        assertEquals("5 Kids finished /Records/" + hls.getName() + "/playlist.m3u8",
                info.getString("RecordNo") + " " + info.getString("RecordName") + " " + info.getString("PlaylistFile"));

        // Row 0 is Clip and item 5 removes it; the confirm dialog must be accepted.
        choose(list, 0, 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(clip.exists());
        // After removing, the screen finishes and restarts itself; the rebuilt screen comes from
        // the intent it started.
        assertTrue(screen.isFinishing());
        Intent again = shadowOf(screen).getNextStartedActivity();
        list = Robolectric.buildActivity(Downloads.class, again).setup().get().findViewById(R.id.recordList);
        assertEquals("Kids finished", names(list));
    }

    /** Downloads closes the playlist of a recording that no longer runs, once, before playing it. */
    @Test
    public void playlistClosedBeforePlayingUnlessRecording() throws Exception {
        // Uses a folder named like the ones recordings create.
        File dir = new File(records, "1700000000");   // left by a recording whose service never ended
        dir.mkdirs();
        // The playlist has no end tag, as it would if the recording had been cut off.
        String open = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:10000\n#EXTINF:4.0,\nmedia_10000.ts\n";
        FileUtils.writeFile(dir + "/playlist.m3u8", open);
        FileUtils.writeFile(dir + "/info.txt", new JSONObject().put("RecordNo", "9").put("RecordName", "Cut").put("Description", "")
                .put("RecordDate", "14.11.2023 22:13:20").put("PlaylistFile", "/Records/1700000000/playlist.m3u8").toString());
        // RecordMediaNo matches RecordNo "9", so Downloads treats this recording as still running
        // and must leave the playlist open.
        app.getSharedPreferences("DB", 0).edit().putString("RecordMediaNo", "9").commit();
        ListView list = Robolectric.buildActivity(Downloads.class).setup().get().findViewById(R.id.recordList);
        // Lays out the list so that its rows exist for choose() to click.
        names(list);
        choose(list, 0, 0);
        assertEquals(open, read(dir + "/playlist.m3u8"));

        app.getSharedPreferences("DB", 0).edit().putString("RecordMediaNo", "").commit();
        choose(list, 0, 0);
        // Playing twice checks that the end tag is added only once.
        choose(list, 0, 0);
        assertEquals(open + "#EXT-X-ENDLIST\n", read(dir + "/playlist.m3u8"));
    }

    // ---- the user's and the system's part --------------------------------------------------------

    private MainPlayer player(String url) throws Exception {
        String name = url.contains("cam") ? "Cam" : "Long";
        Intent intent = new Intent(app, MainPlayer.class).putExtra("MediaNo", "7").putExtra("MediaName", name)
                .putExtra("MediaUrl", url).putExtra("PlayerControl", "true").putExtra("Headers", "").putExtra("UserAgent", "");
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, intent).setup().get();
        // Uses MainPlayer's extras: MediaNo, MediaName, MediaUrl, PlayerControl, Headers and
        // UserAgent.
        idle(1000);   // the player gets ready
        return player;
    }

    /** Starts what the downloadservice route starts and waits until the service stops itself. */
    private File record(String url) throws Exception {
        String name = url.contains("clip") ? "Clip" : url.contains("kids") ? "Kids" : "Item";
        // Launches with MediaNo "5", which later shows up as RecordNo in info.txt.
        PlayerLauncher.launch(app, "downloadservice", "true", "5", name, url, "", "");
        ServiceController<?> service = startedService();
        assertTrue(stopped(service, 15));
        File[] dirs = new File(records).listFiles();
        // Folder names are seconds of the same digit count, so sorting them by name sorts them by
        // time and the last one is the newest.
        java.util.Arrays.sort(dirs);
        return dirs[dirs.length - 1];
    }

    /** The device's decoder gives a frame of the file that a recording started in the next seconds writes first. */
    private void frames(String file) {
        long now = System.currentTimeMillis() / 1000;
        // Registers frames for folders named from this second through the next three, whichever
        // one the recording starts in; -1 is the frame time passed to the shadow.
        for (long t = now; t <= now + 3; t++) {
            ShadowMediaMetadataRetriever.addFrame(records + "/" + t + "/" + file, -1, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        }
    }

    /** The system creates and starts the service the app asked for. */
    @SuppressWarnings("unchecked")
    private ServiceController<?> startedService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        while (shadowOf(app).getNextStoppedService() != null) ;   // stops before the start
        // Builds the class the intent names, then runs onCreate and onStartCommand with flags 0
        // and start id 1.
        return Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
    }

    /** Waits up to the given seconds for a stopService; the system then destroys the service. */
    private boolean stopped(ServiceController<?> service, int seconds) throws Exception {
        // Checks seconds × 10 + 1 times, 100 ms apart; with 0 seconds it checks only once.
        for (int i = 0; i <= seconds * 10; i++) {
            if (shadowOf(app).getNextStoppedService() != null) {
                // Destroys the service so that its onDestroy runs as the system would run it, then
                // idles so that the work onDestroy posts is done.
                service.destroy();
                idle(0);
                return true;
            }
            idle(100);
        }
        return false;
    }

    private Notification notification(ServiceController<?> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private void choose(ListView list, int row, int item) {
        // Clicking a row opens the options dialog, and the next step clicks an item in that dialog
        // by position; the idle after each step lets the handlers run.
        list.performItemClick(list.getChildAt(row), row, row);
        idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
        idle(0);
    }

    private static String names(ListView list) {
        // Measures and lays out the list at 480 × 800 so that the ListView creates its row views;
        // without this getChildCount stays 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.RecordName)).getText());
        }
        return names.toString();
    }

    private static String read(String path) {
        return FileUtils.readFile(path);
    }

    /**
     * Idles once at once, then sleeps in 50 ms steps and idles after each, so that work posted
     * from background threads gets run; with ms 0 it only idles once.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
