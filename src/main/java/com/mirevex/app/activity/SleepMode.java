/*
 * Shows its layout fullscreen and finishes itself whenever it stops being visible, so returning to
 * the app never finds this screen left over.
 */
package com.mirevex.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mirevex.app.R;
import com.mirevex.app.util.Utils;

/**
 * Shown alone (its starters clear the task) when the sleep timer ends or the user data has been
 * cleared: tells that the app has gone to sleep and closes the app when the user leaves it.
 */
public class SleepMode extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleepmode);
        Utils.setFullscreen(true, getWindow());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing here rather than on a back press also covers leaving by the home key or a task
        // switch.
        finish();
    }
}
