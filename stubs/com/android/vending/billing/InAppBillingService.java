// Stand-in for the app store's in-app billing service: answers unpaid. Billing is supported,
// nothing is owned and a purchase attempt ends unpaid (PurchaseActivity). Only a test's own
// setOwned call marks an item owned; the stand-in holds no key, so its purchases carry no
// signature and the app's check refuses them.
//
// Under Robolectric the host does the device's part of binding it, before the app binds:
//   Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
//   Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
//           new ComponentName("com.android.vending", InAppBillingService.class.getName()),
//           Robolectric.setupService(InAppBillingService.class).onBind(bind));
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends Service {

    private static String ownedSku;

    /** For tests only: marks sku as owned (null: nothing owned). */
    public static void setOwned(String sku) {
        ownedSku = sku;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // type and continuationToken are ignored: one call lists everything owned and sets
                // no INAPP_CONTINUATION_TOKEN, while the store pages the list and keeps in-app
                // items and subscriptions apart.
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                if (ownedSku != null) {
                    try {
                        data.add(new JSONObject().put("packageName", packageName).put("productId", ownedSku)
                                .put("purchaseState", 0).put("purchaseToken", "standin." + ownedSku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    items.add(ownedSku);
                    signatures.add("");
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // type and developerPayload are ignored here, while the store checks the type and
                // returns the payload in the purchase data.
                Bundle bundle = new Bundle();
                // 7: item already owned
                bundle.putInt("RESPONSE_CODE", sku.equals(ownedSku) ? 7 : 0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                        new Intent(InAppBillingService.this, PurchaseActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                return bundle;
            }
        };
    }
}
