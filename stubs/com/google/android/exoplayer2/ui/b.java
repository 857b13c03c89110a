// Stand-in for the ExoPlayer media player (plain, not the real engine): the player controls; b.b_2 is told when they
// show (View.VISIBLE) or hide (View.GONE).
package com.google.android.exoplayer2.ui;

public final class b {
    public interface b_2 {
        void a(int visibility);
    }
}
