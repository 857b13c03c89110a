// Stand-in for the AdMob SDK's ad request and its builder: plain, carries nothing to a server.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class a {
        // network extras for an adapter (e.g. "npa"); there is no network here
        public a a(Class<?> adapterClass, Bundle extras) {
            // Extras are dropped; AdMob's builder keeps them.
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
