/*
 * Gate screen for three permission groups: account access, phone state, and storage (read and
 * write together). Each checkbox mirrors one group. Tapping an unchecked box asks the platform for
 * the permission with request code 1, and onResume reads the real grants back into the boxes. Once
 * all three groups are granted, the activity starts SplashScreen and finishes. Denials show a
 * snackbar that hides the list, and can reveal a button that opens the app's system settings page.
 */
package com.mirevex.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.mirevex.app.R;
import com.mirevex.app.util.Utils;

public class PermissionSettings extends AppCompatActivity {
	private Button             applicationSettingsButton;
	/**
	 * A box that is checked is also disabled, so a granted permission cannot be tapped again. The
	 * storage box stands for both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
	 */
	private CheckBox           getAccountsCheckBox, readPhoneStateCheckBox, writeSdCardCheckBox;
	private ScrollView         permissionScrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissionsettings);
		Utils.setFullscreen(true, getWindow());
		
		final ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when the theme has no action bar, hence the check;
		// elevation 0 removes its shadow.
		if (actionBar != null)
			actionBar.setElevation(0);
		
		applicationSettingsButton = findViewById(R.id.applicationSettings);
		applicationSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				// Opens the system app-details page for this package, the only place to grant a
				// permission denied with "never ask again". The flags start it in a new task and
				// keep it out of history and recents. A failure to start it, such as no activity
				// handling the intent, is only logged.
				try {
					intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		getAccountsCheckBox = findViewById(R.id.GetAccounts);
		getAccountsCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The box is unchecked right after the request because the answer comes back
				// asynchronously. The activity resumes when the system dialog closes, and
				// updatePermissionState then sets the real state.
				if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(PermissionSettings.this, new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
					getAccountsCheckBox.setChecked(false);
				} else {
					getAccountsCheckBox.setEnabled(false);
					getAccountsCheckBox.setChecked(true);
				}
			}
		});
		
		readPhoneStateCheckBox = findViewById(R.id.ReadPhoneState);
		readPhoneStateCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(PermissionSettings.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
					readPhoneStateCheckBox.setChecked(false);
				} else {
					readPhoneStateCheckBox.setEnabled(false);
					readPhoneStateCheckBox.setChecked(true);
				}
			}
		});
		
		writeSdCardCheckBox = findViewById(R.id.WriteSdCard);
		writeSdCardCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Storage needs two grants, asked for one per tap: write first, read on a later
				// tap. For example, with write granted and read not, the second branch requests
				// READ_EXTERNAL_STORAGE and the box stays unchecked.
				if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(PermissionSettings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
					writeSdCardCheckBox.setChecked(false);
				} else if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(PermissionSettings.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
					writeSdCardCheckBox.setChecked(false);
				} else {
					writeSdCardCheckBox.setEnabled(false);
					writeSdCardCheckBox.setChecked(true);
				}
			}
		});
		
		permissionScrollView = findViewById(R.id.applicationPermission);
		// Runs on every creation, so the list starts hidden until the user taps OK.
		showPermissionSnackbar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks on every resume so grants made in the dialog or the settings page show up;
		// this call may finish the activity.
		updatePermissionState();
	}
	
	/**
	 * Syncs the boxes to the current grants, then either moves on or decides whether to offer the
	 * settings button. A missing grant only unchecks a box and does not re-enable it.
	 */
	private void updatePermissionState() {
		if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
			getAccountsCheckBox.setChecked(false);
		else {
			getAccountsCheckBox.setEnabled(false);
			getAccountsCheckBox.setChecked(true);
		}
		if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			readPhoneStateCheckBox.setChecked(false);
		else {
			readPhoneStateCheckBox.setEnabled(false);
			readPhoneStateCheckBox.setChecked(true);
		}
		// Either storage permission missing leaves the box unchecked, matching the two-step
		// request in the click handler.
		if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			writeSdCardCheckBox.setChecked(false);
		else {
			writeSdCardCheckBox.setEnabled(false);
			writeSdCardCheckBox.setChecked(true);
		}
		// All permissions granted: continue with the app
		if (getAccountsCheckBox.isChecked() && readPhoneStateCheckBox.isChecked() && writeSdCardCheckBox.isChecked()) {
			Intent intent = new Intent(PermissionSettings.this, SplashScreen.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so back from SplashScreen does
			// not return here.
			finish();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS) || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				applicationSettingsButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only code 1 is handled, and all three boxes use it. An empty result array, as when the
		// request is interrupted, leaves permissionDenied false, so nothing is shown.
		switch (requestCode) {
			case 1: {
				boolean permissionDenied = false;
				for (int i = 0; i < grantResults.length; i++)
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						permissionDenied = true;
						// Denied with "never ask again": only the settings page can grant it now.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
							applicationSettingsButton.setVisibility(View.VISIBLE);
					}
				if (permissionDenied)
					showPermissionSnackbar();
			}
		}
	}
	
	// Hides the permission list until the user confirms the snackbar message
	private void showPermissionSnackbar() {
		// With LENGTH_INDEFINITE, the message stays up, and only its OK action makes the list
		// visible again.
		permissionScrollView.setVisibility(View.GONE);
		Snackbar.make(findViewById(android.R.id.content), getString(R.string.permissionsettings_Snackbar_Message), BaseTransientBottomBar.LENGTH_INDEFINITE)
		        .setAction(getString(android.R.string.ok), new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
				        permissionScrollView.setVisibility(View.VISIBLE);
			        }
		        }).show();
	}
}
