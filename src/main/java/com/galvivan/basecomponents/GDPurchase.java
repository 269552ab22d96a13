/*
 * Read-only view of a store purchase: product, order, package and token strings, a description,
 * and an error for a failed purchase.
 */
package com.galvivan.basecomponents;

/**
 * A store purchase, as the store reported it.
 */
public interface GDPurchase {
    String getProductIdentifier();
    String getOrderId();
    String getPackageName();
    String getToken();
    String getPurchaseDescription();
    GDException error();
}
