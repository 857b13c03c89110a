// Stand-in for the ExoPlayer media player (plain, not the real engine): the error a listener gets when the media cannot be opened or read.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /**
     * Carries no type, unlike the library's exception, whose type field tells source, renderer and
     * unexpected errors apart.
     */
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
