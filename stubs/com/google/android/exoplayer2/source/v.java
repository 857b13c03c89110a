// Stand-in for the ExoPlayer media player (plain, not the real engine): the track group array type named in the listener.
package com.google.android.exoplayer2.source;

/**
 * Empty; ExoPlayer's track group array holds track groups.
 */
public final class v {
}
