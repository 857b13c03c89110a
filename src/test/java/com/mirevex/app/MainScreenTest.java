/*
 * Drives Main through Robolectric the way a user reaches it. StandInServer is started before each
 * test, SplashScreen runs with the licence flag and permissions already set, and the Main it asks
 * for is then built under its own controller. Helpers read rows by building each adapter view on
 * demand, tap rows, find the toolbar menu and send key events. They pump the main looper between
 * steps because loading and filtering finish asynchronously. Stored state is checked through the
 * "DB" preferences and a per-server favourites file, both keyed by the md5 of the stored server
 * URL.
 */
package com.mirevex.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevex.app.activity.Main;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.Utils;
import com.mirevex.server.StandInServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main's jobs, reached as the app does: SplashScreen against the stand-in server opens Main. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * Replaced on every openMain call, so after a destroy-and-reopen both controller and main
     * refer to the new instance, and the helpers never touch the old one again.
     */
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, since startMain's SplashScreen run only reaches
        // Main after talking to this server.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs SplashScreen as a user past the licence and permissions would, then opens the Main it starts. */
    private Main startMain() throws Exception {
        // commit() rather than apply() so the flag is written synchronously before SplashScreen is
        // created and reads preferences.
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        // Granted up front so no runtime permission prompt can hold SplashScreen before it starts
        // the next activity.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = null;
        // Polls at most 100 rounds, each with at least 50 ms of sleep, so about five seconds or
        // more, and stops at the first started intent.
        for (int i = 0; i < 100 && next == null; i++) {
            idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // The intent is only checked for its target; Main is then built fresh by openMain instead
        // of from this intent.
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        return openMain();
    }

    private Main openMain() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the list views
        // and menu exist before anything is read.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // A non-empty MediaListEmpty text is taken as the sign that loading has ended; after 100
        // rounds the loop gives up and returns Main anyway.
        for (int i = 0; i < 100 && text(R.id.MediaListEmpty).isEmpty(); i++) idle();
        return main;
    }

    /**
     * The first idle runs queued main-thread work, the sleep lets worker threads post their
     * results, and the second idle runs those posts before a caller reads any view.
     */
    private void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return main.findViewById(id);
    }

    /** The texts of one view id across a list's rows. */
    private List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // The count comes from the adapter, so it reflects the current filtered rows, and each row
        // is built with getView, so rows scrolled off screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The names the media list shows once they pass the check (the adapter filters on a worker thread). */
    private List<String> shownWhen(Predicate<List<String>> check) throws InterruptedException {
        List<String> names = texts(list(R.id.MediaList), R.id.MediaName);
        // Re-reads until the check passes or 100 rounds pass, then returns the last read list
        // whether or not it passed, so the caller's assertion shows the real names.
        for (int i = 0; i < 100 && !check.test(names); i++) {
            idle();
            names = texts(list(R.id.MediaList), R.id.MediaName);
        }
        return names;
    }

    private void expectShown(String... names) throws InterruptedException {
        expectShown(Arrays.asList(names));
    }

    private void expectShown(List<String> expected) throws InterruptedException {
        // For example, expecting ["News 24"] returns as soon as the list equals it; otherwise the
        // final read is compared and the assertion fails with both lists.
        assertEquals(expected, shownWhen(expected::equals));
    }

    /** Names of the stored media rows whose field (B name, C category) passes the check, in list order. */
    private List<String> stored(String field, Predicate<String> check) throws Exception {
        // new JSONArray("") throws, so this needs MediaListData to have been stored by an earlier
        // load.
        JSONArray rows = new JSONArray(prefs().getString("MediaListData", ""));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Names keep stored order, so expectShown calls built from this also require the
            // adapter to keep storage order.
            if (check.test(rows.getJSONObject(i).getString(field))) names.add(rows.getJSONObject(i).getString("B"));
        }
        return names;
    }

    private View row(ListView list, int position) {
        // Passing null as the recycled view gives a fresh row each call; clicks on its children
        // act through whatever listeners getView bound.
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(ListView list, int id, String value) throws InterruptedException {
        // The value must be present in the list; the position found doubles as the row id given to
        // performItemClick.
        int position = texts(list, id).indexOf(value);
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    private Toolbar toolbar(View view) {
        // Depth-first search of the view tree that returns the first Toolbar met, or null when
        // there is none.
        if (view instanceof Toolbar) return (Toolbar) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private Menu menu() throws InterruptedException {
        // Idles first so any menu rebuild Main has posted is applied before the items are looked
        // up.
        idle();
        return toolbar(main.getWindow().getDecorView()).getMenu();
    }

    private void key(int keyCode) throws InterruptedException {
        // Both halves of the key press are sent, then the looper runs so any posted reaction is
        // visible to the next assertion.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("DB", 0);
    }

    private String serverKey() {
        // The favourites file name and preference key are both this hash of the stored server URL.
        return Utils.md5(prefs().getString("MediaServerUrl", ""));
    }

    private File favoritesFile() {
        return new File(app.getFilesDir(), "Favorites/" + serverKey());
    }

    @Test
    public void channelListIsFetchedStoredAndRefreshed() throws Exception {
        startMain();
        List<String> names = texts(list(R.id.MediaList), R.id.MediaName);
        // With no filter applied, every stored row must appear in the list.
        assertEquals(new JSONArray(prefs().getString("MediaListData", "")).length(), names.size());
        assertTrue(names.contains("News 24") && names.contains("Radio One"));
        // The list version from the server is kept in preferences after the first load.
        assertEquals("10", prefs().getString("ListVersion", ""));
        assertEquals(app.getString(R.string.main_guncellemebasarili), ShadowToast.getTextOfLatestToast());
        // "All channels" stays; a category no media is in is left out
        List<String> categories = texts(list(R.id.CategoryList), R.id.CategoryName);
        assertTrue(categories.contains("All channels") && categories.contains("Radio"));
        assertFalse(categories.contains("Empty category"));
        // pull to refresh: the server answers "pass" for the lists it already gave, and the stored ones stay
        ShadowToast.reset();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // Refreshing is set by hand because onRefresh is called directly rather than through a
        // swipe; the loop then waits for Main to clear it.
        swipe.setRefreshing(true);
        main.onRefresh();
        for (int i = 0; i < 100 && swipe.isRefreshing(); i++) idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(names, texts(list(R.id.MediaList), R.id.MediaName));
        // Unlike the first load, which showed the success toast, this refresh shows no toast at
        // all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void storedListsShowOffline() throws Exception {
        startMain();
        List<String> names = texts(list(R.id.MediaList), R.id.MediaName);
        controller.pause().stop().destroy();
        // With the activity destroyed and no active network, the reopened Main can only fill its
        // list from stored data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openMain();
        assertEquals(names, texts(list(R.id.MediaList), R.id.MediaName));
    }

    @Test
    public void searchByNameInBoxAndActionBar() throws Exception {
        startMain();
        ((EditText) main.findViewById(R.id.SearchBox)).setText("news");
        // The expectation is worked out from the stored rows, so the match is a lower-cased
        // substring test rather than a fixed list.
        expectShown(stored("B", name -> name.toLowerCase().contains("news")));
        MenuItem search = menu().findItem(R.id.action_Search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("RADIO", false);
        assertEquals("RADIO", text(R.id.SearchBox));
        expectShown(stored("B", name -> name.toLowerCase().contains("radio")));
    }

    @Test
    public void categoryListTogglesAndFilters() throws Exception {
        startMain();
        int all = texts(list(R.id.MediaList), R.id.MediaName).size();
        ListView categories = list(R.id.CategoryList);
        // The category menu item toggles the list; the first click makes it visible.
        shadowOf(main).clickMenuItem(R.id.action_category);
        assertEquals(View.VISIBLE, categories.getVisibility());
        tap(categories, R.id.CategoryName, "Radio");
        // Picking a category also hides the list again.
        assertEquals(View.INVISIBLE, categories.getVisibility());
        expectShown(stored("C", "6"::equals));
        shadowOf(main).clickMenuItem(R.id.action_category);
        // Tapped through its CategoryNo text "0", which brings back every row.
        tap(categories, R.id.CategoryNo, "0");
        assertEquals(all, shownWhen(n -> n.size() == all).size());
        shadowOf(main).clickMenuItem(R.id.action_category);
        // Two clicks open and then close the list, which ends hidden.
        shadowOf(main).clickMenuItem(R.id.action_category);
        assertEquals(View.INVISIBLE, categories.getVisibility());
    }

    @Test
    public void favouritesByLongPressAndStarAreKeptPerServer() throws Exception {
        startMain();
        ListView media = list(R.id.MediaList);
        int radio = texts(media, R.id.MediaName).indexOf("Radio One");
        // The long-press listener is called directly; its dialog's first entry is the
        // add-to-favourites label.
        media.getOnItemLongClickListener().onItemLongClick(media, row(media, radio), radio, radio);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.main_favorite_Add), dialog.getListView().getAdapter().getItem(0).toString());
        // Picks that first entry, adding Radio One; the star on Sports Live then adds the second
        // favourite.
        dialog.getListView().performItemClick(null, 0, 0);
        row(media, texts(media, R.id.MediaName).indexOf("Sports Live")).findViewById(R.id.MediaFavorite).performClick();
        // File and preferences hold the same JSON array of the two rows' media numbers.
        assertEquals("[\"16\",\"2\"]", FileUtils.readFile(favoritesFile().getPath()).trim());
        assertEquals("[\"16\",\"2\"]", prefs().getString(serverKey(), ""));
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        expectShown("Sports Live", "Radio One");
        // the next start reads them back from the file
        controller.pause().stop().destroy();
        openMain();
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        expectShown("Sports Live", "Radio One");
    }

    @Test
    public void favouritesFileFallsBackToPreferencesAndCorruptFileIsDropped() throws Exception {
        startMain();
        controller.pause();
        favoritesFile().delete();
        // With the file gone, resume must rebuild favourites from this preference value and write
        // it back to the file.
        prefs().edit().putString(serverKey(), "[\"3\"]").commit();
        controller.resume();
        assertEquals("[\"3\"]", FileUtils.readFile(favoritesFile().getPath()).trim());
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        expectShown("Film Classics");
        controller.pause();
        // Truncated JSON: on resume Main deletes the file, finishes, and starts SplashScreen
        // again.
        FileUtils.writeFile(favoritesFile().getPath(), "[\"3\",");
        controller.resume();
        assertTrue(!favoritesFile().exists() && main.isFinishing());
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterRules() throws Exception {
        startMain();
        EditText searchBox = main.findViewById(R.id.SearchBox);
        ListView categories = list(R.id.CategoryList);
        // a deletion searches the whole list again, not the rows the longer text left
        searchBox.setText("new");
        expectShown(stored("B", name -> name.toLowerCase().contains("new")));
        // Removes the third character, turning "new" into "ne"; Radio One matches "ne" but not
        // "new", so it can only appear if the full list is searched again.
        searchBox.getText().delete(2, 3);
        expectShown(stored("B", name -> name.toLowerCase().contains("ne")));
        assertTrue(stored("B", name -> name.toLowerCase().contains("ne")).contains("Radio One"));
        // picking a category clears the search; typing from the start leaves the category
        shadowOf(main).clickMenuItem(R.id.action_category);
        tap(categories, R.id.CategoryName, "Sports");
        // Picking Sports empties the search box, and the list shows the rows stored with category
        // "2".
        assertEquals("", searchBox.getText().toString());
        expectShown(stored("C", "2"::equals));
        // The expected rows come from every stored row, not only category "2", so typing searches
        // the whole list.
        searchBox.setText("replay");
        expectShown(stored("B", name -> name.toLowerCase().contains("replay")));
        // a star taken off in the favourites view drops the row at once; category "0" leaves favourites
        ListView media = list(R.id.MediaList);
        // Starring Sports Replay makes it the only favourite, since each test starts with fresh
        // app data.
        row(media, texts(media, R.id.MediaName).indexOf("Sports Replay")).findViewById(R.id.MediaFavorite).performClick();
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        expectShown("Sports Replay");
        // In the favourites view Sports Replay is row 0; removing its star empties the list
        // without leaving the view.
        row(media, 0).findViewById(R.id.MediaFavorite).performClick();
        expectShown();
        shadowOf(main).clickMenuItem(R.id.action_category);
        tap(categories, R.id.CategoryNo, "0");
        // Category "0" also restores the app name as the title and brings back the full list of
        // more than 20 rows.
        assertEquals(app.getString(R.string.app_name), main.getTitle().toString());
        assertTrue(shownWhen(n -> n.size() > 20).size() > 20);
    }

    @Test
    public void backgroundBarFollowsPlayerAndStopsIt() throws Exception {
        startMain();
        View bar = main.findViewById(R.id.BackgroundControllerRelativeLayout);
        // The bar stays hidden until a background player is running.
        assertEquals(View.GONE, bar.getVisibility());
        tap(list(R.id.MediaList), R.id.MediaName, "Radio One");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), started.getComponent().getClassName());
        shadowOf(app).getNextStoppedService();   // Main stops any earlier background playback first
        // Built from the intent Main sent, with start id 1, so the service can report itself to
        // Main.
        ServiceController<BackgroundPlayer> player = Robolectric.buildService(BackgroundPlayer.class, started).create().startCommand(0, 1);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Radio One", ((TextView) bar.findViewById(R.id.MediaName)).getText().toString());
        // Destroying the service hides the bar; a second start with start id 2 must show it again.
        player.destroy();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        player = Robolectric.buildService(BackgroundPlayer.class, started).create().startCommand(0, 2);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's play button hides the bar at once and stops BackgroundPlayer.
        bar.findViewById(R.id.playButton).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        player.destroy();
    }

    @Test
    public void consentBannerInterstitialAndProMenu() throws Exception {
        startMain();
        // The consent dialog is open on Main's first start.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        consent.findViewById(R.id.details).performClick();
        ListView providers = consent.findViewById(R.id.adProviders);
        assertEquals(View.VISIBLE, ((View) providers.getParent()).getVisibility());
        tap(providers, R.id.AdProviderName, "Ad Network 2");
        // Tapping a provider opens its privacy page as a started activity.
        assertEquals("http://localhost:8089/privacy/2", shadowOf(app).getNextStartedActivity().getDataString());
        consent.findViewById(R.id.back).performClick();
        consent.findViewById(R.id.accept).performClick();
        idle();
        // Accepting stores PERSONALIZED in the ConsentInformation preferences, after which the
        // banner loads.
        assertEquals("PERSONALIZED", app.getSharedPreferences("ConsentInformation", 0).getString("ConsentStatus", ""));
        ViewGroup banner = main.findViewById(R.id.adMobView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertTrue(menu().findItem(R.id.action_market) != null);
        // AdsCount 3: the interstitial shows (and the count starts again) on the 3rd resume and every 3rd after
        List<Integer> counters = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            controller.pause().resume();
            idle();
            // The private counter is read by reflection after each pause-resume cycle; the values
            // fall by one per cycle and wrap from 0 back to 2.
            counters.add((Integer) ReflectionHelpers.getField(main, "interstitialCounter"));
        }
        assertEquals(Arrays.asList(0, 2, 1, 0, 2), counters);
        // with ads removed the pro menu shows
        controller.pause().stop().destroy();
        // Written before reopening so the new Main builds its menu without the market item.
        prefs().edit().putBoolean("isRemoveAds", true).commit();
        openMain();
        assertTrue(menu().findItem(R.id.action_market) == null && menu().findItem(R.id.action_favorites) != null);
    }

    @Test
    public void backUndoesOneLayerThenExitsOnSecondPress() throws Exception {
        startMain();
        EditText searchBox = main.findViewById(R.id.SearchBox);
        int all = texts(list(R.id.MediaList), R.id.MediaName).size();
        shadowOf(main).clickMenuItem(R.id.action_category);
        searchBox.setText("news");
        // The first back only hides the category list and leaves the search text; the next back
        // clears the search.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.INVISIBLE, list(R.id.CategoryList).getVisibility());
        assertEquals("news", searchBox.getText().toString());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("", searchBox.getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        expectShown();
        // Back from the favourites view returns to the full list.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(all, shownWhen(n -> n.size() == all).size());
        key(KeyEvent.KEYCODE_BACK);
        // The first back with nothing left to undo only shows the exit toast.
        assertEquals(app.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moves the looper clock past the window opened by that press, so the next back starts a
        // new window instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(main.isFinishing());
        // A second press inside the new window finishes Main.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageKeysMoveByAScreenOfRows() throws Exception {
        startMain();
        ListView media = list(R.id.MediaList);
        // Each page key moves the first visible position by one row less than a screenful; with 10
        // visible rows, two pages down give 18 and one page up gives 9.
        int rows = media.getChildCount();
        key(KeyEvent.KEYCODE_PAGE_DOWN);
        key(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(2 * (rows - 1), media.getFirstVisiblePosition());
        key(KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(rows - 1, media.getFirstVisiblePosition());
    }
}
