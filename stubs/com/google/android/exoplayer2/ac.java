// Stand-in for the ExoPlayer media player (plain, not the real engine): the player.
// prepare opens what the media source names on a background thread and tells the listeners, on the
// main Looper, state 3 (ready) once it can read it or onPlayerError when it cannot. A playlist that
// ends (#EXT-X-ENDLIST) gets the sum of its #EXTINF lengths as duration and reaches state 4 (ended)
// after playing that long; other media plays on until stopped. No picture or sound is produced.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.a_2;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ac {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<v.b> listeners = new CopyOnWriteArrayList<>();
    private int run;
    private int state = 1;
    private boolean playWhenReady;
    private long position;
    private long since;
    private long duration = -1;
    private final Runnable endTask = () -> {
        mark();
        state = 4;
        tell(playWhenReady, 4);
    };

    public void a(v.b listener) {
        listeners.add(listener);
    }

    /** prepare */
    public void a(final a_2 source) {
        final int thisRun = ++run;
        setState(2);
        position = 0;
        duration = -1;
        new Thread(() -> {
            Exception failure = null;
            long length = -1;
            try (InputStream in = source.factory.a(source.uri)) {
                byte[] buffer = new byte[65536];
                int count = 0, n;
                // A playlist is read whole (up to the buffer); other media only its first bytes.
                while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0) {
                    count += n;
                    if (count >= 7 && !new String(buffer, 0, 7, "UTF-8").equals("#EXTM3U"))
                        break;
                }
                if (count == 0)
                    throw new java.io.IOException("no media data at " + source.uri);
                // A playlist longer than 64 KiB loses its tail, so its #EXT-X-ENDLIST goes unseen
                // and it counts as unending, unlike the library, which parses the whole playlist.
                length = playlistLength(new String(buffer, 0, count, "UTF-8"));
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            final long ms = length;
            handler.post(() -> {
                if (thisRun != run)
                    return;
                if (error != null) {
                    setState(1);
                    handler.post(() -> {
                        for (v.b l : listeners)
                            l.a(new ExoPlaybackException(error));
                    });
                } else {
                    duration = ms;
                    setState(3);
                }
            });
        }).start();
    }

    private static long playlistLength(String text) {
        if (!text.startsWith("#EXTM3U") || !text.contains("#EXT-X-ENDLIST"))
            return -1;
        double seconds = 0;
        Matcher m = Pattern.compile("#EXTINF:\\s*([0-9.]+)").matcher(text);
        while (m.find())
            seconds += Double.parseDouble(m.group(1));
        return (long) (seconds * 1000);
    }

    /** setPlayWhenReady */
    public void a(boolean play) {
        if (play == playWhenReady)
            return;
        mark();
        playWhenReady = play;
        schedule();
        tell(play, state);
    }

    /** getPlayWhenReady */
    public boolean e() {
        return playWhenReady;
    }

    /** seekTo */
    public void a(long ms) {
        mark();
        position = ms;
        schedule();
    }

    /** getCurrentPosition */
    public long o() {
        long now = position + (state == 3 && playWhenReady ? SystemClock.uptimeMillis() - since : 0);
        return duration > 0 ? Math.min(now, duration) : now;
    }

    /** getDuration, -1 when unknown */
    public long n() {
        // An unknown duration is -1 here, while the library gives C.TIME_UNSET.
        return duration;
    }

    /** stop */
    public void j() {
        run++;
        setState(1);
    }

    /** release */
    public void i() {
        j();
        listeners.clear();
    }

    private void mark() {
        position = o();
        since = SystemClock.uptimeMillis();
    }

    private void setState(int newState) {
        if (newState == state)
            return;
        mark();
        state = newState;
        schedule();
        tell(playWhenReady, newState);
    }

    private void schedule() {
        handler.removeCallbacks(endTask);
        if (state == 3 && playWhenReady && duration > 0)
            handler.postDelayed(endTask, Math.max(0, duration - o()));
    }

    private void tell(final boolean play, final int newState) {
        for (v.b l : listeners)
            l.a(play, newState);
    }
}
