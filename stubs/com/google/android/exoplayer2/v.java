// Stand-in for the ExoPlayer media player (plain, not the real engine): the player's event listener (v.b).
// Every event has an empty default, so a listener overrides only what it needs.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.d.g;

public interface v {
    interface b {
        /** timeline changed */
        default void a(ad timeline, Object manifest, int reason) {}
        /** tracks changed */
        default void a(com.google.android.exoplayer2.source.v trackGroups, g trackSelections) {}
        /** loading changed */
        default void a(boolean isLoading) {}
        /** state changed: 1 idle, 2 buffering, 3 ready, 4 ended */
        default void a(boolean playWhenReady, int playbackState) {}
        /** repeat mode changed */
        default void a_(int repeatMode) {}
        /** shuffle mode changed */
        default void b(boolean shuffleModeEnabled) {}
        /** the media could not be played */
        default void a(ExoPlaybackException error) {}
        /** position discontinuity */
        default void b(int reason) {}
        /** playback parameters changed */
        default void a(t playbackParameters) {}
        /** seek processed */
        default void a() {}
    }
}
