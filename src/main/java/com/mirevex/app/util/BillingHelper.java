/*
 * Call order matters: startSetup binds the billing service and reports through its listener once
 * it is usable, and only then may queryInventoryAsync or launchPurchaseFlow run, since both use
 * the service field it sets. launchPurchaseFlow stores the request code and listener, and the
 * activity must pass its onActivityResult to handleActivityResult, which verifies the returned
 * purchase and reports it once. dispose unbinds and drops the service and any pending purchase
 * listener.
 */
package com.mirevex.app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.mirevex.app.R;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the app store's in-app billing service (API 3, "inapp" items). Every purchase it
 * reports is checked against the store's signature with the base64 public key given; one that
 * fails the check is never reported as owned or bought.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Set on the main thread when the binding connects; queryInventoryAsync copies it before
     * starting its thread.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private int purchaseRequestCode;
    /**
     * Listener of the pending purchase; null when no purchase flow is waiting for its result.
     */
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String publicKey) {
        // The application context outlives any activity, so binding and unbinding use the same
        // context for as long as the helper lives.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void startSetup(final SetupFinishedListener listener) {
        final BillingResult unavailable = new BillingResult(3, context.getString(R.string.billing_Unavailable));
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // Either a null interface or any non-zero answer to the version 3 "inapp"
                    // check reports the same unavailable result.
                    if (service == null || service.isBillingSupported(3, context.getPackageName(), "inapp") != 0) {
                        listener.onIabSetupFinished(unavailable);
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(unavailable);
                    return;
                }
                listener.onIabSetupFinished(new BillingResult(0, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails outright no connection callback will come, so the listener is told
        // here and dispose has nothing to unbind.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(unavailable);
        }
    }

    /** Reads the owned items off the main thread and reports them on it. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created on the calling thread, so the result is posted back to that thread's looper;
        // call this from the main thread.
        final Handler handler = new Handler();
        final IInAppBillingService service = this.service;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final BillingResult result = queryPurchases(service, inventory);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private BillingResult queryPurchases(IInAppBillingService service, Inventory inventory) {
        try {
            Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
            int response = owned.getInt("RESPONSE_CODE");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A non-zero store code is passed on; a success code with a missing list becomes code
            // 6.
            if (response != 0 || data == null || signatures == null)
                return new BillingResult(response != 0 ? response : 6, "Error refreshing inventory.");
            boolean verificationFailed = false;
            // Data and signature lists are matched by index. Each purchase is checked on its own,
            // so with one bad signature out of three, the other two still go into the inventory
            // while the result reports -1003.
            for (int i = 0; i < data.size(); i++) {
                if (verify(data.get(i), signatures.get(i)))
                    inventory.addPurchase(new Purchase(data.get(i)));
                else
                    verificationFailed = true;
            }
            if (verificationFailed)
                return new BillingResult(-1003, "Purchase signature verification failed.");
            return new BillingResult(0, "Inventory refresh successful.");
        } catch (RemoteException | JSONException e) {
            return new BillingResult(6, "Error refreshing inventory: " + e);
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new BillingResult(6, "Unable to start the purchase: " + e), null);
        }
    }

    /** Returns false for results that are not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Another request code, or no pending flow, leaves the result to the activity's other
        // handlers.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before reporting, so each purchase flow is answered once and a repeated result
        // returns false.
        purchaseListener = null;
        // With no data the code is 6; with data but no RESPONSE_CODE extra it defaults to 0, and
        // then only resultCode decides.
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 6;
        if (resultCode != Activity.RESULT_OK || response != 0) {
            // -1005: user cancelled
            listener.onIabPurchaseFinished(new BillingResult(response != 0 ? response : -1005, "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Checked before parsing, so a purchase whose signature fails is never reported with a
        // Purchase object.
        if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            listener.onIabPurchaseFinished(new BillingResult(-1003, "Purchase signature verification failed."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new BillingResult(0, "Success"), new Purchase(purchaseData));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new BillingResult(6, "Bad purchase data: " + e), null);
        }
        return true;
    }

    /** SHA1withRSA check of the store's signature; an empty or invalid key verifies nothing. */
    private boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded on every call; a bad key, bad base64 or any crypto error throws
            // and ends as false, never as an exception to the caller.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void dispose() {
        // Clearing the connection makes a second call skip unbinding, and with the listener
        // dropped a late activity result is ignored.
        if (serviceConnection != null) context.unbindService(serviceConnection);
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }
}
