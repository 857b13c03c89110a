// Stand-in for the ExoPlayer media player (plain, not the real engine): the rtmp data source factory (no user agent,
// no request properties; the stream is opened as a plain socket to its host).
package com.google.android.exoplayer2.c.a;

import com.google.android.exoplayer2.upstream.k;

public final class b extends k {
    public b() {
        super(null, null);
    }
}
