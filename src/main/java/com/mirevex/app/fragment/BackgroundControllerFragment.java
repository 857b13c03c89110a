/*
 * Shows a control bar for BackgroundPlayer with the media name and full title, and hides it when
 * the player reports "stopped". onResume registers a receiver for the package-scoped
 * ".receiver.backgroundPlayerStatus" action and then fills the views from BackgroundPlayer's
 * static fields, because broadcasts sent while paused are not received; onPause unregisters it.
 * onCreateView must run before either, since the receiver and UpdateUI write to the views it looks
 * up. The bar's button stops the service and hides the bar itself, without waiting for a
 * broadcast.
 */
package com.mirevex.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevex.app.R;
import com.mirevex.app.playertype.BackgroundPlayer;
import com.mirevex.app.util.Utils;

public class BackgroundControllerFragment extends Fragment {

    private TextView mediaName, description;
    private RelativeLayout backgroundControllerRelativeLayout;

    /**
     * Only the exact value "stopped" hides the bar; any other "Status" value shows it.
     */
    BroadcastReceiver backgroundControllerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getStringExtra("Status").equals("stopped"))
                backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
            else
                backgroundControllerRelativeLayout.setVisibility(View.GONE);

            // The texts update even on "stopped", so the hidden views keep the last values sent.
            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("FullTitle"));
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);

        backgroundControllerRelativeLayout = root.findViewById(R.id.BackgroundControllerRelativeLayout);

        ImageButton playButton = root.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() is null once the fragment is detached; the bar is hidden in either
                // case.
                Context context = getContext();
                if (context != null)
                    context.stopService(new Intent(getContext(), BackgroundPlayer.class));

                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }
        });

        mediaName = root.findViewById(R.id.MediaName);
        description = root.findViewById(R.id.Description);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
            // Registered here and removed in onPause, so status updates reach the views only while
            // the fragment is resumed.
            context.registerReceiver(backgroundControllerBroadcastReceiver, intentFilter);

            // Catches up on playback that started or changed while no receiver was registered.
            UpdateUI(context);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        // Unregistering the fragment's receiver
        if (context != null) try {
            context.unregisterReceiver(backgroundControllerBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void UpdateUI(Context context) {
        // Reads BackgroundPlayer's static mediaName and fullTitle directly, so the bar shows
        // whatever the service last assigned to them.
        if (Utils.isServiceRunning(context, BackgroundPlayer.class)) {
            mediaName.setText(com.mirevex.app.playertype.BackgroundPlayer.mediaName);
            description.setText(com.mirevex.app.playertype.BackgroundPlayer.fullTitle);
            backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
        } else
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
    }
}
