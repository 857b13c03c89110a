// Stand-in for the ExoPlayer media player (plain, not the real engine): the player factory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.d.c;

public final class i {
    public static ac a(Context context, c trackSelector) {
        // Both arguments are ignored, unlike the library's factory, which builds renderers from
        // the context and hands the selector to the player.
        return new ac();
    }
}
