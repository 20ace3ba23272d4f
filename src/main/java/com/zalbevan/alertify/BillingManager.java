/*
 * Connects a BillingClient to the billing service and reports in-app purchases to one
 * BillingUpdatesListener. The constructor builds the client with this object as its purchases
 * listener and starts the connection straight away. When setup succeeds, the listener first hears
 * onBillingClientSetupFinished, and then gets the purchases that queryPurchases returns. Purchases
 * from that query and from each later purchase flow go through the same onPurchasesUpdated method,
 * which forwards them only when the response code is OK. Product details lookups skip the
 * BillingUpdatesListener and answer the caller's own listener.
 */
package com.zalbevan.alertify;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/**
 * Connects to the billing service and reports the user's in-app purchases to its listener: once
 * when the connection is set up, and again after each purchase flow.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, @BillingResponse int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this object means the result of every billing flow started by
        // initiatePurchaseFlow comes back through onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int billingResponseCode) {
                // If setup fails, the listener gets no call at all: no setup notice and no
                // purchase list.
                if (billingResponseCode == BillingResponse.OK) {
                    mBillingUpdatesListener.onBillingClientSetupFinished();
                    // The query result goes through the same OK check as a flow result, so a
                    // failed query reports nothing instead of an empty list.
                    Purchase.PurchasesResult result = mBillingClient.queryPurchases(SkuType.INAPP);
                    onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * A cancelled or failed flow reports nothing, so the listener's state stays as it was.
     */
    @Override
    public void onPurchasesUpdated(@BillingResponse int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingResponse.OK) {
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        }
    }

    /**
     * Results go straight to the given listener, so a caller that needs a price before a purchase
     * must supply its own listener here.
     */
    public void querySkuDetailsAsync(@SkuType String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(SkuDetails skuDetails, @SkuType String billingType) {
        // The flow only starts here; its outcome comes later through onPurchasesUpdated, and
        // mActivity hosts the flow's screen.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }
}
