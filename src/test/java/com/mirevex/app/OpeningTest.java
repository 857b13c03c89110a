/*
 * Checks how a tapped row becomes a player launch. Run.main() gives a Main already showing the
 * catalogue, and tap() clicks a row by name. outcome() then waits for one of three endings: a
 * started activity, a newly shown chooser, or a toast beyond those Main shows first. open() calls
 * LinkOpener directly with fields no catalogue row has, choose() checks and picks a chooser item,
 * and fails() reads the failure reports StandInServer has recorded. The last two tests call
 * SourceParser alone, pinning what each extractor returns for found, missing and failed pages.
 */
package com.mirevex.app;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.app.activity.Links;
import com.mirevex.app.activity.Main;
import com.mirevex.app.playertype.MainPlayer;
import com.mirevex.app.util.LinkOpener;
import com.mirevex.app.util.ReportSender;
import com.mirevex.app.util.SourceParser;
import com.mirevex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.mirevex.app.Run.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** LinkOpener's open types and the Links screen, from a row tap in Main against the stand-in hosts. */
@RunWith(RobolectricTestRunner.class)
public class OpeningTest {
    /**
     * Every expected media URL and host page is built on this base.
     */
    private static final String BASE = "http://localhost:8089/";
    private Application app;
    private Main main;

    private void main() throws Exception {
        main = Run.main();
        app = main.getApplication();
    }

