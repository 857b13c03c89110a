// Stand-in for the ExoPlayer media player (plain, not the real engine): the timeline type named in the listener.
package com.google.android.exoplayer2;

public final class ad {
}
