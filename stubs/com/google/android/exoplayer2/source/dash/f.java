// Stand-in for the ExoPlayer media player (plain, not the real engine): the DASH chunk source; f.a is its factory,
// holding the data source factory the chunks are read with.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.k;

public final class f {
    public static final class a {
        final k factory;

        public a(k dataSourceFactory) {
            factory = dataSourceFactory;
        }
    }
}
