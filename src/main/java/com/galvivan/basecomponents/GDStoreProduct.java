/*
 * Pairs a store product ID with its GDSubscription. The type, title, price and description getters
 * return null here and isLoaded returns true, so toString shows only the ID and a null type unless
 * those getters are overridden.
 */
package com.galvivan.basecomponents;

public class GDStoreProduct extends GDBase {
    private String productId = null;
    private GDSubscription subscription = null;

    public GDStoreProduct(GDSessionContext s) {
        super(s);
    }

    /**
     * Returns this so that construction and setting can be chained in one expression.
     */
    public GDStoreProduct set(GDSubscription subscription, String productId) {
        this.subscription = subscription;
        this.productId = productId;

        return this;
    }

    public String getProductId() {
        return this.productId;
    }

    public boolean isLoaded() {
        return true;
    }

    @Override
    public String toString() {
        // Type is always printed, even when null; the other fields are appended only when their
        // getters return non-null.
        StringBuilder s = new StringBuilder("id: " + getProductId() + " type: " + getType());
        if (getTitle() != null)
            s.append(" title: " + getTitle());
        if (getDescription() != null)
            s.append(" description: " + getDescription());
        if (getPrice() != null)
            s.append(" price: " + getPrice());
        return s.toString();
    }

    public GDSubscription getSubscription() {
        return subscription;
    }

    public String getType() {return null;}
    public String getTitle() {return null;}
    public String getPrice() {return null;}
    public String getDescription() {return null;}
}
