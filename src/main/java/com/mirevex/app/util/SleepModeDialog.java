/*
 * Shows a dialog where the user types a whole number that is passed as the "Time" extra to
 * SleepModeService. Either button first stops any running SleepModeService, so the dialog both
 * restarts and cancels a timer.
 */
package com.mirevex.app.util;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mirevex.app.R;
import com.mirevex.app.service.SleepModeService;

public class SleepModeDialog {
    /**
     * Holds the latest dialog so the button listeners can dismiss it; each show call replaces it.
     */
    private static AlertDialog dialog;

    public static void show(final Context context) {
        SleepModeDialog.dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.sleepmode_message_Title)).setView(R.layout.dialog_sleepmode).create();
        SleepModeDialog.dialog.show();
        // The views are looked up only after show(), because the dialog's layout is not inflated
        // until then; if any is missing, the buttons stay without listeners.
        Button setButton = (Button) SleepModeDialog.dialog.findViewById(R.id.setButton);
        Button cancelButton = (Button) SleepModeDialog.dialog.findViewById(R.id.cancelButton);
        final EditText timeInput = (EditText) SleepModeDialog.dialog.findViewById(R.id.closingTime);
        if (setButton != null && cancelButton != null && timeInput != null) {
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The running timer is stopped before parsing, so any input cancels it. For
                    // example "30" restarts the timer with 30, while "0", "-5", an empty field or
                    // "abc" leave it cancelled and show the cancel message.
                    context.stopService(new Intent(context, SleepModeService.class));
                    final int time;
                    try {
                        time = Integer.parseInt(timeInput.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
                        SleepModeDialog.dialog.dismiss();
                        return;
                    }
                    if (time > 0) {
                        Intent sleepService = new Intent(context, SleepModeService.class);
                        sleepService.putExtra("Time", time);
                        context.startService(sleepService);
                        Toast.makeText(context, context.getString(R.string.sleepmode_message_Ok, String.valueOf(time)), Toast.LENGTH_SHORT).show();
                        SleepModeDialog.dialog.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
                        SleepModeDialog.dialog.dismiss();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel stops the service whether or not a timer was running.
                    context.stopService(new Intent(context, SleepModeService.class));
                    Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel), Toast.LENGTH_SHORT).show();
                    SleepModeDialog.dialog.dismiss();
                }
            });
        }
    }
}
