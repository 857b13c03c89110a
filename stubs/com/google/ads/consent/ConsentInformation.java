// Stand-in for the consent SDK's consent information: plain, answers the status stored in SharedPreferences
// (UNKNOWN at first) and treats the request location as unknown, so e() is true and the app asks for consent.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ConsentInformation", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // publisherIds are ignored and no request is made: the listener always gets the stored
        // status and never onFailedToUpdateConsentInfo, while the SDK fetches status and providers
        // over the network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConsentInfoUpdated(f());
            }
        });
    }

    // request location in the EEA or unknown
    public boolean e() {
        return true;
    }

    public List<AdProvider> c() {
        return Arrays.asList(
                new AdProvider("1", "Ad Network 1", "http://localhost:8089/privacy/1"),
                new AdProvider("2", "Ad Network 2", "http://localhost:8089/privacy/2"));
    }

    public ConsentStatus f() {
        return ConsentStatus.valueOf(preferences.getString("ConsentStatus", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("ConsentStatus", consentStatus.name()).apply();
    }
}
