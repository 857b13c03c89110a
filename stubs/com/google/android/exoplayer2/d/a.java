// Stand-in for the ExoPlayer media player (plain, not the real engine): the adaptive track selection; a.a_2 is its factory, built on a bandwidth meter.
package com.google.android.exoplayer2.d;

import com.google.android.exoplayer2.upstream.i;

public final class a {
    public static final class a_2 {
        /**
         * The bandwidth meter is ignored, and no adaptive selection is ever built.
         */
        public a_2(i bandwidthMeter) {
        }
    }
}
