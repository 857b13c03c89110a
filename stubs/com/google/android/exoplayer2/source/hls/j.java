// Stand-in for the ExoPlayer media player (plain, not the real engine): the HLS media source; j.a is its factory.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.a_2;
import com.google.android.exoplayer2.upstream.k;

public final class j extends a_2 {
    private j(Uri uri, k factory) {
        super(uri, factory);
    }

    public static final class a {
        private final k factory;

        public a(k dataSourceFactory) {
            factory = dataSourceFactory;
        }

        public j a(Uri uri) {
            // Nothing is loaded here; ExoPlayer's HLS source fetches the playlists at this Uri.
            return new j(uri, factory);
        }
    }
}
