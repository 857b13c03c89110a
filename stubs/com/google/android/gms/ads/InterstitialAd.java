// Stand-in for the AdMob SDK's interstitial: plain, a request answers loaded on the main looper; show()
// answers closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Always loads; AdMob may report onAdFailedToLoad instead.
        handler.post(new Runnable() {
            public void run() {
                loaded = true;
                if (adListener != null)
                    adListener.a();
            }
        });
    }

    // loaded
    public boolean a() {
        return loaded;
    }

    // show
    public void b() {
        loaded = false;
        // Shows nothing; AdMob displays a full-screen ad first.
        handler.post(new Runnable() {
            public void run() {
                if (adListener != null)
                    adListener.c();
            }
        });
    }
}
