/*
 * Shows the launch screen, which holds the app behind a stored license acceptance and four runtime
 * permissions and contacts the server before opening Main. Once both checks pass, onCreate reads
 * the cached device identity and settings from the "DB" preferences. A worker thread then makes
 * two requests: the first may replace the stored AccountType string, and the second posts device
 * details. The reply is handled on the main thread through handler. There it is saved to
 * preferences and picks one of three outcomes: an update prompt, Main, or a server-error dialog.
 * The running flag, cleared in onDestroy, keeps a late reply from opening screens for a destroyed
 * activity.
 */
package com.mirevex.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SplashScreen extends Activity {
    /**
     * Set true in onCreate and false in onDestroy. The reply callback checks it before any dialog
     * or activity start, so a reply that arrives after destruction only saves preferences.
     */
    private boolean running = false;

    private SharedPreferences preferences;
    /**
     * Created on the main thread, so Runnables posted to it from the worker thread run where
     * dialogs and activity starts are allowed.
     */
    private Handler handler;

    /**
     * Identity from an earlier successful reply; 0 and "" mean none is stored yet. It is sent with
     * the request, and together with mediaServerUrl it decides whether a failed request can still
     * fall through to Main.
     */
    private long deviceNo;
    private String deviceHash;

    private String model;
    private String fcmToken;

    private String osLanguage;
    private String osVersion;

    /**
     * Used only to judge whether an earlier reply was saved completely. The fresh value from the
     * reply goes straight into preferences, not into this field.
     */
    private String mediaServerUrl;

    // Guncelleme durumu
    private boolean updateStatus;
    /**
     * Filled from the reply. An empty string makes the update button open Main instead of a view
     * intent.
     */
    private String updateServer;
    private String updateMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any work, so the callback posted later treats the activity as live until
        // onDestroy runs.
        running = true;

        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);

        // The flag's key is a string resource, so changing that resource's text makes every user
        // accept again: the new key is absent and reads false.
        if (preferences.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {
            // All four permissions must be granted. If any one is missing, the user goes to
            // PermissionSettings and no request is made.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                deviceNo = preferences.getLong("DeviceNo", 0);
                deviceHash = preferences.getString("DeviceHash", "");

                model = Build.MODEL;
                fcmToken = preferences.getString("fcmToken", "");

                osLanguage = Locale.getDefault().toString();
                osVersion = Build.VERSION.RELEASE;

                mediaServerUrl = preferences.getString("MediaServerUrl", "");

                // Created here on the UI thread before the worker starts, because the worker posts
                // its result to it.
                handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Veri
                        String data = (new HttpClient()).request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/data.php", null, null, null);
                        // The stored AccountType is replaced only when the result is neither ""
                        // nor "error" and differs from the stored value, or from the resource
                        // default when nothing is stored. A change also resets LastUpdate to 0.
                        if (!data.equals("") && !data.equals("error") && !data.equals(preferences.getString("AccountType", getString(R.string.account_Type)))) {
                            SharedPreferences.Editor preferencesEditor = preferences.edit();

                            preferencesEditor.putString("AccountType", data);
                            preferencesEditor.putLong("LastUpdate", 0);

                            // commit writes synchronously on this worker thread, so the new
                            // AccountType is in place before getAccountTypeMatch reads it a few
                            // lines below. Its result only drives a log line.
                            if (preferencesEditor.commit()) {
                                Log.i("export", "ok");
                            }
                        }


                        // Form fields for the second request. Model, OS language and OS version
                        // are added only when non-null; every other field is always sent.
                        HashMap<String, String> postParams = new HashMap<>();

                        postParams.put("DeviceNo", String.valueOf(deviceNo));
                        postParams.put("DeviceHash", deviceHash);

                        postParams.put("fcmToken", fcmToken);

                        // "1" when a device account email, or its domain part, hashes into the
                        // AccountType just stored; otherwise "0".
                        postParams.put("type", Utils.getAccountTypeMatch(SplashScreen.this));

                        if (model != null) {
                            postParams.put("model", model);
                        }

                        if (osLanguage != null) {
                            postParams.put("oslanguage", osLanguage);
                        }

                        if (osVersion != null) {
                            postParams.put("osversion", osVersion);
                        }

                        postParams.put("applanguage", getString(R.string.app_language));
                        postParams.put("appversion", getString(R.string.app_version));

                        // A signed offset such as "+03:00".
                        postParams.put("timezone", Utils.getTimeZoneOffset());

                        // Cihazi baslat (init veya synch)
                        final String response = (new HttpClient()).request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/baslat.php", postParams, null, null);

                        // All reply handling runs on the main thread. The response is final so
                        // that this Runnable can capture it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // "" and "error" count as a failed request and go to the else
                                // branch at the end.
                                if (!response.equals("") && !response.equals("error")) {
                                    try {
                                        // A missing key or a wrong type in the JSON throws before
                                        // apply is reached, so the catch runs and a partial reply
                                        // saves nothing.
                                        JSONObject responseObject = new JSONObject(response);

                                        updateStatus = responseObject.getBoolean("updateStatus");
                                        updateServer = responseObject.getString("updateServer");
                                        updateMessage = responseObject.getString("updateMessage");

                                        SharedPreferences.Editor preferencesEditor = preferences.edit();

                                        preferencesEditor.putLong("DeviceNo", responseObject.getLong("DeviceNo"));
                                        preferencesEditor.putString("DeviceHash", responseObject.getString("DeviceHash"));

                                        // With isRemoveAds set, AdsCount is zeroed and both ad
                                        // flags are forced off, but the three ID strings are still
                                        // copied from the reply. Otherwise all six values come
                                        // from the reply.
                                        if (preferences.getBoolean("isRemoveAds", false)) {
                                            preferencesEditor.putInt("AdsCount", 0);
                                            preferencesEditor.putString("AdMobPublisherId", responseObject.getString("AdMobPublisherId"));
                                            preferencesEditor.putBoolean("AdMobBannerAds", false);
                                            preferencesEditor.putString("AdMobBannerAdUnitId", responseObject.getString("AdMobBannerAdUnitId"));
                                            preferencesEditor.putBoolean("AdMobInterstitialAds", false);
                                            preferencesEditor.putString("AdMobInterstitialAdUnitId", responseObject.getString("AdMobInterstitialAdUnitId"));
                                        } else {
                                            preferencesEditor.putInt("AdsCount", responseObject.getInt("AdsCount"));
                                            preferencesEditor.putString("AdMobPublisherId", responseObject.getString("AdMobPublisherId"));
                                            preferencesEditor.putBoolean("AdMobBannerAds", responseObject.getBoolean("AdMobBannerAds"));
                                            preferencesEditor.putString("AdMobBannerAdUnitId", responseObject.getString("AdMobBannerAdUnitId"));
                                            preferencesEditor.putBoolean("AdMobInterstitialAds", responseObject.getBoolean("AdMobInterstitialAds"));
                                            preferencesEditor.putString("AdMobInterstitialAdUnitId", responseObject.getString("AdMobInterstitialAdUnitId"));
                                        }

                                        preferencesEditor.putString("MediaServerUrl", responseObject.getString("MediaServerUrl"));
                                        preferencesEditor.putString("ReportServerUrl", responseObject.getString("ReportServerUrl"));

                                        // apply writes to disk in the background, but the
                                        // in-memory values change at once, so Main reading the
                                        // same preferences file sees them.
                                        preferencesEditor.apply();

                                        // Preferences are saved even when the activity is already
                                        // destroyed; only the UI steps are skipped.
                                        if (running) {
                                            // When the reply asks for an update, its message is
                                            // shown in a dialog. Otherwise the app goes straight
                                            // to Main.
                                            if (updateStatus) {
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashScreen.this);

                                                alertDialog.setTitle(R.string.app_name);
                                                alertDialog.setMessage(updateMessage);
                                                alertDialog.setCancelable(true);

                                                alertDialog.setPositiveButton(getString(R.string.main_Update),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                                                // A non-empty updateServer is opened as a URI with
                                                                // ACTION_VIEW; an empty one opens Main. Either way
                                                                // this activity finishes.
                                                                if (!updateServer.equals("")) {
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                    intent.setData(Uri.parse(updateServer));
                                                                    startActivity(intent);
                                                                } else {
                                                                    startActivity(new Intent(SplashScreen.this, Main.class));
                                                                }

                                                                finish();
                                                            }
                                                        });

                                                // "Not now" and cancelling (back press, since the
                                                // dialog is cancelable) both just finish, so Main is
                                                // not opened on these paths.
                                                alertDialog.setNegativeButton(getString(R.string.main_NotNow),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                                                finish();
                                                            }
                                                        });

                                                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialogInterface) {
                                                        finish();
                                                    }
                                                });

                                                alertDialog.show();
                                            } else {
                                                startActivity(new Intent(SplashScreen.this, Main.class));
                                                finish();
                                            }
                                        }

                                    } catch (Exception e) {
                                        // Falls back to Main only when a cached identity and media
                                        // URL from an earlier run exist, for example deviceNo 42
                                        // with a non-empty hash and URL. Otherwise a toast is
                                        // shown. finish runs whether or not the activity is still
                                        // running.
                                        if (running) {
                                            if (deviceNo > 0 && !deviceHash.equals("") && !mediaServerUrl.equals("")) {
                                                startActivity(new Intent(SplashScreen.this, Main.class));
                                            } else {
                                                Toast.makeText(SplashScreen.this, getString(R.string.main_ErrorOccurred), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        finish();
                                    }
                                } else {
                                    // The same cache test as in the catch. Without a cache, the
                                    // user gets a retry dialog instead of Main.
                                    if (running) {
                                        if (deviceNo > 0 && !deviceHash.equals("") && !mediaServerUrl.equals("")) {
                                            startActivity(new Intent(SplashScreen.this, Main.class));
                                            finish();
                                        } else {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashScreen.this);
                                            alertDialog.setTitle(R.string.servererror_Title);
                                            alertDialog.setMessage(R.string.servererror_Message);
                                            alertDialog.setCancelable(true);

                                            alertDialog.setPositiveButton(R.string.servererror_TryAgain,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                                            // Relaunches this activity, so onCreate reruns both
                                                            // checks and both requests from the start.
                                                            startActivity(new Intent(SplashScreen.this, SplashScreen.class));
                                                            finish();
                                                        }
                                                    });

                                            alertDialog.setNegativeButton(R.string.servererror_Cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                                            finish();
                                                        }
                                                    });

                                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialogInterface) {
                                                    finish();
                                                }
                                            });

                                            alertDialog.show();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // Finishing removes the splash from the back stack behind the permission screen.
                startActivity(new Intent(this, PermissionSettings.class));
                finish();
            }
        } else {
            // Without acceptance, only the dialog is shown; nothing is read or sent.
            showLicenseAgreement();
        }
    }

    /**
     * Stores the flag under the same resource key that onCreate checks, then relaunches so the new
     * instance takes the accepted path.
     */
    private void acceptLicense() {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        preferencesEditor.apply();

        startActivity(new Intent(this, SplashScreen.class));
        finish();
    }

    /**
     * The dialog cannot be cancelled, so the back key cannot dismiss it. Only Continue, which
     * accepts, or Exit, which finishes, closes it.
     */
    private void showLicenseAgreement() {
        final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                acceptLicense();
            }
        };

        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.license_agreement_Title));
        builder.setView(R.layout.dialog_license_agreement);
        builder.setPositiveButton(getString(R.string.license_agreement_Continue), retryListener);
        builder.setNegativeButton(getString(R.string.license_agreement_Exit), cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();

        // The custom view is inflated during show(), so this lookup must come after it. The null
        // check covers a layout without that id.
        TextView message = (TextView) dialog.findViewById(R.id.message);
        if (message != null) {
            message.setText(getString(R.string.license_agreement_Message));

            // Each call turns the matching text inside the message into a link to the given page.
            addPolicyLink(message, getString(R.string.license_agreement_PrivacyPolicy), getString(R.string.app_website) + "/privacy_policy.html");
            addPolicyLink(message, getString(R.string.license_agreement_TermsOfUse), getString(R.string.app_website) + "/terms_and_conditions.html");
        }
    }

    /**
     * linkText is compiled as a regular expression, so regex metacharacters in the resource change
     * what matches. Every match becomes a link, and the transform filter ignores the matched text
     * and always returns linkUrl. For example, the privacy text maps to the website plus
     * "/privacy_policy.html".
     */
    private void addPolicyLink(TextView textView, String linkText, final String linkUrl) {
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return linkUrl;
            }
        };

        Linkify.addLinks(textView, Pattern.compile(linkText), null, null, transformFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared after super, so pending reply callbacks skip all their UI steps.
        running = false;
    }
}
