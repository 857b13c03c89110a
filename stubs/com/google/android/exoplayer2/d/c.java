// Stand-in for the ExoPlayer media player (plain, not the real engine): the track selector handed to the player factory.
package com.google.android.exoplayer2.d;

public final class c {
    /**
     * The factory is dropped, and no track is ever selected.
     */
    public c(a.a_2 trackSelectionFactory) {
    }
}
