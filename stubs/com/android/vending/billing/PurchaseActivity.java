// Stand-in for the app store's purchase screen: closes unpaid, as when the user cancels.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1: user cancelled
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        // The store's screen waits for the user; this one closes at once.
        finish();
    }
}
