/*
 * Callback with the product chosen for purchase; implementations must accept a null argument.
 */
package com.galvivan.basecomponents;

/**
 * Told which product the user picked for purchase; null means the selection was canceled.
 */
public interface GDPurchaseProductSelectedListener {
    void onPurchaseProductSelected(GDSubscriptionProduct selectedProduct);
}
