// Stand-in for the ExoPlayer media player (plain, not the real engine): the player view, a plain (black) frame for
// layouts. Its controls are a shown/hidden state: a tap toggles them while they are in use (setUseController or
// use_controller in the layout), a show timeout above 0 hides them again, and the visibility listener is told each change.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ac;

public class PlayerView extends FrameLayout {
    private ac player;
    private b.b_2 visibilityListener;
    private boolean useController = true;
    private boolean controllerShown;
    private int showTimeoutMs = 5000;
    private int resizeMode;
    private final Runnable hideTask = this::hideController;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
            if (attrs.getAttributeName(i).equals("use_controller"))
                useController = attrs.getAttributeBooleanValue(i, true);
    }

    public void setPlayer(ac player) {
        // Only stored: nothing is rendered, whereas ExoPlayer's view draws the player's video onto
        // a surface.
        this.player = player;
    }

    public void setResizeMode(int resizeMode) {
        // Stored but never read, so it changes no layout, unlike ExoPlayer's view, which scales
        // the video by it.
        this.resizeMode = resizeMode;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController)
            hideController();
    }

    public void setControllerShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public void setControllerVisibilityListener(b.b_2 listener) {
        visibilityListener = listener;
    }

    /** showController */
    public void a() {
        if (!useController)
            return;
        removeCallbacks(hideTask);
        if (showTimeoutMs > 0)
            postDelayed(hideTask, showTimeoutMs);
        setControllerShown(true);
    }

    private void hideController() {
        removeCallbacks(hideTask);
        setControllerShown(false);
    }

    private void setControllerShown(boolean shown) {
        if (shown == controllerShown)
            return;
        controllerShown = shown;
        if (visibilityListener != null)
            visibilityListener.a(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return false;
        if (controllerShown)
            hideController();
        else
            a();
        return true;
    }
}
