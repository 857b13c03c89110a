/*
 * Saves the string returned by FirebaseInstanceId.a().d() under "fcmToken" in the private "DB"
 * preferences, then, only when a stored boolean flag is true, posts it to the SSL server's
 * register.php together with the locale, the Unix time in seconds and the time-zone offset. The
 * post runs on a new thread, so a() returns right after the local save, and any exception on that
 * thread is only printed.
 */
package com.mirevex.app.firebase;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mirevex.app.R;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.Utils;

import java.util.HashMap;
import java.util.Locale;

public class InstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void a() {
        final String token = FirebaseInstanceId.a().d();

        // The token is stored even when the flag below is false and nothing is sent; apply()
        // writes the change in the background.
        SharedPreferences sharedPreferences = getSharedPreferences("DB", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fcmToken", token);
        editor.apply();

        // The flag's key is the text of the license_agreement_LastUpdate resource, and it defaults
        // to false, so a missing key skips the upload.
        if (sharedPreferences.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> postData = new HashMap<>();
                        postData.put("Locale", Locale.getDefault().toString());
                        // Milliseconds are divided down to whole seconds, e.g. 1500000000999 ms
                        // becomes "1500000000".
                        postData.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                        postData.put("TimeZone", Utils.getTimeZoneOffset());
                        postData.put("Token", token);

                        String result = new HttpClient().request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/register.php", postData, null, null);

                        // Tries the SSL server once more only when the first request returns
                        // "error"; the token never goes to the non-SSL server. An exception from
                        // the first request skips the retry.
                        if (result.equals("error"))
                            new HttpClient().request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/register.php", postData, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
