/*
 * Callback through which a component can ask for a purchase prompt.
 */
package com.zalbevan.alertify;

public interface purchaseDialogInterface {
    void promptPurchase();
}
