/*
 * Settings screen backed by the private "DB" preferences. Two checkboxes save booleans as soon as
 * they change. When a publisher id is set, a consent lookup decides whether to show the
 * personalized-ads box and the clear-data button. Clearing data needs confirmation, then sends the
 * stored device number, hash and token to the server on a background thread. On an "ok" reply it
 * wipes the preferences except the token, resets consent and restarts the app into SleepMode as a
 * new task.
 */
package com.mirevex.app.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.mirevex.app.R;
import com.mirevex.app.util.HttpClient;
import com.mirevex.app.util.Helper;
import com.mirevex.app.util.Utils;

import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatActivity {
	private Button                    clearUserDataButton;
	private CheckBox                  playerFixedCheckBox, personalizeAdsCheckBox, useExternalStorageCheckBox;
	/**
	 * One editor is shared by every listener, so an apply or commit from any of them writes
	 * everything queued on it.
	 */
	private SharedPreferences.Editor  preferencesEditor;
	/**
	 * Read once in onCreate, with defaults 0 and "" when absent; the clear-data request uses these
	 * copies.
	 */
	private long                      deviceNo;
	private String                    deviceHash, fcmToken;
	private ConsentInformation        consentInformation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		setContentView(R.layout.activity_settings);
		Utils.setFullscreen(true, getWindow());
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		deviceNo = preferences.getLong("DeviceNo", 0);
		deviceHash = preferences.getString("DeviceHash", "");
		fcmToken = preferences.getString("fcmToken", "");
		// The string resource is the default. An empty id skips the whole consent and clear-data
		// setup, so those views keep their layout state.
		String adMobPublisherId = preferences.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
		if (!adMobPublisherId.equals("")) {
			final String[] publisherIds = new String[]{adMobPublisherId};
			clearUserDataButton = findViewById(R.id.ClearUserData);
			clearUserDataButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener confirmDeleteOnClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The HTTP call runs on its own thread because the platform forbids
							// network access on the main thread.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									HttpClient httpClient;
									HashMap<String, String> parameters = new HashMap<>();
									parameters.put("DeviceNo", String.valueOf(deviceNo));
									parameters.put("DeviceHash", deviceHash);
									parameters.put("FcmToken", fcmToken);
									httpClient = new HttpClient();
									// The URL is the server resource plus the version resource
									// plus "/cleardata.php". Any reply other than exactly "ok"
									// leaves the stored data untouched.
									String httpResult = httpClient.request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/cleardata.php", parameters, null, null);
									if (httpResult.equals("ok"))
										// Clear all stored data but keep the FCM token
										if (preferencesEditor.clear().commit()) {
											preferencesEditor.putString("fcmToken", fcmToken);
											if (preferencesEditor.commit()) {
												if (consentInformation != null)
													consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
												Intent intent = new Intent(Settings.this, SleepMode.class);
												// CLEAR_TASK with NEW_TASK drops every activity in
												// the task, so SleepMode starts with no back stack.
												intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(intent);
											}
										}
								}
							});
							thread.start();
						}
					};
					Utils.showConfirmDialog(Settings.this, getString(R.string.app_name), getString(R.string.settings_ClearUserData_Message), getString(android.R.string.yes), confirmDeleteOnClickListener, getString(android.R.string.no), null);
				}
			});
			personalizeAdsCheckBox = findViewById(R.id.PersonalizeAds);
			consentInformation = ConsentInformation.getInstance(this);
			// The lookup is asynchronous. The callback shows both views only when its check passes
			// and the status is known, and hides them otherwise.
			consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					if (consentInformation.e() && consentStatus != ConsentStatus.UNKNOWN) {
						if (consentStatus == ConsentStatus.PERSONALIZED)
							personalizeAdsCheckBox.setChecked(true);
						else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
							personalizeAdsCheckBox.setChecked(false);
						clearUserDataButton.setVisibility(View.VISIBLE);
						personalizeAdsCheckBox.setVisibility(View.VISIBLE);
						// The tap itself toggles the box. The dialog callback then overwrites it
						// with the status read after the dialog, so the box follows the consent
						// choice rather than the tap.
						personalizeAdsCheckBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								List<AdProvider> consentAdProviderList = ConsentInformation.getInstance(Settings.this).c();
								Helper.showConsentDialog(Settings.this, consentAdProviderList, consentInformation, new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										ConsentStatus consentStatus = consentInformation.f();
										if (consentStatus == ConsentStatus.PERSONALIZED)
											personalizeAdsCheckBox.setChecked(true);
										else if (consentStatus == ConsentStatus.NON_PERSONALIZED)
											personalizeAdsCheckBox.setChecked(false);
										return false;
									}
								});
							}
						});
					} else {
						clearUserDataButton.setVisibility(View.GONE);
						personalizeAdsCheckBox.setVisibility(View.GONE);
					}
				}
				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {}
			});
		}
		playerFixedCheckBox = findViewById(R.id.PlayerFixed);
		// The saved value is restored before the listener is attached, so restoring it neither
		// saves again nor shows the toast.
		playerFixedCheckBox.setChecked(preferences.getBoolean("SENSOR_LANDSCAPE", false));
		playerFixedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// apply writes in the background; the toast reports the change without waiting for
				// the write.
				preferencesEditor.putBoolean("SENSOR_LANDSCAPE", playerFixedCheckBox.isChecked());
				preferencesEditor.apply();
				Toast.makeText(Settings.this, getString(R.string.settings_save_Successful), Toast.LENGTH_SHORT).show();
			}
		});
		useExternalStorageCheckBox = findViewById(R.id.UseExternalStorage);
		// Same pattern as the player box: restore the value first, then attach the listener that
		// saves each change.
		useExternalStorageCheckBox.setChecked(preferences.getBoolean("UseExternalStorage", false));
		useExternalStorageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferencesEditor.putBoolean("UseExternalStorage", useExternalStorageCheckBox.isChecked());
				preferencesEditor.apply();
				Toast.makeText(Settings.this, getString(R.string.settings_save_Successful), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow goes through onBackPressed so both exits use the same slide animation.
		if (id == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		// Called right after finish so the slide replaces the default exit transition.
		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
	}
}
