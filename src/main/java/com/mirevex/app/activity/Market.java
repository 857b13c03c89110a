/*
 * Sells a single remove-ads item through BillingHelper and records ownership in the "DB"
 * preferences. onCreate starts billing setup. Once setup succeeds, the remove-ads checkbox is
 * wired up and the inventory is queried, so an item bought earlier is restored without a new
 * purchase. A click on the checkbox starts the purchase flow, whose result returns through
 * onActivityResult to the purchase listener. Both listeners end in RemoveAds(), which saves the
 * flag and restarts the app from SplashScreen. billingHelper is set to null in onDestroy, and each
 * callback checks for that before acting.
 */
package com.mirevex.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.crashlytics.android.a.v;
import com.mirevex.app.R;
import com.mirevex.app.util.Utils;
import com.mirevex.app.util.BillingHelper;
import com.mirevex.app.util.BillingResult;
import com.mirevex.app.util.Inventory;
import com.mirevex.app.util.Purchase;

public class Market extends AppCompatActivity {

    private SharedPreferences preferences;
    /**
     * Product id of the remove-ads item, read from resources and matched against inventory and
     * purchase results.
     */
    private String sku;
    private BillingHelper billingHelper;
    private CheckBox removeAdsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("DB", 0);
        setContentView(R.layout.activity_market);
        Utils.setFullscreen(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        sku = getString(R.string.market_item_sku);
        billingHelper = new BillingHelper(this, getString(R.string.market_key));
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(BillingResult result)
            {
                // A setup failure shows the billing message and closes the screen.
                if (result.isFailure()) {
                    Toast.makeText(Market.this, result.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (billingHelper == null) {
                        finish();
                        return;
                    }
                    removeAdsCheckBox = (CheckBox) findViewById(R.id.cb_removeads);
                    removeAdsCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click has already toggled the box, so this puts it back. The box
                            // only becomes checked in RemoveAds() once ownership is confirmed.
                            removeAdsCheckBox.setChecked(!removeAdsCheckBox.isChecked());
                            RemoveAds(null);
                        }
                    });
                    // The query is asynchronous, and its answer arrives in inventoryListener.
                    billingHelper.queryInventoryAsync(inventoryListener);
                }
            }
        });
    }

    /**
     * Starts a purchase only when billing is ready and the box is not yet checked; with the box
     * checked, nothing happens. 10001 is the request code that comes back through onActivityResult
     * to handleActivityResult.
     */
    public void RemoveAds(View v)
    {
        if ((billingHelper != null) && (!removeAdsCheckBox.isChecked())) {
            billingHelper.launchPurchaseFlow(this, sku, 10001, purchaseListener, "mypurchasetoken");
        } else if (billingHelper == null) {
            removeAdsCheckBox.setChecked(false);
            Toast.makeText(this, getString(R.string.removeads_Error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlocks the item when the inventory lists it. A failed query is ignored without any message.
     */
    BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
        {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                return;
            }
            if (inventory.hasPurchase(sku)) {
                boolean consumed = inventory.getPurchase(sku) != null ? true : false;
                if (consumed) {
                    RemoveAds();
                }
            }
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase info)
        {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                // 7: item already owned, restore it from the verified inventory
                if (result.getResponse() == 7) {
                    billingHelper.queryInventoryAsync(inventoryListener);
                }
                return;
            }
            // Only a purchase of this screen's sku unlocks the item.
            if (info.getSku().equals(sku)) {
                com.crashlytics.android.a.b.c().a(new v().b("Remove Ads").a(sku).a(true));
                RemoveAds();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingHelper == null) return;
        // The billing helper sees each result first, and anything it does not handle goes to the
        // default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Marks the item as owned, tells the user, and restarts the app.
     */
    public void RemoveAds()
    {
        removeAdsCheckBox.setChecked(true);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putBoolean("isRemoveAds", true);
        // apply writes the isRemoveAds flag in the background without blocking the UI thread.
        preferencesEditor.apply();
        Toast.makeText(this, getString(R.string.removeads_Message), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
        // CLEAR_TASK together with NEW_TASK clears the current task, so the app starts over from
        // SplashScreen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Disposing and nulling the helper makes late billing callbacks return early through their
        // null checks.
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
