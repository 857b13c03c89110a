// Stand-in for the ExoPlayer media player (plain, not the real engine): the http data source factory, with the user
// agent and the request properties it is given (c() hands back the factory itself to add them to).
package com.google.android.exoplayer2.upstream;

public final class m extends k {
    public m(String userAgent) {
        super(null, userAgent);
    }

    /** request properties */
    public m c() {
        return this;
    }

    /** sets a request property */
    public void a(String name, String value) {
        requestProperties.put(name, value);
    }
}
