// Stand-in for the ExoPlayer media player (plain, not the real engine): the DASH media source; c.c_2 is its factory,
// given the chunk source factory and the data source factory the manifest is read with.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.a_2;
import com.google.android.exoplayer2.upstream.k;

public final class c extends a_2 {
    public final f.a chunkSourceFactory;

    private c(Uri uri, k factory, f.a chunkSourceFactory) {
        super(uri, factory);
        this.chunkSourceFactory = chunkSourceFactory;
    }

    public static final class c_2 {
        private final f.a chunkSourceFactory;
        private final k factory;

        public c_2(f.a chunkSourceFactory, k manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            factory = manifestDataSourceFactory;
        }

        public c a(Uri uri) {
            // Nothing is loaded here; ExoPlayer's DASH source fetches and parses the manifest at
            // this Uri.
            return new c(uri, factory, chunkSourceFactory);
        }
    }
}
