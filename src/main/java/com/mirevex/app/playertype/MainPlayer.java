/*
 * Runs a full-screen player screen that starts the media item named in its launch intent, then
 * lets the user step through a list of items parsed from JSON cached in shared preferences. Touch
 * gestures, remote-control keys and on-screen buttons all end in a few methods. LeftButton,
 * RightButton and selectByDigits move currentIndex and call showFooterInfo, which calls playItem
 * after 500 ms to start that item through LinkOpener or Helper.playMedia. Favorites are a list of
 * media numbers kept in both a file and preferences under the key Utils.md5(serverUrl). A record
 * mode starts one of two services, and RecordResultReceiver can move playback onto the recorded
 * playlist of the same item. The player listener drives the paused flag, the progress bar, the
 * control icon, the ad countdown and error retries.
 */
package com.mirevex.app.playertype;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.b;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.v;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mirevex.app.R;
import com.mirevex.app.adapter.Category;
import com.mirevex.app.adapter.MediaItem;
import com.mirevex.app.adapter.MediaAdapter;
import com.mirevex.app.activity.SplashScreen;
import com.mirevex.app.service.FileDownloadService;
import com.mirevex.app.service.HLSRecordService;
import com.mirevex.app.util.FileUtils;
import com.mirevex.app.util.Helper;
import com.mirevex.app.util.LinkOpener;
import com.mirevex.app.util.ReportSender;
import com.mirevex.app.util.SleepModeDialog;
import com.mirevex.app.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPlayer extends Activity implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * The footer shows the item that a pending switch will play: showFooterInfo fills it and makes
     * it visible, and hideFooter or the delayed task hides it again. Its visibility also tells
     * ControlButton and the BACK key whether a switch is pending.
     */
    private RelativeLayout footerPanel;
    private ImageView footerLogo;
    private TextView footerMediaName;
    private TextView footerDescription;
    /**
     * The visibility of the left and right panels is the menu state. menuStatus, onScroll and the
     * BACK key check these two views to decide between opening menus, closing them or ignoring a
     * gesture.
     */
    private RelativeLayout leftPanel;
    private RelativeLayout rightPanel;
    private RelativeLayout topMenuPanel;
    private RelativeLayout subMenuPanel;

    /**
     * Holds the window attributes read once in onCreate, so each brightness step changes
     * screenBrightness on the same object and writes it back with setAttributes.
     */
    private WindowManager.LayoutParams windowParams;

    private GestureDetectorCompat gestureDetector;
    /**
     * Raw Y of the point where the last scroll step was applied. onDown sets it, and onScroll
     * moves it to the current point after each step, so every further step needs a fresh
     * touchLimit pixels of movement.
     */
    private float lastTouchY;

    private ProgressBar progressBar;
    private TextView statusBar;

    /**
     * The view's tag holds the URL being played, either the item's URL or a recorded playlist
     * path. The error retry, menuPopup and menuRecordMode read it back, so the tag must be set
     * before playback starts.
     */
    private PlayerView playerView;
    /**
     * Built once in onCreate and used by every playback path, the key handler, the phone-state
     * receiver and the record receiver. onDestroy calls j() and then i() on it.
     */
    private ac player;

    private ListView mediaListView;
    private Button categoryButton;
    private ImageButton favoriteButton;
    private ImageButton recordButton;
    private ImageButton controlButton;

    private AudioManager audioManager;

    private SharedPreferences prefs;

    /**
     * Wraps mediaItems. currentIndex is used as a position in this adapter through getCount and
     * getMediaItem. The category and favorite handlers change its filter and then set currentIndex
     * to -1.
     */
    private MediaAdapter mediaAdapter;

    /**
     * Created in onCreate on the thread that runs onCreate. It carries hideFooterTask, and its
     * post calls run on that same thread.
     */
    private Handler handler;
    /**
     * At most one delayed switch is queued: showFooterInfo and hideFooter remove the previous task
     * before they queue or cancel.
     */
    private Runnable hideFooterTask;

    /**
     * The ready-state code checks this before it calls b() on interstitialAd. It changes only
     * through the listener callbacks set up in onCreate.
     */
    private boolean interstitialEnabled = false;
    /**
     * Counts down new items that reach the ready state. When it reaches 0 or less and an
     * interstitial is available, it is reset to adsCount. A value of 0 in adsCount turns the
     * countdown off.
     */
    private int adsRemaining;
    private int adsCount;
    private String favoritesJson;
    private String serverUrl;
    private long deviceNo;
    private String deviceHash;

    /**
     * Compared with mediaNo in the ready state, so the ad countdown and the "ok" report run once
     * per item. Without it they would run again each time playback resumes from a pause.
     */
    private String lastPlayedMediaNo = "0";
    /**
     * The id "0" is treated everywhere as "no category filter", so it maps to an empty search
     * filter instead of a category filter.
     */
    private String categoryId = "0";
    private String categoryListJson;
    private String mediaListJson;
    /**
     * Empty strings mean nothing is being recorded. recordMediaUrl stays empty after a recording
     * starts until RecordResultReceiver delivers a "PlaylistFile" path.
     */
    private String recordMediaNo;
    private String recordMediaUrl;
    private String playerControl;
    private String headers;
    private String userAgent;

    /**
     * Counts consecutive playback errors. It goes back to 0 when a ready state arrives with
     * playWhenReady true, or after the third error.
     */
    private int errorCount = 0;

    /**
     * Remember which filter is applied, so menuFavorite can reapply the same view after it calls
     * resetFilter.
     */
    private boolean categoryFilterActive;
    private boolean favoritesOnly;

    /**
     * Position of the selected item in the adapter. It is -1 after a category or favorites switch.
     * From -1, RightButton goes to 0 and LeftButton goes to the last item.
     */
    private int currentIndex = 0;
    /**
     * Digits typed on the remote, joined as text. playItem and hideFooter clear it, so a
     * multi-digit number has to be typed before the 500 ms footer delay runs out.
     */
    private String digitBuffer = "";
    /**
     * Keeps the system UI flags between calls, so setImmersive only adds or clears its two bits
     * and leaves any other bits as they were.
     */
    private int systemUiFlags;
    /**
     * False until the first ready state with playWhenReady true. Until then menuScreenMode and
     * onConfigurationChanged do nothing.
     */
    private boolean screenModeEnabled = false;
    private boolean muted = false;
    private boolean paused = false;
    private boolean recording = false;
    private int streamVolume;
    private int maxVolume;
    private int currentVolume;
    /**
     * Cycles through 0 to 4 and is passed unchanged to applyScreenMode.
     */
    private int screenModeIndex = 0;
    /**
     * Brightness in percent. Gestures keep it between 10 and 100 and write it to the window as
     * brightness / 100. The start value of 100 is not applied until the first brightness gesture.
     */
    private float brightness = 100;

    private InterstitialAd interstitialAd;
    /**
     * Media numbers stored as strings. The same list object is handed to the adapter with
     * setFavorites and written out as a JSON array.
     */
    private List<String> favoriteMediaNos = new ArrayList<>();
    private List<Category> categories = new ArrayList<>();
    private List<MediaItem> mediaItems = new ArrayList<>();
    private LinkOpener playbackStarter = new LinkOpener();

    @SuppressWarnings("SpellCheckingInspection")
    private void applyScreenMode(int mode) {
        playerView.setResizeMode(mode);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void setImmersive(boolean isImmersive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isImmersive) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                playerView.setSystemUiVisibility(systemUiFlags);
            } else {
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    /**
     * The order of setup matters. Favorites are loaded before the adapter and the favorite icon
     * use them. The listener is attached before playback starts. The record state is restored
     * before choosing which URL to play. loadMediaLists runs last because it matches rows against
     * mediaNo from the intent.
     */
    @SuppressWarnings({"SpellCheckingInspection", "deprecation"})
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every persisted value read in this class comes from the private preferences file "DB".
        prefs = this.getSharedPreferences("DB", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_player);

        Utils.setFullscreen(true, this.getWindow());

        Utils.keepScreenOn(this.getWindow());

        if (prefs.getBoolean("SENSOR_LANDSCAPE", false)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        handler = new Handler();

        // Both lists default to "[]", so with nothing cached the later parsing gives empty lists
        // instead of failing.
        categoryListJson = prefs.getString("CategoryListData", "[]");
        mediaListJson = prefs.getString("MediaListData", "[]");
        serverUrl = prefs.getString("MediaServerUrl", "");

        // FileUtils returns the string "error" on failure, so each path is checked for that value
        // before it is used to build a file path.
        String appDirStatus = FileUtils.getStorageDir(this);

        if (!appDirStatus.equals("error")) {
            String favoritesStatus = FileUtils.getSubdirectory(appDirStatus, "Favorites");

            if (!favoritesStatus.equals("error")) {
                // The file is named by Utils.md5(serverUrl), so each server URL has its own
                // favorites list.
                favoritesJson = FileUtils.readFile(favoritesStatus + '/' + Utils.md5(serverUrl));
            }
        }

        // When the file is missing or cannot be read, the copy in preferences under the same key
        // is used and written back to the file, so the next start reads it from the file.
        if (favoritesJson == null || favoritesJson.equals("error")) {
            favoritesJson = prefs.getString(Utils.md5(serverUrl), "[]");

            if (!appDirStatus.equals("error")) {
                String favoritesStatus = FileUtils.getSubdirectory(appDirStatus, "Favorites");

                if (!favoritesStatus.equals("error")) {
                    FileUtils.writeFile(favoritesStatus + '/' + Utils.md5(serverUrl), favoritesJson);
                }
            }
        }

        try {
            favoriteMediaNos.clear();
            // Each element is stored through toString, so numbers and strings in the array both
            // become strings, which is how mediaNo is compared.
            JSONArray mediaArray = new JSONArray(favoritesJson);
            int mediaArrayLength = mediaArray.length();
            for (int x = 0; x < mediaArrayLength; x++) {
                favoriteMediaNos.add(mediaArray.get(x).toString());
            }
        } catch (JSONException ignored) {
            // If the JSON is malformed, the favorites file is deleted and the app restarts at
            // SplashScreen. This happens only if the delete succeeds. Otherwise onCreate goes on
            // with whatever entries were added before the parse failed.
            File deleteFile = new File(appDirStatus + "/Favorites/" + Utils.md5(serverUrl));

            if (deleteFile.exists()) {
                if (deleteFile.delete()) {
                    Intent restartApp = new Intent(MainPlayer.this, SplashScreen.class);
                    startActivity(restartApp);

                    finish();
                }
            }
        }

        audioManager = (AudioManager)getSystemService(Service.AUDIO_SERVICE);

        if (audioManager != null) {
            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = streamVolume;
            // Clamps the starting volume to the stream maximum. The volume methods keep the same
            // bound on every later change.
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
        }

        windowParams = getWindow().getAttributes();

        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");

        adsCount = prefs.getInt("AdsCount", 0);
        if (adsCount > 0) {
            // With AdsCount 3, the countdown starts at 2, so the first interstitial is tried on
            // the third new item to reach the ready state.
            adsRemaining = adsCount - 1;
        } else {
            adsRemaining = 0;
        }

        // The ad unit id from preferences wins, and the string resource is only the fallback.
        String adMobInterstitialAdUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));

        interstitialEnabled = prefs.getBoolean("AdMobInterstitialAds", false);

        if (interstitialEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(adMobInterstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override public void a() {
                    interstitialEnabled = true;
                }

                @Override public void onAdFailedToLoad(int i) {
                    interstitialEnabled = false;

                    // A new Handler re-requests the ad 10 000 ms later. The null check matters
                    // because onDestroy sets interstitialAd to null, and the delayed run can
                    // happen after that.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            if (interstitialAd != null) {
                                AdRequest adRequest = Helper.buildAdRequest(MainPlayer.this);

                                interstitialAd.loadAd(adRequest);
                            }
                        }
                    }, 10000);
                }

                @Override public void c() {
                    interstitialEnabled = false;

                    if (interstitialAd != null) {
                        AdRequest adRequest = Helper.buildAdRequest(MainPlayer.this);

                        interstitialAd.loadAd(adRequest);
                    }
                }
            });

            // interstitialEnabled stays false until a callback sets it, and the ready-state code
            // shows an interstitial only while it is true. Callback a() sets it true. onAdFailedToLoad sets
            // it false and requests again after 10 000 ms. c() sets it false and requests again at
            // once.
            interstitialEnabled = false;

            AdRequest adRequest = Helper.buildAdRequest(this);

            interstitialAd.loadAd(adRequest);
        }

        Intent mediaIntent = getIntent();
        // loadMediaLists calls mediaNo.equals, so the launching intent is expected to carry a
        // MediaNo extra.
        mediaNo = mediaIntent.getStringExtra("MediaNo");
        mediaName = mediaIntent.getStringExtra("MediaName");
        mediaUrl = mediaIntent.getStringExtra("MediaUrl");
        playerControl = mediaIntent.getStringExtra("PlayerControl");
        headers = mediaIntent.getStringExtra("Headers");
        userAgent = mediaIntent.getStringExtra("UserAgent");

        // The adapter gets the mediaItems list object itself. loadMediaLists then clears and
        // refills that same list and calls notifyDataSetChanged.
        mediaAdapter = new MediaAdapter(this, mediaItems);
        mediaAdapter.setFavorites(favoriteMediaNos);

        footerPanel = (RelativeLayout)findViewById(R.id.footerLayout);
        footerLogo = (ImageView)findViewById(R.id.footerMediaLogo);
        footerMediaName = (TextView)findViewById(R.id.footerMediaName);
        footerDescription = (TextView)findViewById(R.id.footerDescription);
        leftPanel = (RelativeLayout)findViewById(R.id.leftLayout);
        rightPanel = (RelativeLayout)findViewById(R.id.rightLayout);
        topMenuPanel = (RelativeLayout)findViewById(R.id.topmenuLayout);
        subMenuPanel = (RelativeLayout)findViewById(R.id.submenuLayout);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        statusBar = (TextView)findViewById(R.id.statusBar);

        playerView = (PlayerView)findViewById(R.id.playerView);

        playerView.requestFocus();

        // When the controller stops being visible, the screen goes back to immersive mode and the
        // controller is turned off. After that only menuControlBar brings it back.
        playerView.setControllerVisibilityListener(new b.b_2() {
            @Override public void a(int visibility) {
                if (visibility != View.VISIBLE) {
                    setImmersive(true);
                    playerView.setUseController(false);
                }
            }
        });

        i bandwidthMeter = new i();
        com.google.android.exoplayer2.d.a.a_2 videoTrackSelectionFactory = new com.google.android.exoplayer2.d.a.a_2(bandwidthMeter);
        player = com.google.android.exoplayer2.i.a(this, new com.google.android.exoplayer2.d.c(videoTrackSelectionFactory));

        // Only the state-change and error callbacks do anything. The other overrides are empty.
        player.a(new v.b() {
            @Override public void a(boolean isLoading) {

            }

            @Override public void a(com.google.android.exoplayer2.source.v trackGroups, g trackSelections) {

            }

            // playbackState arrives as a raw int and is matched against literal values.
            @Override public void a(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // ready
                    case 3:
                        // Ready with playWhenReady true. This clears errorCount, enables screen
                        // modes, sets the pause icon and hides the progress bar.
                        if (playWhenReady) {
                            errorCount = 0;
                            screenModeEnabled = true;
                            paused = false;
                            controlButton.setImageResource(R.drawable.control_pause_48dp);
                            progressBar.setVisibility(View.GONE);
                            if (!lastPlayedMediaNo.equals(mediaNo)) {
                                lastPlayedMediaNo = mediaNo;

                                // Example with adsCount 3: the countdown goes 2 to 1, then 1 to 0.
                                // On the third new item it is 0. If b() is called, it resets to 3
                                // and the decrement leaves 2. If no ad is ready, it drops to -1
                                // and the next item tries again.
                                if (adsCount > 0) {
                                    if (adsRemaining <= 0) {
                                        if (interstitialEnabled && interstitialAd != null && interstitialAd.a()) {
                                            interstitialAd.b();

                                            adsRemaining = adsCount;
                                        }
                                    }

                                    adsRemaining--;
                                }

                                ReportSender.sendReport(MainPlayer.this, deviceNo, deviceHash, mediaNo, "ok", "vitamioplayer");
                            }
                        } else {
                            // Ready with playWhenReady false. onResume checks this flag to call
                            // a(true) when the activity returns.
                            paused = true;
                            controlButton.setImageResource(R.drawable.control_play_48dp);
                        }
                        break;
                    // ended
                    case 4:
                        paused = false;
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        break;
                    // Any other state shows the progress bar and the play icon.
                    default:
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override public void b(boolean shuffleModeEnabled) {

            }

            @Override public void a_(int repeatMode) {

            }

            @Override public void a() {

            }

            @Override public void b(int reason) {

            }

            @Override public void a(ad timeline, Object manifest, int reason) {

            }

            @Override
            public void a(ExoPlaybackException error) {
                // paused is cleared so that onResume does not call a(true) for an item that
                // failed.
                paused = false;
                controlButton.setImageResource(R.drawable.control_play_48dp);

                // errorCount counts consecutive errors of one item; state 3 with playWhenReady and
                // moving on reset it.
                // The first and second errors replay the URL held in the playerView tag. The third
                // reports "fail" and moves on through RightButton, which adds the 500 ms footer
                // delay.
                errorCount++;
                // Worked case: the first error sets the count to 1 and retries, the second sets 2
                // and retries, the third reports "fail", shows a toast and moves on.
                if (errorCount >= 3) {
                    errorCount = 0;
                    ReportSender.sendReport(MainPlayer.this, deviceNo, deviceHash, mediaNo, "fail", "vitamioplayer");

                    Toast.makeText(MainPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();

                    RightButton(null);
                } else {
                    // Replays the playerView tag, so a recorded playlist is retried as the
                    // playlist and not as the source URL.
                    Helper.playMedia(MainPlayer.this, player, playerView.getTag().toString(), headers, userAgent, "true");
                }
            }

            @Override
            public void a(t playbackParameters) {

            }
        });

        // A non-positive timeout means the controller does not hide itself on a timer once
        // menuControlBar shows it.
        playerView.setControllerShowTimeoutMs(-1);

        playerView.setPlayer(player);

        mediaListView = (ListView)findViewById(R.id.MediaList);
        mediaListView.setAdapter(mediaAdapter);
        categoryButton = (Button)findViewById(R.id.CategoryButton);
        favoriteButton = (ImageButton)findViewById(R.id.menuFavorite);
        recordButton = (ImageButton)findViewById(R.id.menuRecordMode);
        controlButton = (ImageButton)findViewById(R.id.ControlButton);

        // The favorite icon reflects the start item. playItem and menuFavorite update it for later
        // items.
        if (favoriteMediaNos.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }

        // The saved record pair is kept only while one of the two services still runs. Otherwise
        // it is cleared in memory, so later checks see no recording.
        recordMediaNo = prefs.getString("RecordMediaNo", "");
        recordMediaUrl = prefs.getString("RecordMediaUrl", "");

        if (recordMediaNo.equals("") || recordMediaUrl.equals("")) {
            recording = false;
            recordMediaNo = "";
            recordMediaUrl = "";
        } else {
            if (Utils.isServiceRunning(this, HLSRecordService.class)) {
                recording = true;
                recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);

                // Hands the running service a receiver bound to this instance, so its results
                // update this screen's fields and views.
                HLSRecordService.setRecordReceiver(new RecordResultReceiver(new Handler()));
            } else if (Utils.isServiceRunning(this, FileDownloadService.class)) {
                recording = true;
                recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);

                FileDownloadService.setResultReceiver(new RecordResultReceiver(new Handler()));
            } else {
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
            }
        }

        // When the item being opened is the one being recorded and a playlist path is known, the
        // recorded file plays instead of the source URL.
        if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("") && recording) {
            // The tag is set before the playMedia call, so an error during start-up already
            // retries the right URL.
            playerView.setTag(recordMediaUrl);

            Helper.playMedia(MainPlayer.this, player, recordMediaUrl, headers, userAgent, "true");
        } else {
            playerView.setTag(mediaUrl);

            Helper.playMedia(MainPlayer.this, player, mediaUrl, headers, userAgent, "true");
        }

        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        setImmersive(true);

        // The receiver pauses playback on an incoming call. onDestroy unregisters it.
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, phoneStateFilter);

        // A tap closes all panels and returns to immersive mode before playing the chosen
        // position.
        mediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setImmersive(true);

                leftPanel.setVisibility(View.INVISIBLE);
                rightPanel.setVisibility(View.INVISIBLE);
                topMenuPanel.setVisibility(View.INVISIBLE);
                subMenuPanel.setVisibility(View.INVISIBLE);

                currentIndex = position;

                playItem(currentIndex);
            }
        });

        // A long press plays the item but leaves the panels open. Returning true consumes the
        // event, so the click listener does not also fire.
        mediaListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                currentIndex = position;

                playItem(currentIndex);

                return true;
            }
        });

        loadMediaLists();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (player != null && paused) {
            player.a(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (player != null && player.e()) {
            player.a(false);
        }

        hideFooter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.j();
            player.i();
        }

        if (recording) {
            FileDownloadService.setResultReceiver(null);

            HLSRecordService.setRecordReceiver(null);

            if (recordMediaNo.equals("") || recordMediaUrl.equals("")) {
                recordMediaNo = "";
                recordMediaUrl = "";

                Intent fileDownloadService = new Intent(MainPlayer.this, FileDownloadService.class);
                stopService(fileDownloadService);

                Intent hlsRecordService = new Intent(MainPlayer.this, HLSRecordService.class);
                stopService(hlsRecordService);
            }
        }

        if (interstitialAd != null) {
            interstitialAd = null;
        }

        // lastCallState is static, so it is cleared here. A later instance then reacts to the
        // first phone state it receives.
        if (lastCallState != null && !lastCallState.equals("")) {
            lastCallState = "";
        }

        try {
            // Wrapped in try because unregisterReceiver throws if the receiver is not registered.
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        finish();
    }

    /**
     * Every event goes to the gesture detector first. The status bar is visible only while a
     * finger is down and is emptied on release, so brightness and volume text appears only during
     * a drag.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP) {
            statusBar.setVisibility(View.INVISIBLE);
            statusBar.setText("");
        } else if (action == MotionEvent.ACTION_DOWN) {
            statusBar.setVisibility(View.VISIBLE);
        }

        return super.onTouchEvent(event);
    }

    @Override public boolean onDown(MotionEvent event) {
        // Returning true makes the detector keep sending the scroll and fling events of this
        // gesture.
        lastTouchY = event.getRawY();

        return true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;

        try {
            if (e1 == null || e2 == null || leftPanel.getVisibility() == View.VISIBLE || rightPanel.getVisibility() == View.VISIBLE) {
                return false;
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            // touchLimit is one twentieth of the screen height. For example, 1080 px gives 54.
            int touchLimit = Math.round(metrics.heightPixels / 20);

            if (e1.getRawY() < touchLimit) {
                return false;
            }

            float currentTouchY = e2.getRawY();

            // Example: lastTouchY 800 and a current Y of 740 give diffY 60. That is more than 54,
            // so one step is applied and lastTouchY becomes 740.
            float diffY = lastTouchY - currentTouchY;

            if (Math.abs(e1.getRawY() - e2.getRawY()) > Math.abs(e1.getRawX() - e2.getRawX())) {
                // A positive value means the finger moved up from the start point.
                if (e1.getRawY() - e2.getRawY() > 0) {
                    if (diffY > touchLimit) {
                        lastTouchY = e2.getRawY();

                        if (e1.getRawX() < metrics.widthPixels / 3) {
                            // Steps of 10, capped at 100. The brightness is written as a fraction
                            // between 0.1 and 1.0.
                            brightness += 10;

                            if (brightness > 100) {
                                brightness = 100;
                            }

                            statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            windowParams.screenBrightness = brightness / 100;
                            getWindow().setAttributes(windowParams);
                        } else if (e1.getRawX() < metrics.widthPixels / 3 * 2) {
                            // In the middle third, an upward drag goes to the next item here, and
                            // a downward drag goes to the previous one through LeftButton.
                            RightButton(null);
                        } else {
                            if (audioManager != null) {
                                // The current system volume is read again first, so changes made
                                // with hardware keys since the last step are kept.
                                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                currentVolume = streamVolume;
                                currentVolume = currentVolume + 1;
                                if (currentVolume > maxVolume) {
                                    currentVolume = maxVolume;
                                }

                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

                                statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                            }
                        }
                    }
                } else {
                    if (diffY * -1 > touchLimit) {
                        lastTouchY = e2.getRawY();

                        if (e1.getRawX() < metrics.widthPixels / 3) {
                            brightness -= 10;

                            // The floor of 10 keeps screenBrightness at 0.1 or higher.
                            if (brightness < 10) {
                                brightness = 10;

                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            } else {
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                            }

                            windowParams.screenBrightness = brightness / 100;
                            getWindow().setAttributes(windowParams);
                        } else if (e1.getRawX() < metrics.widthPixels / 3 * 2) {
                            LeftButton(null);
                        } else {
                            if (audioManager != null) {
                                streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                currentVolume = streamVolume;
                                currentVolume = currentVolume - 1;

                                if (currentVolume < 0) {
                                    currentVolume = 0;
                                }

                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

                                statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                            }
                        }
                    }
                }

                // true is returned only for a mostly vertical drag, whether or not a step was
                // applied.
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        boolean result = false;

        try {
            if (event1 == null || event2 == null) {
                return false;
            }

            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                    if (diffX > 0) {
                        toggleLeftPanel();
                    } else {
                        toggleRightPanel();
                    }
                }
            } else {
                if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
            }
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * If the right panel is open, this closes it and its top and sub menus. Otherwise it opens the
     * left panel. Immersive mode comes back when the left panel is also hidden.
     */
    private void toggleLeftPanel() {
        if (rightPanel.getVisibility() == View.VISIBLE) {
            if (leftPanel.getVisibility() == View.INVISIBLE) {
                setImmersive(true);
            }

            topMenuPanel.setVisibility(View.INVISIBLE);
            subMenuPanel.setVisibility(View.INVISIBLE);

            rightPanel.setVisibility(View.INVISIBLE);
        } else {
            leftPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors toggleLeftPanel. The right panel always opens together with the top and sub menus
     * and closes the left panel first.
     */
    private void toggleRightPanel() {
        if (leftPanel.getVisibility() == View.VISIBLE) {
            if (rightPanel.getVisibility() == View.INVISIBLE) {
                setImmersive(true);

                topMenuPanel.setVisibility(View.INVISIBLE);
                subMenuPanel.setVisibility(View.INVISIBLE);
            }

            leftPanel.setVisibility(View.INVISIBLE);
        } else {
            rightPanel.setVisibility(View.VISIBLE);
            topMenuPanel.setVisibility(View.VISIBLE);
            subMenuPanel.setVisibility(View.VISIBLE);
        }
    }

    private void onSwipeUp() {

    }

    private void onSwipeDown() {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // A double tap toggles every menu panel at once through menuStatus.
        menuStatus(null);

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Keeps only rows whose "H" value is one of three player types, and collects the "C" values
     * they use. currentIndex becomes the position of mediaNo among the kept rows. For example, if
     * rows 0 and 2 are kept and row 2 matches, currentIndex is 1.
     */
    private void loadMediaLists() {
        @SuppressWarnings("SpellCheckingInspection") List<String> playingMediaCats = new ArrayList<>();

        try {
            JSONArray mediaArray = new JSONArray(mediaListJson);
            int mediaArrayLength = mediaArray.length();

            mediaItems.clear();

            int i = 0;

            for (int x = 0; x < mediaArrayLength; x++) {
                JSONObject row = mediaArray.getJSONObject(x);

                if (row.getString("H").equals("mediaplayer") || row.getString("H").equals("defaultplayer") || row.getString("H").equals("vitamioplayer")) {
                    if (!playingMediaCats.contains(row.getString("C"))) {
                        playingMediaCats.add(row.getString("C"));
                    }

                    if (mediaNo.equals(row.getString("A"))) {
                        currentIndex = i;
                    }

                    // Fields are passed in the constructor's order, and "R" comes before "N" and
                    // "O". Any missing key throws a JSONException and ends the whole load.
                    MediaItem mediaItem = new MediaItem(
                        row.getString("A"), row.getString("B"), row.getString("C"), row.getString("D"),
                        row.getString("E"), row.getString("F"), row.getString("G"), row.getString("H"),
                        row.getString("I"), row.getString("J"), row.getString("K"), row.getString("L"),
                        row.getString("M"), row.getString("R"), row.getString("N"), row.getString("O")
                    );

                    mediaItems.add(mediaItem);

                    i++;
                }
            }

            mediaAdapter.notifyDataSetChanged();

            if (currentIndex >= 0) {
                mediaListView.setSelection(currentIndex);
            }

            JSONArray categoryArray = new JSONArray(categoryListJson);
            int categoryArrayLength = categoryArray.length();

            categories.clear();

            for (int x = 0; x < categoryArrayLength; x++) {
                JSONObject row = categoryArray.getJSONObject(x);

                // A category is listed only if some kept item uses it. The "0" entry is always
                // listed, and its name becomes the category button's text and tag.
                if (playingMediaCats.contains(row.getString("A"))) {
                    categories.add(new Category(row.getString("A"), row.getString("B"), row.getString("C"), row.getString("D")));
                } else if (row.getString("A").equals("0")) {
                    categories.add(new Category(row.getString("A"), row.getString("B"), row.getString("C"), row.getString("D")));

                    categoryButton.setTag(row.getString("B"));
                    categoryButton.setText(row.getString("B"));
                }
            }
        } catch (JSONException ignored) {
            // A parse error leaves whatever was added before the bad row in the lists and shows a
            // toast.
            Toast.makeText(this, getString(R.string.main_ErrorOccurred), Toast.LENGTH_LONG).show();
        }
    }

    private void showMenus() {
        // Immersive mode is turned off so the system bars show while the menus are open. hideMenus
        // turns it back on.
        setImmersive(false);

        leftPanel.setVisibility(View.VISIBLE);
        rightPanel.setVisibility(View.VISIBLE);
        topMenuPanel.setVisibility(View.VISIBLE);
        subMenuPanel.setVisibility(View.VISIBLE);
    }

    private void hideMenus() {
        setImmersive(true);

        leftPanel.setVisibility(View.INVISIBLE);
        rightPanel.setVisibility(View.INVISIBLE);
        topMenuPanel.setVisibility(View.INVISIBLE);
        subMenuPanel.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("UnusedParameters")
    public void menuStatus(View v) {
        // If either side panel is open, everything closes. Otherwise all four panels open.
        if (leftPanel.getVisibility() == View.VISIBLE || rightPanel.getVisibility() == View.VISIBLE) {
            hideMenus();
        } else {
            showMenus();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void menuExit(View v) {
        // A second press within 2000 ms kills the process. The first press only arms exitPending
        // and shows a toast.
        if (exitPending) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            exitPending = true;

            Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    @SuppressWarnings({"UnusedParameters", "deprecation"})
    public void menuMute(View v) {
        if (audioManager != null) {
            if (muted) {
                muted = false;

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } else {
                muted = true;

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void menuSleepMode(View v) {
        SleepModeDialog.show(this);
    }

    @SuppressWarnings("UnusedParameters")
    public void menuScreenMode(View v) {
        if (screenModeEnabled) {
            screenModeIndex++;

            if (screenModeIndex >= 5) {
                screenModeIndex = 0;
            }

            switch(screenModeIndex) {
                case 1:
                    Toast.makeText(this, getString(R.string.screenmode_Scale), Toast.LENGTH_SHORT).show();

                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();

                    break;
                case 3:
                    Toast.makeText(this, getString(R.string.screenmode_Stretch), Toast.LENGTH_SHORT).show();

                    break;
                case 4:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();

                    break;
                default:
                    Toast.makeText(this, getString(R.string.screenmode_Origin), Toast.LENGTH_SHORT).show();

                    break;
            }

            applyScreenMode(screenModeIndex);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void menuPopup(View v) {
        String mediaUrl = playerView.getTag().toString();

        if (mediaUrl != null) {
            boolean appPermissionGranted = false;

            // a(false) and j() are called before the permission check, so they run whether or not
            // the popup starts.
            player.a(false);
            player.j();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    final Intent askPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));

                    DialogInterface.OnClickListener acceptPermission = new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(askPermissionIntent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                    Utils.showConfirmDialog(MainPlayer.this, getString(R.string.standoutplayer_Permission_Title), getString(R.string.standoutplayer_Permission_Message), getString(android.R.string.ok), acceptPermission, getString(android.R.string.cancel), null);
                } else {
                    appPermissionGranted = true;
                }
            } else {
                appPermissionGranted = true;
            }

            if (appPermissionGranted) {
                Toast.makeText(MainPlayer.this, getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();

                SharedPreferences.Editor preferenceEditor = prefs.edit();

                preferenceEditor.putString("PopupPlayer_MediaNo", mediaNo);
                preferenceEditor.putString("PopupPlayer_MediaName", mediaName);
                preferenceEditor.putString("PopupPlayer_MediaUrl", mediaUrl);
                preferenceEditor.putString("PopupPlayer_PlayerControl", playerControl);
                preferenceEditor.putString("PopupPlayer_Headers", headers);
                preferenceEditor.putString("PopupPlayer_UserAgent", userAgent);

                // commit writes synchronously, so the service is started, and this screen
                // finished, only after the values are stored.
                if (preferenceEditor.commit()) {
                    Intent popupPlayer = new Intent(MainPlayer.this, PopupPlayer.class);
                    startService(popupPlayer);

                    finish();
                }
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void menuRecordMode(View v) {
        if (recording) {
            recording = false;
            recordMediaNo = "";
            recordMediaUrl = "";

            recordButton.setImageResource(R.drawable.ic_fiber_dvr_black_24dp);

            Intent fileDownloadService = new Intent(MainPlayer.this, FileDownloadService.class);
            stopService(fileDownloadService);

            Intent hlsRecordService = new Intent(MainPlayer.this, HLSRecordService.class);
            stopService(hlsRecordService);
        } else {
            if (player.e()) {
                String mediaUrl = playerView.getTag().toString();

                if (mediaUrl != null && mediaUrl.startsWith("http") && (mediaUrl.contains(".m3u8") || mediaUrl.contains("/hls/"))) {
                    recording = true;
                    recordMediaNo = mediaNo;
                    recordMediaUrl = "";

                    recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);

                    progressBar.setVisibility(View.VISIBLE);

                    // The flag is cleared after these calls, so onResume does not call a(true).
                    // RecordResultReceiver code 100 then switches playback to the playlist.
                    player.a(false);
                    player.j();

                    paused = false;

                    // Any running instance of the service is stopped first. The new intent then
                    // carries the item's fields and a fresh receiver for this instance.
                    Intent hlsRecordService = new Intent(MainPlayer.this, HLSRecordService.class);
                    stopService(hlsRecordService);

                    hlsRecordService = new Intent(MainPlayer.this, HLSRecordService.class);
                    hlsRecordService.putExtra("MediaNo", mediaNo);
                    hlsRecordService.putExtra("MediaName", mediaName);
                    hlsRecordService.putExtra("MediaUrl", mediaUrl);
                    hlsRecordService.putExtra("PlayerControl", playerControl);
                    hlsRecordService.putExtra("Headers", headers);
                    hlsRecordService.putExtra("UserAgent", userAgent);
                    hlsRecordService.putExtra("RecordReceiver", new RecordResultReceiver(new Handler()));
                    startService(hlsRecordService);
                } else if (mediaUrl != null && mediaUrl.startsWith("http")) {
                    Utils.showConfirmDialog(this, getString(R.string.downloadservice_information_Title), getString(R.string.downloadservice_information_Message), getString(android.R.string.ok), null, null, null);

                    recording = true;
                    recordMediaNo = mediaNo;
                    recordMediaUrl = "";

                    recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);

                    progressBar.setVisibility(View.VISIBLE);

                    player.a(false);
                    player.j();

                    paused = false;

                    Intent fileDownloadService = new Intent(MainPlayer.this, FileDownloadService.class);
                    stopService(fileDownloadService);

                    fileDownloadService = new Intent(MainPlayer.this, FileDownloadService.class);
                    fileDownloadService.putExtra("MediaNo", mediaNo);
                    fileDownloadService.putExtra("MediaName", mediaName);
                    fileDownloadService.putExtra("MediaUrl", mediaUrl);
                    fileDownloadService.putExtra("PlayerControl", playerControl);
                    fileDownloadService.putExtra("Headers", headers);
                    fileDownloadService.putExtra("UserAgent", userAgent);
                    fileDownloadService.putExtra("RecordReceiver", new RecordResultReceiver(new Handler()));
                    startService(fileDownloadService);
                } else {
                    Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSupported), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSelected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @SuppressWarnings({"UnusedParameters", "deprecation"})
    public void menuFavorite(View v) {
        if (!favoriteMediaNos.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);

            favoriteMediaNos.add(mediaNo);

            Toast.makeText(this, getString(R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);

            for (int x = 0; x < favoriteMediaNos.size(); x++) {
                if (mediaNo.equals(favoriteMediaNos.get(x))) {
                    favoriteMediaNos.remove(x);
                }
            }

            Toast.makeText(this, getString(R.string.main_favorite_Removed), Toast.LENGTH_SHORT).show();
        }

        mediaAdapter.setFavorites(favoriteMediaNos);

        JSONArray favoriteArray = new JSONArray(favoriteMediaNos);

        String appDirStatus = FileUtils.getStorageDir(this);

        if (!appDirStatus.equals("error")) {
            String favoritesStatus = FileUtils.getSubdirectory(appDirStatus, "Favorites");

            if (!favoritesStatus.equals("error")) {
                FileUtils.writeFile(favoritesStatus + '/' + Utils.md5(serverUrl), favoriteArray.toString());
            }
        }

        SharedPreferences.Editor preferenceEditor = prefs.edit();
        preferenceEditor.putString(Utils.md5(serverUrl), favoriteArray.toString());
        preferenceEditor.apply();

        mediaAdapter.resetFilter();

        if (favoritesOnly) {
            mediaAdapter.getFavoritesFilter().filter("1");
        } else if(categoryFilterActive && categoryId != null && !categoryId.equals("0")) {
            mediaAdapter.getCategoryFilter().filter(categoryId);
        } else {
            mediaAdapter.getSearchFilter().filter("");
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void menuControlBar(View v) {
        hideMenus();

        if (playerView != null) {
            // The controller is turned on and then the view's a() is called. The visibility
            // listener turns the controller off again when it hides.
            playerView.setUseController(true);
            playerView.a();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void CategoryButton(View v) {
        AlertDialog.Builder categoryBuilder = new AlertDialog.Builder(this);
        categoryBuilder.setTitle(getString(R.string.action_Category));

        List<String> items = new ArrayList<>();

        for (int i = 0; i < categories.size(); i++) {
            items.add(categories.get(i).getName());
        }

        categoryBuilder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                favoritesOnly = false;
                categoryFilterActive = false;

                mediaAdapter.resetFilter();

                categoryId = categories.get(which).getId();
                categoryButton.setTag(categories.get(which).getName());
                categoryButton.setText(categories.get(which).getName());

                if (!categoryId.equals("0")) {
                    categoryFilterActive = true;

                    mediaAdapter.getCategoryFilter().filter(categoryId);
                } else {
                    mediaAdapter.getSearchFilter().filter("");
                }

                mediaListView.setSelectionAfterHeaderView();

                hideFooter();

                // -1 means nothing is selected in the new view. RightButton then moves to 0 and
                // playItem rejects the value.
                currentIndex = -1;
            }
        });

        AlertDialog alertDialog = categoryBuilder.create();
        alertDialog.show();
    }

    @SuppressWarnings("UnusedParameters")
    public void FavoriteButton(View v) {
        if (favoritesOnly) {
            categoryButton.setText(categoryButton.getTag().toString());

            favoritesOnly = false;
            categoryFilterActive = true;

            mediaAdapter.resetFilter();

            if (!categoryId.equals("0")) {
                mediaAdapter.getCategoryFilter().filter(categoryId);
            } else {
                mediaAdapter.getSearchFilter().filter("");
            }
        } else {
            categoryButton.setText(getString(R.string.player_media_Favorites));

            favoritesOnly = true;
            categoryFilterActive = false;

            mediaAdapter.resetFilter();

            mediaAdapter.getFavoritesFilter().filter("1");
        }

        mediaListView.setSelectionAfterHeaderView();

        hideFooter();

        currentIndex = -1;
    }

    /**
     * The item being played. The intent fills these fields first and playItem updates them. The
     * listener, the record logic and menuFavorite all compare against mediaNo.
     */
    private String mediaNo;
    private String mediaName;
    private String mediaUrl;

    /**
     * Calls a(false) and j() before checking the index, so an out-of-range index leaves playback
     * in that state with a toast. The item's fields are copied before the network check, so they
     * change even when offline.
     */
    private void playItem(int index) {
        digitBuffer = "";

        player.a(false);
        player.j();

        if (mediaAdapter.getCount() <= index || index < 0) {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();

            return;
        }

        mediaListView.setSelection(index);

        mediaNo = mediaAdapter.getMediaItem(index).getMediaNo();

        mediaName = mediaAdapter.getMediaItem(index).getName();

        mediaUrl = mediaAdapter.getMediaItem(index).getUrl();

        playerControl = mediaAdapter.getMediaItem(index).getPlayerControl();

        headers = mediaAdapter.getMediaItem(index).getHeaders();

        userAgent = mediaAdapter.getMediaItem(index).getUserAgent();

        String playerType = mediaAdapter.getMediaItem(index).getPlayerType();
        String openType = mediaAdapter.getMediaItem(index).getOpenType();
        String patternText = mediaAdapter.getMediaItem(index).getPatternText();
        String staticText = mediaAdapter.getMediaItem(index).getStaticText();
        String linkIndex = mediaAdapter.getMediaItem(index).getLinkIndex();

        if (favoriteMediaNos.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }

        Toast.makeText(MainPlayer.this, mediaName + " " +  getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
        Toast.makeText(MainPlayer.this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();

        if (Utils.isNetworkConnected(this)) {
            progressBar.setVisibility(View.VISIBLE);

            // The same rule as in onCreate: the item being recorded plays its playlist. Every
            // other item goes through LinkOpener with all of its fields.
            if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("") && recording) {
                playerView.setTag(recordMediaUrl);

                Helper.playMedia(MainPlayer.this, player, recordMediaUrl, headers, userAgent, "true");
            } else {
                playbackStarter.openLink(this, mediaListView, player, playerView, mediaNo, mediaName, mediaUrl, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent);
            }
        } else {
            Toast.makeText(this, getString(R.string.main_internet_connection_Error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears digitBuffer and hides the footer. Removing hideFooterTask cancels the pending
     * playItem, which is how a queued switch is cancelled.
     */
    private void hideFooter() {
        digitBuffer = "";

        footerPanel.setVisibility(View.INVISIBLE);

        if (hideFooterTask != null) {
            handler.removeCallbacks(hideFooterTask);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void ControlButton(View v) {
        if (footerPanel.getVisibility() == View.VISIBLE) {
            hideFooter();

            Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
        } else if (player.e()) {
            player.a(false);
        } else if (!player.e()) {
            player.a(true);
        } else if (mediaAdapter.getCount() > 0) {
            if (currentIndex < 0 || currentIndex >= mediaAdapter.getCount()) {
                currentIndex = 0;
            }

            playItem(currentIndex);
        }
    }

    /**
     * Callers must leave currentIndex in range, because getMediaItem is called without a check.
     * The footer shows the zero-based index, the same number typed on the remote. Each call
     * replaces the pending task, so after three quick RightButton presses from 4, only playItem(7)
     * runs.
     */
    public void showFooterInfo() {
        if (!mediaAdapter.getMediaItem(currentIndex).getLogo().equals("")) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .build();

            // The launcher icon stands in while loading, for an empty URI and on failure. Images
            // are cached in memory and on disk.
            ImageLoader.getInstance().displayImage(mediaAdapter.getMediaItem(currentIndex).getLogo(), footerLogo, options);
        } else {
            footerLogo.setImageDrawable(null);
        }

        footerMediaName.setText(String.format(Locale.getDefault(), "%d - %s", currentIndex, mediaAdapter.getMediaItem(currentIndex).getName()));

        footerDescription.setText(mediaAdapter.getMediaItem(currentIndex).getDescription());

        footerPanel.setVisibility(View.VISIBLE);

        if (hideFooterTask != null) {
            handler.removeCallbacks(hideFooterTask);
        }

        hideFooterTask = new Runnable() {
            @Override
            public void run() {
                // The delayed run posts again to the same handler. The footer hides and playItem
                // runs in a separate step on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        footerPanel.setVisibility(View.INVISIBLE);

                        playItem(currentIndex);
                    }
                });
            }
        };

        handler.postDelayed(hideFooterTask, 500);
    }

    @SuppressWarnings("UnusedParameters")
    public void LeftButton(View v) {
        if (mediaAdapter.getCount() > 0) {
            if (currentIndex > 0) {
                currentIndex--;
            } else {
                currentIndex = mediaAdapter.getCount() - 1;
            }

            showFooterInfo();
        } else {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void RightButton(View v) {
        if (mediaAdapter.getCount() > 0) {
            if (currentIndex < (mediaAdapter.getCount() - 1)) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }

            showFooterInfo();
        } else {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings({"UnusedParameters", "deprecation"})
    public void VolUpButton(View v) {
        if (audioManager != null) {
            muted = false;

            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = streamVolume;
            currentVolume = currentVolume + 1;
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
        }
    }

    @SuppressWarnings({"UnusedParameters", "deprecation"})
    public void VolDownButton(View v) {
        if (audioManager != null) {
            muted = false;

            streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = streamVolume;
            currentVolume = currentVolume - 1;
            if (currentVolume < 0) {
                currentVolume = 0;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        // After the first ready state, any configuration change, in either orientation, resets the
        // resize mode to 0.
        super.onConfigurationChanged(newConfig);

        if (screenModeEnabled) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenModeIndex = 0;
                applyScreenMode(screenModeIndex);
            } else {
                screenModeIndex = 0;
                applyScreenMode(screenModeIndex);
            }
        }
    }

    /**
     * Appends the digit and shows that index if it is below the count. Example with 25 items: "2"
     * shows 2, then "5" makes 25, which is not below 25, so the buffer resets, currentIndex goes
     * to 0 and the footer hides. A parse failure resets the same way.
     */
    public void selectByDigits(String number) {
        if (mediaAdapter.getCount() > 0) {
            digitBuffer = digitBuffer + number;

            try {
                currentIndex = Integer.parseInt(digitBuffer);

                if (currentIndex < mediaAdapter.getCount()) {
                    showFooterInfo();
                } else {
                    digitBuffer = "";
                    currentIndex = 0;

                    Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();

                    hideFooter();
                }
            } catch (Exception ignored) {
                digitBuffer = "";
                currentIndex = 0;

                Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();

                hideFooter();
            }
        } else {
            Toast.makeText(this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            RightButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            LeftButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolUpButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            VolDownButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MUTE) {
            menuMute(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            ControlButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD || keyCode == KeyEvent.KEYCODE_DVR) {
            menuRecordMode(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            player.a(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.a(false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            player.a(false);
            player.j();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            RightButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            LeftButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Example: o() returns 4000, so the target is -6000 and nothing is sought.
            long position = player.o();
            position = position - 10000;

            if (position > 0) {
                player.a(position);
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            long position = player.o();
            position = position + 10000;

            if (position < player.n()) {
                player.a(position);
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            menuExit(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK first cancels a pending switch, then closes the open menus. A null event is
            // also consumed. Any other BACK falls through to super.onKeyDown.
            if (footerPanel.getVisibility() == View.VISIBLE) {
                hideFooter();

                Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();

                return true;
            } else if (leftPanel.getVisibility() == View.VISIBLE || rightPanel.getVisibility() == View.VISIBLE) {
                hideMenus();

                return true;
            } else if (event == null) {
                hideMenus();

                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuStatus(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            selectByDigits("1");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            selectByDigits("2");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            selectByDigits("3");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            selectByDigits("4");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            selectByDigits("5");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_6) {
            selectByDigits("6");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_7) {
            selectByDigits("7");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            selectByDigits("8");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            selectByDigits("9");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            selectByDigits("0");
            return true;
        // custom remote key codes
        } else if (keyCode == 1001) {
            menuScreenMode(null);
            return true;
        } else if (keyCode == 1002) {
            menuFavorite(null);
            return true;
        } else if (keyCode == 1003) {
            // Switches the list between favorites and category view and opens all menus so the
            // result can be seen.
            FavoriteButton(null);
            showMenus();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Armed by the first menuExit press and cleared 2000 ms later by a posted runnable.
     */
    boolean exitPending = false;

    @SuppressWarnings("SpellCheckingInspection")
    private static String lastCallState;

    /**
     * When the state changes to ringing and e() returns true, this calls a(false) and shows a
     * toast. Any exception is caught and printed, so a bad broadcast cannot crash the screen.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);
                    if (state != null && !state.equals(lastCallState)) {
                        lastCallState = state;

                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            if (player != null) {
                                if (player.e()) {
                                    player.a(false);

                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Built with a handler created on the main thread, so results arrive there and can touch
     * views. Code 0 clears the record state. Code 99 only stores "PlaylistFile". Code 100 also
     * switches playback to it under the conditions below.
     */
    private class RecordResultReceiver extends ResultReceiver {
        RecordResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (resultCode == 0) {
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";

                recordButton.setImageResource(R.drawable.ic_fiber_dvr_black_24dp);
            } else if (resultCode == 99) {
                if (recording) {
                    // Storing the path is enough for a later playItem of this item to play the
                    // recorded playlist.
                    recordMediaUrl = resultData.getString("PlaylistFile");
                }
            } else if (resultCode == 100) {
                // Switches only for the item being recorded, while e() returns false and paused is
                // false. menuRecordMode leaves exactly that state when it starts a recording.
                if (recording && recordMediaNo.equals(mediaNo) && !player.e() && !paused) {
                    recordMediaUrl = resultData.getString("PlaylistFile");

                    playerView.setTag(recordMediaUrl);

                    Helper.playMedia(MainPlayer.this, player, recordMediaUrl, headers, userAgent, "true");
                }
            }
        }
    }
}
