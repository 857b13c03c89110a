// Stand-in for the ExoPlayer media player (plain, not the real engine): a media source, the Uri a factory made it for
// and the data source factory that opens it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.k;

public class a_2 {
    /**
     * Stored only; ExoPlayer's sources load the media.
     */
    public final Uri uri;
    public final k factory;

    public a_2(Uri uri, k factory) {
        this.uri = uri;
        this.factory = factory;
    }
}
