// Stand-in for the ExoPlayer media player (plain, not the real engine): the track selection array type named in the listener.
package com.google.android.exoplayer2.d;

public final class g {
}
