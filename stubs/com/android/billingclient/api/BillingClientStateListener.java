// Stand-in for the billing library, which no registry here serves: only the members that the app
// calls. It answers unpaid: products and purchases start empty, and only a test adds either.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode);

    void onBillingServiceDisconnected();
}