    /** Waits for what an opening ends in: a started activity, a new chooser, or a toast past the given count. */
    private Intent outcome(Dialog before, int toasts) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it pulls, since
        // getNextStartedActivity consumes it.
        Intent[] next = new Intent[1];
        // Waits at most 5000 ms; when the ending is a chooser or a toast, null is returned, which
        // tests check with assertNull.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null || chooser(before) != null
                || ShadowToast.shownToastCount() > toasts, 5000);
        return next[0];
    }

    private static AlertDialog chooser(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog other than the one seen before the action counts, so an
        // earlier chooser is not taken for a new one.
        return latest != before && latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** The user taps the named row of Main's list. */
    private Intent tap(String name) throws InterruptedException {
        ListView list = main.findViewById(R.id.MediaList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.MediaName)).getText().toString().equals(name)) {
                // Toasts are reset before each tap so the threshold of 2 counts only this tap's
                // toasts.
                ShadowToast.reset();
                Dialog before = ShadowDialog.getLatestDialog();
                list.performItemClick(row, i, i);
                return outcome(before, 2);    // Main's "opening" and "please wait" toasts come first
            }
        }
        // Fails with the row name when no row shows it.
        throw new AssertionError(name);
    }

    /** Main's opener called as Main calls it, with the fields of a row the catalogue lacks. */
    private Intent open(String url, String openType, String staticText, String linkIndex) throws InterruptedException {
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        // Media number "90" is later checked in fails("90") to prove these openings sent no
        // failure report.
        new LinkOpener().openLink(main, main.findViewById(R.id.MediaList), null, null, "90", "Test", url, "mediaplayer", "", openType, "", staticText, linkIndex, "", "");
        return outcome(before, 0);
    }

    /** Picks the chooser's item labelled label, after checking its labels. */
    private Intent choose(List<String> labels, String label) throws InterruptedException {
        // Passing null accepts whatever AlertDialog is currently showing.
        AlertDialog chooser = chooser(null);
        ListView items = chooser.getListView();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) shown.add(items.getAdapter().getItem(i).toString());
        assertEquals(labels, shown);
        // The label's index serves as both position and id of the click.
        items.performItemClick(null, shown.indexOf(label), shown.indexOf(label));
        // The chooser itself is passed as the old dialog so it is not counted as a new ending.
        return outcome(chooser, 0);
    }

    private static String player(Intent intent) {
        // Joins short class name, media number and URL with spaces, so one string comparison
        // checks all three.
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("MediaNo") + " " + intent.getStringExtra("MediaUrl");
    }

    private static List<String> fails(String mediaNo) {
        List<String> found = new ArrayList<>();
        // Keeps only failure reports for this media number, in the order the server recorded them.
        StandInServer.reports().stream().filter(r -> r.get("mediano").equals(mediaNo) && r.get("status").equals("fail"))
                .forEach(r -> found.add(r.get("message")));
        return found;
    }

    @Test
    public void everyOpenTypeTurnsARowIntoItsPlayersLink() throws Exception {
        main();
        // getShortClassName is relative to the package, so the package prefix is stripped here to
        // match it, with a trailing space for joining.
        String mainPlayer = MainPlayer.class.getName().replace("com.mirevex.app", "") + " ";
        Intent direct = tap("Sports Live");
        assertEquals(mainPlayer + "2 " + BASE + "hls/sports/live.m3u8", player(direct));
        // The direct link carries a Referer header of the base URL and the player's user agent.
        assertEquals("{\"Referer\":\"" + BASE + "\"}", direct.getStringExtra("Headers"));
        assertEquals("MirevexPlayer/10", direct.getStringExtra("UserAgent"));
        assertEquals(mainPlayer + "4 " + BASE + "files/clip.mp4", player(tap("Nature Documentary")));    // movshare
        assertEquals(mainPlayer + "7 " + BASE + "hls/kids/vod.m3u8", player(tap("City Camera (last)")));    // graphm3u8, "last"
        assertEquals(mainPlayer + "9 " + BASE + "hls/news/live.m3u8", player(tap("Weather")));    // pattern, index 1
        assertEquals(mainPlayer + "10 " + BASE + "files/clip.mp4", player(tap("Talk Show")));    // staticpattern
        assertEquals(mainPlayer + "11 " + BASE + "files/film.mp4", player(tap("Late Movie")));    // callback
        assertEquals(mainPlayer + "12 " + BASE + "files/clip.mp4", player(tap("Concert Live")));    // jsonitem
        // the quality choosers (rusya, youtube) and the link chooser of 2 to 10 links (graphm3u8)
        assertNull(tap("Film Classics"));
        assertEquals(mainPlayer + "3 " + BASE + "files/clip.mp4", player(choose(Arrays.asList("720p", "360p", "Live"), "360p")));
        assertNull(tap("Concert Highlights"));
        assertEquals(mainPlayer + "5 " + BASE + "files/film.mp4", player(choose(Arrays.asList("360p", "720p", "audio"), "720p")));
        assertNull(tap("News 24 Studio"));
        assertEquals(mainPlayer + "8 " + BASE + "hls/news/live.m3u8", player(choose(Arrays.asList("Link 1", "Link 2", "Link 3"), "Link 2")));
        // more than 10 links and no index: the Links screen
        assertEquals(Links.class.getName(), tap("City Cameras").getComponent().getClassName());
        // a page without the link: "fail" reported, not-found toast; an open type this version lacks: its toast
        int before = fails("13").size();
        assertNull(tap("Missing Stream"));
        assertEquals(app.getString(R.string.main_link_Notfound), ShadowToast.getTextOfLatestToast());
        waitFor(() -> fails("13").size() > before, 3000);
        assertEquals("pattern", fails("13").get(before));
        assertNull(tap("Flash Channel"));
        assertEquals(app.getString(R.string.main_incompatible_content), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());    // no "Connecting..." left behind
    }

    @Test
    public void linksScreenLaunchesTheChosenLinkWithTheRowsPlayer() throws Exception {
        main();
        Intent intent = tap("City Cameras");
        Links links = Robolectric.buildActivity(Links.class, intent).setup().get();
        ListView list = links.findViewById(R.id.linkList);
        // Twelve links open the Links screen; item 2 is the third link, since positions start at
        // zero.
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("City Cameras", links.getTitle().toString());
        assertEquals("Link 3", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        Intent played = shadowOf(app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName().replace("com.mirevex.app", "") + " 6 " + BASE + "hls/news/vod.m3u8", player(played));
        assertEquals("City Cameras", played.getStringExtra("MediaName"));
        // Up navigation leads back to Main.
        assertEquals(Main.class.getName(), links.getSupportParentActivityIntent().getComponent().getClassName());    // Up
    }

    @Test
    public void graphLinkIndexAndErrorPaths() throws Exception {
        main();
        String news = BASE + "graph/news";    // three links
        // Index "1" gives the second of the three links, since indexes start at zero.
        assertEquals(BASE + "hls/news/live.m3u8", open(news, "graphm3u8", "", "1").getStringExtra("MediaUrl"));
        // Index "3" lies past the last link and "x" is not a number; both give the last link.
        assertEquals(BASE + "hls/news/master.m3u8", open(news, "graphm3u8", "", "3").getStringExtra("MediaUrl"));    // at the end
        assertEquals(BASE + "hls/news/master.m3u8", open(news, "graphm3u8", "", "x").getStringExtra("MediaUrl"));    // not a number
        // a host page that is gone ("error"): the connection error toast and no report
        assertNull(open(BASE + "movshare/?v=gone", "movshare", "", ""));
        assertEquals(app.getString(R.string.main_server_connection_Error), ShadowToast.getTextOfLatestToast());
        // a callback that finds no video answers "notfound", which is no link item: the connection error too
        assertNull(open(BASE + "graph/news", "callback", BASE + "callback", ""));
        assertEquals(app.getString(R.string.main_server_connection_Error), ShadowToast.getTextOfLatestToast());
        // A condition that is never true, used only to give any pending report send 300 ms.
        waitFor(() -> false, 300);
        assertEquals(0, fails("90").size());
        // a report's values reach the server as given, spaces and ampersands included
        ReportSender.sendReport(app, 1, "h", "91", "fail", "no link & no page");
        waitFor(() -> fails("91").size() > 0, 3000);
        assertEquals(Arrays.asList("no link & no page"), fails("91"));
    }

    @Test
    public void parsersAnswerResultErrorOrNotfound() {
        SourceParser parser = new SourceParser();
        String rusya = "<script>var playerConfig = {\"movie\":{\"title\":\"T\"},\"videos\":[{\"name\":\"hd\",\"url\":\"http:\\/\\/h\\/a.mp4\"},{\"name\":\"sd\",\"url\":\"\"}]};</script>";
        // The entry with an empty url is dropped; the result is a JSON array of quality and url
        // pairs, with slashes escaped by the JSON writer.
        assertEquals("[{\"quality\":\"hd\",\"url\":\"http:\\/\\/h\\/a.mp4\"}]", parser.extractRusyaLinks(rusya));
        String youtube = "var ytInitialPlayerResponse = {\"streamingData\":{\"formats\":[{\"signatureCipher\":\"s\",\"qualityLabel\":\"1080p\"},"
                + "{\"url\":\"http://h/b.mp4\",\"qualityLabel\":\"360p\"}],\"adaptiveFormats\":[]}};";
        // A format with only signatureCipher and no url is skipped.
        assertEquals("[{\"quality\":\"360p\",\"url\":\"http:\\/\\/h\\/b.mp4\"}]", parser.extractYoutubeLinks(youtube));
        // The video source's src is taken, not the later file: value.
        assertEquals("http://h/c.mp4", parser.extractMovshareLink("<video><source src=\"http://h/c.mp4\" type=\"video/mp4\"></video> file:\"x\""));
        assertEquals("http://h/d.mp4", parser.extractMovshareLink("jwplayer(\"p\").setup({'file' : 'http://h/d.mp4', width:640});"));
        assertEquals("[\"http:\\/\\/h\\/1.m3u8\",\"https:\\/\\/h\\/2.m3u8?t=5\"]",
                parser.extractGraphLinks("<a href=\"http://h/1.m3u8\">1</a> 'https://h/2.m3u8?t=5' http://h/1.m3u8 http:\\/\\/h\\/3.m3u8"));
        // Both an empty page and the text "error" make every extractor answer "error".
        for (String gone : new String[]{"", "error"}) {
            assertEquals(Arrays.asList("error", "error", "error", "error", "error"), Arrays.asList(parser.extractRusyaLinks(gone),
                    parser.extractYoutubeLinks(gone), parser.extractMovshareLink(gone), parser.extractGraphLinks(gone),
                    parser.extractByPattern(gone, "(a)", "")));
        }
        // A page that has the markers but no usable link makes every extractor answer "notfound".
        String none = "<html><video></video>\"videos\":[] \"formats\":[{\"signatureCipher\":\"s\"}]</html>";
        assertEquals(Arrays.asList("notfound", "notfound", "notfound", "notfound", "notfound"), Arrays.asList(parser.extractRusyaLinks(none),
                parser.extractYoutubeLinks(none), parser.extractMovshareLink(none), parser.extractGraphLinks(none),
                parser.extractByPattern(none, "<track src=\"(.*?)\"", "")));
    }

    @Test
    public void patternIndexRules() {
        SourceParser parser = new SourceParser();
        String page = "<source src=\"a\"><source src=\"b\"><source src=\"c\">";
        List<String> picked = new ArrayList<>();
        for (String index : new String[]{null, "", "last", "1", "2", "3", "-1", "x"}) {
            picked.add(parser.extractByPattern(page, "src=\"(.*?)\"", index));
        }
        // Traced: null and "" give the first match "a", "last" gives "c", "1" and "2" are
        // zero-based and give "b" and "c", while "3" past the end, "-1" and "x" all give "a".
        assertEquals(Arrays.asList("a", "a", "c", "b", "c", "a", "a", "a"), picked);
    }
}
