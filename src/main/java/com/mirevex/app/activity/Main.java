/*
 * Runs the app's main screen: it shows a media list and a category list, lets the user filter,
 * search and favorite items, opens a tapped item, and handles ads. Lists are kept as JSON strings
 * in shared preferences, and loadLists parses them into the same list objects the two adapters
 * were built on. Those strings are refreshed by updateData on a worker thread, which posts back to
 * the UI thread before loadLists runs. Filtering state lives in favoritesFilterActive,
 * categoryFilterActive, selectedCategoryNo and the search box text, and every favorite change
 * re-applies them in that order of priority. Favorites are a JSON array of media numbers, written
 * both to a file and to preferences under the MD5 of mediaServerUrl, and reloaded on each
 * onResume. When either ad type is enabled, initConsent asks for consent status before loadAds
 * builds the banner and interstitial, and the interstitial is then offered every adsCount resumes.
 */
package com.mirevex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.e;
import com.mirevex.app.R;
import com.mirevex.app.adapter.Category;
import com.mirevex.app.adapter.CategoryAdapter;
import com.mirevex.app.adapter.MediaAdapter;
import com.mirevex.app.adapter.MediaItem;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.Helper;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.LinkOpener;
import com.mirevex.app.util.SleepModeDialog;
import com.mirevex.app.util.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.playertype.PopupPlayer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Main extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Set true in onCreate and false in onDestroy; the consent retry checks it so that no new
     * request starts after the activity is gone.
     */
    private boolean isActive = false;
    /**
     * True when the remove-ads preference is set or when neither ad type is enabled. For example,
     * with isRemoveAds false and only banner ads on, it is false and the free menu is inflated.
     */
    private boolean isPro = false;

    private EditText searchBox;
    private ListView mediaList, categoryList;
    private TextView emptyView;
    private MenuItem searchMenuItem;
    private CategoryAdapter categoryAdapter;
    private MediaAdapter mediaAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ConsentInformation consentInformation;
    /**
     * interstitialAdsEnabled starts as the stored preference, but once loadAds runs, the
     * interstitial listener sets it true or false, so onResume reads it as the current ready
     * state.
     */
    private boolean bannerAdsEnabled = false, interstitialAdsEnabled = false;
    private String bannerAdUnitId, interstitialAdUnitId;
    /**
     * adsCount is the number of resumes between interstitial attempts; interstitialCounter counts
     * down toward the next one and is reset to adsCount after each attempt.
     */
    private int adsCount, interstitialCounter;
    private e bannerAdView;
    private InterstitialAd interstitialAd;
    private RelativeLayout adContainer;

    /**
     * Category number of the last category tap; "0" is the entry that shows every item and never
     * activates the category filter.
     */
    private String selectedCategoryNo = "0";
    private boolean categoryFilterActive = false;
    private boolean favoritesFilterActive = false;

    /**
     * Cleared for 3000 ms after a tap shuts the popup player down, so taps in that window open
     * nothing.
     */
    private boolean playbackEnabled = true;

    private LinkOpener mediaOpener;

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Unix time in seconds. updateData rewrites it on its worker thread, and the UI thread later
     * stores that same value as LastUpdate.
     */
    private long currentTime;
    /**
     * Raw JSON text of the favorites array, read from the file or from preferences in onResume and
     * parsed there into favorites.
     */
    private String favoritesJson;

    /**
     * deviceNo, deviceHash and mediaServerUrl come from preferences; the first two are sent with
     * each update request, and the MD5 of the URL names the favorites file and preference key.
     */
    private long deviceNo;
    private String deviceHash, mediaServerUrl;
    /**
     * JSON array text for categories and media; defaults of "[]" let loadLists parse empty lists
     * when nothing has been cached.
     */
    private String categoryListData, mediaListData;
    /**
     * Media numbers as strings. The same list is handed to the adapter through setFavorites after
     * every change.
     */
    private List<String> favorites;
    /**
     * categories and mediaItems are the exact list objects given to the adapters, so loadLists
     * clears and refills them instead of assigning new lists.
     */
    private List<Category> categories;
    private List<MediaItem> mediaItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fabric
        Fabric.with(this, new Crashlytics());

        // Must be set before initConsent below, because its failure retry only re-runs while
        // isActive is true.
        isActive = true;
        mediaOpener = new LinkOpener();
        favorites = new ArrayList<>();
        categories = new ArrayList<>();
        mediaItems = new ArrayList<>();

        // Preferences
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        // One editor is kept for the whole activity; most writes use apply, which stores in the
        // background.
        preferencesEditor = preferences.edit();

        // Layout
        setContentView(R.layout.activity_main);

        // Fullscreen
        Utils.setFullscreen(true, getWindow());

        // ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.MIN_PRIORITY).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(52428800).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // The configuration just built limits the image disk cache to 52428800 bytes (50 × 1024 ×
        // 1024), names cached files by MD5 and handles the newest requests first (LIFO).
        ImageLoader.getInstance().init(config);

        // Veri
        categoryListData = preferences.getString("CategoryListData", "[]");
        // Cached lists from the last successful update; the lists show these until a refresh
        // replaces them.
        mediaListData = preferences.getString("MediaListData", "[]");
        currentTime = System.currentTimeMillis() / 1000;
        deviceNo = preferences.getLong("DeviceNo", 0);
        deviceHash = preferences.getString("DeviceHash", "");
        mediaServerUrl = preferences.getString("MediaServerUrl", "");

        // AdMob
        adsCount = preferences.getInt("AdsCount", 0);
        // The first countdown is one shorter than adsCount. With adsCount 3 it starts at 2, so
        // onResume decrements it to 1 and then 0, and the third resume is the first to try the
        // interstitial.
        interstitialCounter = ((adsCount > 0) ? (adsCount - 1) : 0);
        // Stored ad unit IDs override the ones in resources; the enable flags default to false, so
        // ads stay off unless preferences turn them on.
        bannerAdUnitId = preferences.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        bannerAdsEnabled = preferences.getBoolean("AdMobBannerAds", false);
        interstitialAdUnitId = preferences.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = preferences.getBoolean("AdMobInterstitialAds", false);
        // Consent is requested only when some ad type is on; without it loadAds never runs and no
        // ad objects exist.
        if(bannerAdsEnabled || interstitialAdsEnabled) initConsent();

        // Pro Sürüm
        isPro = !(!preferences.getBoolean("isRemoveAds", false) && (bannerAdsEnabled || interstitialAdsEnabled));

        searchBox = (EditText) findViewById(R.id.SearchBox);
        // Adapters are created over the empty lists and filled later by loadLists.
        categoryAdapter = new CategoryAdapter(this, categories);
        mediaAdapter = new MediaAdapter(this, mediaItems);

        // Kategori listesi
        categoryList = (ListView) findViewById(R.id.CategoryList);
        categoryList.setAdapter(categoryAdapter);

        // Medya listesi
        emptyView = (TextView) findViewById(R.id.MediaListEmpty);
        mediaList = (ListView) findViewById(R.id.MediaList);
        mediaList.setAdapter(mediaAdapter);
        // The empty view shows while the adapter has no rows, such as before loading or when a
        // filter matches nothing.
        mediaList.setEmptyView(emptyView);
        // Keeps scroll data for onKeyDown: slot 0 the scroll state, 1 the first visible position,
        // 2 the visible row count, 3 the total row count.
        mediaList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int state)
            {
                listScrollState[0] = state;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                listScrollState[1] = firstVisibleItem;
                listScrollState[2] = visibleItemCount;
                listScrollState[3] = totalItemCount;
            }
        });

        // Arama
        searchBox.addTextChangedListener(new TextWatcher()
        {
            // A deletion (count < before) or a change that starts at position 0 clears the
            // favorites and category filters and resets the adapter, so the search runs over the
            // whole list; otherwise the search filter runs without a reset first.
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Title goes back to the app name because typing a search ends any favorites view.
                setTitle(getString(R.string.app_name));
                if(count < before || start == 0)
                {
                    favoritesFilterActive = false;
                    categoryFilterActive = false;
                    mediaAdapter.resetFilter();
                }
                mediaAdapter.getSearchFilter().filter(s.toString());
                // Scrolls to the top so the first match is visible.
                mediaList.setSelection(0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable s)
            {
            }
        });

        // Kategori seçimi
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The category number comes from a hidden TextView in the tapped row, not from the
            // position, so it stays right under any ordering of the category list.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Setting empty text triggers the TextWatcher with start 0, which already resets
                // filters; the lines below repeat the reset so the state is clear even when the
                // box was already empty.
                if(!searchBox.getText().toString().equals(""))
                {
                    searchBox.setText("");
                }

                favoritesFilterActive = false;
                categoryFilterActive = false;

                mediaAdapter.resetFilter();

                String categoryNo = ((TextView) view.findViewById(R.id.CategoryNo)).getText().toString();
                // Any category other than "0" activates the category filter; "0" shows all items
                // through an empty search.
                if(!categoryNo.equals("0"))
                {
                    categoryFilterActive = true;
                    selectedCategoryNo = categoryNo;
                    mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
                }
                else
                {
                    mediaAdapter.getSearchFilter().filter("");
                }

                mediaList.setSelection(0);
                // Switches back from the category list to the media list.
                showMediaList();
            }
        });

        // Uzun basma → Favori ekle / çıkar
        mediaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            // Long press offers a one-item dialog whose label shows whether the item will be added
            // to or removed from favorites.
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Final so the dialog's click listener can read it after this method has returned.
                final String mediaNo = ((TextView) view.findViewById(R.id.MediaNo)).getText().toString();
                String mediaName = ((TextView) view.findViewById(R.id.MediaName)).getText().toString();

                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                builder.setTitle(mediaName);
                builder.setItems(new CharSequence[]{(favorites.contains(mediaNo)) ? getString(R.string.main_favorite_Remove) : getString(R.string.main_favorite_Add)}, new DialogInterface.OnClickListener()
                {
                    // The dialog has a single item, so this runs only for that choice and checks
                    // membership again when it is clicked.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(!favorites.contains(mediaNo))
                        {
                            favorites.add(mediaNo);
                            Toast.makeText(Main.this, getString(R.string.main_favorite_Added), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Removes each entry equal to mediaNo from favorites.
                            for(int i = 0; i < favorites.size(); i++)
                            {
                                if(mediaNo.equals(favorites.get(i)))
                                {
                                    favorites.remove(i);
                                }
                            }

                            Toast.makeText(Main.this, getString(R.string.main_favorite_Removed), Toast.LENGTH_LONG).show();
                        }

                        // The adapter gets the updated list before the filter is applied again
                        // below.
                        mediaAdapter.setFavorites(favorites);

                        JSONArray favoritesJson = new JSONArray(favorites);
                        // getStorageDir and getSubdirectory return "error" when no folder is
                        // available; then only the preference copy is written.
                        String rootFolder = FileUtils.getStorageDir(Main.this);
                        if(!rootFolder.equals("error"))
                        {
                            String favoritesFolder = FileUtils.getSubdirectory(rootFolder, "Favorites");
                            if(!favoritesFolder.equals("error"))
                            {
                                // The file is named by the MD5 of the server URL, so each server
                                // keeps its own favorites.
                                FileUtils.writeFile(favoritesFolder + "/" + Utils.md5(mediaServerUrl), favoritesJson.toString());
                            }
                        }

                        // The preference copy is the fallback onResume uses when the file can't be
                        // read.
                        preferencesEditor.putString(Utils.md5(mediaServerUrl), favoritesJson.toString());
                        preferencesEditor.apply();

                        // After the reset, the current view is rebuilt with the same priority used
                        // elsewhere: favorites first, then a real category, then the search text,
                        // then the full list.
                        mediaAdapter.resetFilter();

                        if(favoritesFilterActive)
                        {
                            // The favorites filter is always run with "1" in this code.
                            mediaAdapter.getFavoritesFilter().filter("1");
                        }
                        else if(categoryFilterActive && (!selectedCategoryNo.equals("0")))
                        {
                            mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
                        }
                        else if(!searchBox.getText().toString().equals(""))
                        {
                            mediaAdapter.getSearchFilter().filter(searchBox.getText().toString());
                        }
                        else
                        {
                            mediaAdapter.getSearchFilter().filter("");
                        }
                    }
                });
                builder.create().show();

                return true;
            }
        });

        // Medya açma
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Tapping a row opens it, unless the popup player is running.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // While the popup player runs, a tap only stops it. For the next 3000 ms
                // playbackEnabled is false, so further taps open nothing while it shuts
                // down.
                if(Utils.isServiceRunning(Main.this, PopupPlayer.class))
                {
                    playbackEnabled = false;
                    stopService(new Intent(Main.this, PopupPlayer.class));
                    Toast.makeText(Main.this, getString(R.string.standoutplayer_Shutdown), Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            playbackEnabled = true;
                        }
                    }, 3000);
                }
                else
                {
                    if(playbackEnabled)
                    {
                        // Stops the background player before a new item opens.
                        stopService(new Intent(Main.this, BackgroundPlayer.class));

                        // Every value needed to open the item is read from hidden TextViews in the
                        // row view the adapter built.
                        String mediaNo = ((TextView) view.findViewById(R.id.MediaNo)).getText().toString();
                        String mediaName = ((TextView) view.findViewById(R.id.MediaName)).getText().toString();
                        String mediaUrl = ((TextView) view.findViewById(R.id.MediaUrl)).getText().toString();
                        String playerType = ((TextView) view.findViewById(R.id.PlayerType)).getText().toString();
                        String playerControl = ((TextView) view.findViewById(R.id.PlayerControl)).getText().toString();
                        String openType = ((TextView) view.findViewById(R.id.OpenType)).getText().toString();
                        String patternText = ((TextView) view.findViewById(R.id.PatternText)).getText().toString();
                        String staticText = ((TextView) view.findViewById(R.id.StaticText)).getText().toString();
                        String linkIndex = ((TextView) view.findViewById(R.id.LinkIndex)).getText().toString();
                        String headers = ((TextView) view.findViewById(R.id.Headers)).getText().toString();
                        String userAgent = ((TextView) view.findViewById(R.id.UserAgent)).getText().toString();

                        Toast.makeText(Main.this, mediaName + " " + getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
                        Toast.makeText(Main.this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();

                        // Without a network connection only an error toast is shown and nothing is
                        // opened.
                        if(!Utils.isNetworkConnected(Main.this))
                        {
                            Toast.makeText(Main.this, getString(R.string.main_internet_connection_Error), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The list view is passed in, and the two null arguments are left
                            // empty for this caller.
                            mediaOpener.openLink(Main.this, mediaList, null, null, mediaNo, mediaName, mediaUrl, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent);
                        }
                    }
                }
            }
        });

        // Yenileme
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Pull-to-refresh calls onRefresh on this activity.
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so it runs after layout. When the MediaServerUrl_isReady flag is set, it is
        // cleared with a synchronous commit and the cached lists load without a network request;
        // otherwise updateData fetches new lists.
        swipeRefreshLayout.post(new Runnable()
        {
            public void run()
            {
                if(preferences.getBoolean("MediaServerUrl_isReady", false))
                {
                    preferencesEditor.putBoolean("MediaServerUrl_isReady", false);
                    preferencesEditor.commit();

                    loadLists();
                }
                else
                {
                    updateData();
                }
            }
        });
    }

    /**
     * The pro or free menu resource is chosen by isPro; both must contain action_Search, whose
     * action view is cast to SearchView.
     */
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        if(isPro)
        {
            getMenuInflater().inflate(R.menu.main_pro, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.main_free, menu);
        }

        // Arama
        searchMenuItem = menu.findItem(R.id.action_Search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // While the search field has focus, every menu item is hidden; when focus leaves, the
        // items are shown again and the search view collapses.
        searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                int count;
                if(!hasFocus)
                {
                    for(count = 0; count < menu.size(); count++)
                    {
                        menu.getItem(count).setVisible(true);
                    }
                    searchMenuItem.collapseActionView();
                }
                else
                {
                    for(count = 0; count < menu.size(); count++)
                    {
                        menu.getItem(count).setVisible(false);
                    }
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            // Each query change is copied into searchBox, so its TextWatcher does the filtering
            // and the toolbar search and the box stay the same.
            public boolean onQueryTextChange(String newText)
            {
                searchBox.setText(newText);
                // Returning false leaves any default query handling in place.
                return false;
            }

            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }
        });

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Kategoriler
            case R.id.action_category:
                // The category button toggles between the two lists based on which one is visible.
                if(categoryList.getVisibility() == View.VISIBLE)
                {
                    showMediaList();
                }
                else
                {
                    showCategories();
                }
                break;

            // Market
            case R.id.action_market:
                startActivity(new Intent(this, Market.class));
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                break;

            // Favoriler
            case R.id.action_favorites:
                // The media list is shown first so showMediaList's title is then replaced below by
                // the one for the new mode.
                showMediaList();

                if(!searchBox.getText().toString().equals(""))
                {
                    searchBox.setText("");
                }

                // A second tap on favorites goes back to the full list; the first shows only
                // favorites.
                if(favoritesFilterActive)
                {
                    setTitle(getString(R.string.app_name));
                    favoritesFilterActive = false;
                    categoryFilterActive = false;
                    mediaAdapter.resetFilter();
                    mediaAdapter.getSearchFilter().filter("");
                }
                else
                {
                    setTitle(getString(R.string.action_Favorites));
                    favoritesFilterActive = true;
                    categoryFilterActive = false;
                    mediaAdapter.resetFilter();
                    mediaAdapter.getFavoritesFilter().filter("1");
                }

                // Scrolls to the first row after any header.
                mediaList.setSelectionAfterHeaderView();
                break;

            // Kayıtlar
            case R.id.action_records:
                startActivity(new Intent(this, Downloads.class));
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                break;

            // Uyku modu
            case R.id.action_sleepmode:
                SleepModeDialog.show(this);
                break;

            // Ayarlar
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                break;

            // İletişim
            case R.id.action_contact:
                startActivity(new Intent(this, Contact.class));
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                break;
        }

        // Reached for every item, handled or not, after the switch.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Favorites are reloaded on each resume because another screen may have changed the stored
     * copy.
     */
    public void onResume()
    {
        super.onResume();

        String rootFolder = FileUtils.getStorageDir(this);
        if(!rootFolder.equals("error"))
        {
            String favoritesFolder = FileUtils.getSubdirectory(rootFolder, "Favorites");
            if(!favoritesFolder.equals("error"))
            {
                // readFile returns "error" when the file can't be read; favoritesJson stays null
                // on the first resume if no folder path could be built.
                favoritesJson = FileUtils.readFile(favoritesFolder + "/" + Utils.md5(mediaServerUrl));
            }
        }

        // The fallback takes the preference copy, which defaults to "[]", and writes it back to
        // the file so the next read finds it.
        if((favoritesJson == null) || favoritesJson.equals("error"))
        {
            favoritesJson = preferences.getString(Utils.md5(mediaServerUrl), "[]");

            if(!rootFolder.equals("error"))
            {
                String favoritesFolder = FileUtils.getSubdirectory(rootFolder, "Favorites");
                if(!favoritesFolder.equals("error"))
                {
                    FileUtils.writeFile(favoritesFolder + "/" + Utils.md5(mediaServerUrl), favoritesJson);
                }
            }
        }

        try
        {
            // Cleared first so repeated resumes don't append the same numbers twice.
            favorites.clear();

            JSONArray favoritesArray = new JSONArray(favoritesJson);
            for(int count = 0; count < favoritesArray.length(); count++)
            {
                // Each element is stored as a string, so numeric entries become the same text that
                // the hidden MediaNo views hold.
                favorites.add(favoritesArray.get(count).toString());
            }
        }
        catch(JSONException error)
        {
            // Bozuk favori dosyası silinir ve uygulama yeniden başlatılır
            File favoriteFile = new File(rootFolder + "/Favorites/" + Utils.md5(mediaServerUrl));
            // Broken JSON deletes the favorites file and restarts at SplashScreen; if the file
            // doesn't exist or can't be deleted, the screen continues with whatever was parsed
            // before the error.
            if(favoriteFile.exists())
            {
                if(favoriteFile.delete())
                {
                    startActivity(new Intent(this, SplashScreen.class));
                    finish();
                }
            }
        }

        mediaAdapter.setFavorites(favorites);

        // Re-applies the favorites view so added or removed items appear at once.
        if(favoritesFilterActive)
        {
            mediaAdapter.resetFilter();
            mediaAdapter.getFavoritesFilter().filter("1");
        }

        // Ad
        if(adsCount > 0)
        {
            // An attempt is made once the countdown reaches 0 or below, ads are enabled and
            // interstitialAd's a() check passes; then b() is called and the counter resets to
            // adsCount. If the check fails, the counter keeps falling and every later resume tries
            // again.
            if(interstitialCounter <= 0 && interstitialAdsEnabled)
            {
                if(interstitialAd != null && interstitialAd.a())
                {
                    interstitialAd.b();
                    interstitialCounter = adsCount;
                }
            }

            // Runs after a reset too, so with adsCount 3 the counter becomes 2 and the next
            // attempt comes on the third resume.
            interstitialCounter--;
        }
    }

    /**
     * Clearing the ad references makes the delayed reload runnables below find null and skip their
     * requests.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        isActive = false;

        // With interstitialAd and bannerAdView null, the delayed reload runnables skip their
        // work. The false isActive likewise stops the consent retry loop.
        if(interstitialAd != null)
        {
            interstitialAd = null;
        }
        bannerAdView = null;
    }

    /**
     * Filled by the media list's scroll listener and read by the page keys.
     */
    private int[] listScrollState = new int[4];
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        int selection;

        // Page up goes back by one screen less one row. For example, with the first visible row 20
        // and 8 visible rows, the selection becomes 13; with the first row 5, it becomes 0.
        if(keyCode == KeyEvent.KEYCODE_PAGE_UP)
        {
            // Sayfa yukarı
            selection = (listScrollState[1] >= listScrollState[2]) ? listScrollState[1] - listScrollState[2] + 1 : 0;
            if(selection >= 0 && selection <= listScrollState[3])
            {
                mediaList.setSelection(selection);
                return true;
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_PAGE_DOWN)
        {
            // Sayfa aşağı
            selection = (listScrollState[1] > (listScrollState[3] - listScrollState[2])) ? listScrollState[2] : listScrollState[1] + listScrollState[2] - 1;
            // Page down normally moves to first + visible − 1. For example, first 10 with 8
            // visible gives 17; when first is past total − visible, the visible count itself is
            // used. Selections outside 0..total fall through to the default key handling.
            if(selection >= 0 && selection <= listScrollState[3])
            {
                mediaList.setSelection(selection);
                return true;
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back undoes the innermost state first: the category list, then the search text, then
            // any filter, then asks for a second press.
            if(categoryList.getVisibility() == View.VISIBLE)
            {
                // Kategori listesini kapat
                showMediaList();
                return true;
            }
            else if(!searchBox.getText().toString().equals(""))
            {
                // Aramayı temizle
                searchBox.setText("");
                return true;
            }
            else if(favoritesFilterActive || categoryFilterActive)
            {
                // Filtreleri kaldır
                setTitle(getString(R.string.app_name));
                favoritesFilterActive = false;
                categoryFilterActive = false;
                mediaAdapter.resetFilter();
                mediaAdapter.getSearchFilter().filter("");
                mediaList.setSelection(0);
                return true;
            }
            else if(!backPressedOnce)
            {
                // Geri Basıldı Bir Kez
                backPressedOnce = true;
                // The first press outside any state only shows a toast; a second press within 2000
                // ms reaches finish below.
                Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        backPressedOnce = false;
                    }
                }, 2000);
                return true;
            }

            // Ends the activity on a second back press inside the window, and the event still goes
            // on to the default handling.
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True for 2000 ms after the first back press.
     */
    boolean backPressedOnce = false;
    /**
     * Builds both lists from the cached JSON. Media items are parsed first and the category
     * numbers they use are collected, so categories with no items can be left out.
     */
    private void loadLists()
    {
        // Raw list of the category numbers from key "C"; contains keeps each number only once.
        List categoryRealList = new ArrayList<>();

        try
        {
            // MedyaList
            JSONArray mediaListArray = new JSONArray(mediaListData);
            mediaItems.clear();
            for(int count = 0; count < mediaListArray.length(); count++)
            {
                JSONObject mediaItem = mediaListArray.getJSONObject(count);
                if(!categoryRealList.contains(mediaItem.getString("C")))
                {
                    categoryRealList.add(mediaItem.getString("C"));
                }
                // Each key is read with getString, so a missing key throws JSONException and the
                // catch below ends the activity.
                mediaItems.add(new MediaItem(mediaItem.getString("A"), mediaItem.getString("B"), mediaItem.getString("C"), mediaItem.getString("D"), mediaItem.getString("E"), mediaItem.getString("F"), mediaItem.getString("G"), mediaItem.getString("H"), mediaItem.getString("I"), mediaItem.getString("J"), mediaItem.getString("K"), mediaItem.getString("L"), mediaItem.getString("M"), mediaItem.getString("R"), mediaItem.getString("N"), mediaItem.getString("O")));
            }
            mediaAdapter.notifyDataSetChanged();

            // Kategori Listesi
            JSONArray categoryListArray = new JSONArray(categoryListData);
            categories.clear();
            for(int count = 0; count < categoryListArray.length(); count++)
            {
                JSONObject categoryItem = categoryListArray.getJSONObject(count);
                // A category is kept if some media item uses its number or if its number is "0",
                // the all-items entry.
                if(categoryRealList.contains(categoryItem.getString("A")) || categoryItem.getString("A").equals("0"))
                {
                    categories.add(new Category(categoryItem.getString("A"), categoryItem.getString("B"), categoryItem.getString("C"), categoryItem.getString("D")));
                }
            }
            categoryAdapter.notifyDataSetChanged();
        }
        catch(JSONException error)
        {
            // Malformed data shows an error and closes the screen; the lists may then be only
            // partly filled.
            Toast.makeText(Main.this, getString(R.string.main_ErrorOccurred), Toast.LENGTH_LONG).show();
            finish();
        }
        finally
        {
            // Runs on success and failure alike, so the refresh spinner always stops and the empty
            // text changes from its loading state.
            swipeRefreshLayout.setRefreshing(false);
            emptyView.setText(getString(R.string.main_ListEmpty));
        }
    }

    /**
     * Offline, the cached lists load at once; online, the request runs on a new thread so the UI
     * thread doesn't block.
     */
    private void updateData()
    {
        if(!Utils.isNetworkConnected(this))
        {
            loadLists();
        }
        else
        {
            // Yenile
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    // UnixTime Ayarla
                    currentTime = System.currentTimeMillis() / 1000;

                    // Gönderilecek veriler
                    HashMap<String, String> postData = new HashMap<>();
                    // Sent as form data: device identity, the personalize setting, the current
                    // time, the last update time (0 if none yet) and the stored list version.
                    postData.put("DeviceNo", String.valueOf(deviceNo));
                    postData.put("DeviceHash", deviceHash);
                    postData.put("Personalize", String.valueOf(preferences.getBoolean("Personalize", false)));
                    postData.put("UnixTime", String.valueOf(currentTime));
                    postData.put("UpdateTime", String.valueOf(preferences.getLong("LastUpdate", 0)));
                    postData.put("ListVersion", preferences.getString("ListVersion", ""));

                    // Sorgu
                    HttpClient httpClient = new HttpClient();
                    // Blocks this worker thread until the server answers.
                    final String response = httpClient.request(mediaServerUrl, postData, null, null);

                    // Posted to the list view so parsing, preference writes and adapter changes
                    // happen on the UI thread.
                    mediaList.post(new Runnable()
                    {
                        public void run()
                        {
                            // "", "error" and "pass" mean no new lists; in those cases nothing is
                            // stored and the cached lists load below.
                            if(!response.equals("") && !response.equals("error") && !response.equals("pass"))
                            {
                                try
                                {
                                    // Yanıttaki listeler kaydedilir
                                    JSONObject responseObject = new JSONObject(response);
                                    // X and Y hold the category and media arrays as strings, so
                                    // loadLists parses them just as it parses the cached copies.
                                    categoryListData = responseObject.getString("X");
                                    mediaListData = responseObject.getString("Y");

                                    preferencesEditor.putString("CategoryListData", categoryListData);
                                    preferencesEditor.putString("MediaListData", mediaListData);
                                    // LastUpdate gets the time captured on the worker thread and
                                    // is sent as UpdateTime on the next request.
                                    preferencesEditor.putLong("LastUpdate", currentTime);
                                    // ListVersion is the app version from resources and is also
                                    // sent back on the next request.
                                    preferencesEditor.putString("ListVersion", getString(R.string.app_version));
                                    preferencesEditor.apply();

                                    Toast.makeText(Main.this, getString(R.string.main_guncellemebasarili), Toast.LENGTH_LONG).show();
                                }
                                catch(Exception error)
                                {
                                    Toast.makeText(Main.this, getString(R.string.main_ErrorOccurred), Toast.LENGTH_LONG).show();
                                }
                            }

                            // Runs in every case, with new data or the cached lists, and stops the
                            // refresh spinner.
                            loadLists();
                        }
                    });
                }
            });
            thread.start();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the media list's layout space while categories cover it.
     */
    private void showCategories()
    {
        setTitle(getString(R.string.action_Category));
        swipeRefreshLayout.setVisibility(View.INVISIBLE);
        categoryList.setVisibility(View.VISIBLE);
    }

    /**
     * The title follows the favorites filter, so returning from categories keeps the favorites
     * heading when that view is active.
     */
    private void showMediaList()
    {
        if(favoritesFilterActive)
        {
            setTitle(getString(R.string.action_Favorites));
        }
        else
        {
            setTitle(getString(R.string.app_name));
        }

        swipeRefreshLayout.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.INVISIBLE);
    }

    /**
     * A refresh clears the search and all filters first, so the reloaded lists show in full.
     */
    public void onRefresh()
    {
        setTitle(getString(R.string.app_name));

        if(!searchBox.getText().toString().equals(""))
        {
            searchBox.setText("");
        }

        favoritesFilterActive = false;
        categoryFilterActive = false;

        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");

        updateData();
    }

    /**
     * Reads MediaNo from the clicked view's parent, which must be a RelativeLayout holding that
     * view. It then toggles the item as the long-press dialog does and also saves to the file and
     * preferences and re-applies the filter.
     */
    public void FavoriteButton(View view)
    {
        String mediaNo = ((TextView) ((RelativeLayout) view.getParent()).findViewById(R.id.MediaNo)).getText().toString();
        if(!favorites.contains(mediaNo))
        {
            favorites.add(mediaNo);
            Toast.makeText(this, getString(R.string.main_favorite_Added), Toast.LENGTH_LONG).show();
        }
        else
        {
            for(int count = 0; count < favorites.size(); count++)
            {
                if(mediaNo.equals(favorites.get(count)))
                {
                    favorites.remove(count);
                }
            }
            Toast.makeText(this, getString(R.string.main_favorite_Removed), Toast.LENGTH_LONG).show();
        }

        mediaAdapter.setFavorites(favorites);

        JSONArray favoritesJson = new JSONArray(favorites);
        String rootFolder = FileUtils.getStorageDir(this);
        if(!rootFolder.equals("error"))
        {
            String favoritesFolder = FileUtils.getSubdirectory(rootFolder, "Favorites");
            if(!favoritesFolder.equals("error"))
            {
                FileUtils.writeFile(favoritesFolder + "/" + Utils.md5(mediaServerUrl), favoritesJson.toString());
            }
        }

        preferencesEditor.putString(Utils.md5(mediaServerUrl), favoritesJson.toString());
        preferencesEditor.apply();

        mediaAdapter.resetFilter();

        if(favoritesFilterActive)
        {
            mediaAdapter.getFavoritesFilter().filter("1");
        }
        else if(categoryFilterActive && (!selectedCategoryNo.equals("0")))
        {
            mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
        }
        else if(!searchBox.getText().toString().equals(""))
        {
            mediaAdapter.getSearchFilter().filter(searchBox.getText().toString());
        }
        else
        {
            mediaAdapter.getSearchFilter().filter("");
        }
    }

    /**
     * An empty publisher ID skips the request, so loadAds never runs and no ads show.
     */
    private void initConsent()
    {
        String publisherId = preferences.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if(!publisherId.equals(""))
        {
            String[] publisherIds = {publisherId};
            consentInformation = ConsentInformation.getInstance(this);
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
            {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus)
                {
                    // For UNKNOWN status, a check on consentInformation decides whether
                    // Helper.showConsentDialog is shown first, with loadAds run from its callback,
                    // or loadAds runs at once; any other status loads ads directly.
                    if(consentStatus == ConsentStatus.UNKNOWN)
                    {
                        List<AdProvider> adProviders;
                        if(consentInformation.e())
                        {
                            adProviders = ConsentInformation.getInstance(Main.this).c();
                            Helper.showConsentDialog(Main.this, adProviders, consentInformation, new Handler.Callback()
                            {
                                public boolean handleMessage(Message msg)
                                {
                                    loadAds();
                                    return false;
                                }
                            });
                        }
                        else
                        {
                            loadAds();
                        }
                    }
                    else
                    {
                        loadAds();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription)
                {
                    // Failure retries every 10000 ms while the activity is alive; once isActive is
                    // false the loop stops.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(isActive)
                            {
                                initConsent();
                            }
                        }
                    }, 10000);
                }
            });
        }
    }

    /**
     * Called once consent handling is done; it builds only the ad types that are enabled.
     */
    private void loadAds()
    {
        if(bannerAdsEnabled)
        {
            // The banner is placed in the adMobView container, which is made visible by the
            // listener's a() method below.
            adContainer = (RelativeLayout) findViewById(R.id.adMobView);
            bannerAdView = new e(this);
            bannerAdView.setAdSize(AdSize.g);
            bannerAdView.setAdUnitId(bannerAdUnitId);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                    // A failed banner load retries after 10000 ms unless onDestroy has cleared
                    // bannerAdView.
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(bannerAdView != null)
                            {
                                AdRequest adRequest = Helper.buildAdRequest(Main.this);
                                bannerAdView.a(adRequest);
                            }
                        }
                    }, 10000);
                }

                // Shows the container that holds the banner.
                public void a()
                {
                    super.a();
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
            adContainer.addView(bannerAdView);

            AdRequest adRequest = Helper.buildAdRequest(this);
            bannerAdView.a(adRequest);
        }

        if(interstitialAdsEnabled)
        {
            // The interstitial listener keeps interstitialAdsEnabled in step: a() sets it true,
            // while a failure and c() set it false. onResume uses it to decide whether to attempt.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                public void a()
                {
                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    // Set false before the retry so onResume doesn't try while nothing is loaded;
                    // the retry waits 10000 ms and stops once onDestroy has cleared the reference.
                    interstitialAdsEnabled = false;
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            if(interstitialAd != null)
                            {
                                AdRequest adRequest = Helper.buildAdRequest(Main.this);
                                interstitialAd.loadAd(adRequest);
                            }
                        }
                    }, 10000);
                }

                public void c()
                {
                    // A new request starts at once and the flag stays false until a() reports it
                    // ready.
                    interstitialAdsEnabled = false;
                    if(interstitialAd != null)
                    {
                        AdRequest adRequest = Helper.buildAdRequest(Main.this);
                        interstitialAd.loadAd(adRequest);
                    }
                }
            });

            // Stays false until the listener's a() sets it true, so onResume makes no attempt
            // before then.
            interstitialAdsEnabled = false;
            AdRequest adRequest = Helper.buildAdRequest(this);
            interstitialAd.loadAd(adRequest);
        }
    }
}
