// Stand-in for the ExoPlayer media player (plain, not the real engine): the bandwidth meter.
package com.google.android.exoplayer2.upstream;

/**
 * Empty; ExoPlayer's bandwidth meter measures transfer rates.
 */
public final class i {
}
