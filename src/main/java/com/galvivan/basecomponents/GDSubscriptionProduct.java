/*
 * One purchasable product of a subscription: its configured name, identifier, type and index, the
 * quantity that is added on purchase, and the store product that GDSubscription.addStoreProducts
 * attaches. set clears storeProduct, so the store match has to be made again afterwards.
 */
package com.galvivan.basecomponents;

/**
 * A subscription product, mapped to a store product
 **/
public class GDSubscriptionProduct extends GDBase {
    public GDSubscriptionProduct( GDSessionContext context) {
        super(context);
    }

    public void set(int index, String productName, String productIdentifier, GDSubscription.GDSubscriptionType productType) throws GDException {
        this.productName = productName;
        this.productIdentifier = productIdentifier;
        this.productType = productType;
        this.index=index;
        storeProduct =null;
    }


    public String productName;
    public String productIdentifier;
    public GDStoreProduct storeProduct=null;
    public GDSubscription.GDSubscriptionType productType=null;
    /**
     * Passed to extendSubscription after a purchase; a null value makes purchaseTransactionSuccess
     * reject the purchase.
     */
    public Object quantity=null; // Integer or Boolean
    public int index=0;

    // Product price or "Non-available" if not found in store
    public String productPrice() {
        if (storeProduct!=null) return storeProduct.getPrice();
        return "Non-available";
    }

    @Override
    public String toString() {
        String out="product "+productName+" (id: "+productIdentifier+")";
        if (storeProductIsLoaded()) {
            out+=": "+storeProduct;
        }
        return out;
    }

    /**
     * True only when a store product is attached and reports itself loaded.
     */
    public boolean storeProductIsLoaded() {
        if (storeProduct!=null && storeProduct.isLoaded()) {
            return true;
        }
        return false;
    }
}
