/*
 * Adapts a Play Billing Purchase and an optional error text to the GDPurchase interface.
 * processPurchases fills it through set, and every getter returns null until a purchase is set.
 */
package com.galvivan.androidbase;

import com.android.billingclient.api.Purchase;
import com.galvivan.basecomponents.GDBase;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDPurchase;
import com.galvivan.basecomponents.GDSessionContext;

import java.util.List;

public class GDAndroidPurchase extends GDBase implements GDPurchase {
    Purchase purchase = null;
    private String error = null;

    public GDAndroidPurchase(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    public void set (Purchase purchase, String error) {
        this.purchase = purchase ;
        this.error = error;
    }

    @Override
    public String getProductIdentifier() {
        if (purchase != null) {
            List<String> products = purchase.getProducts();
            // Only the first product id is used. An empty product list gives null.
            if (products.size() > 0) return products.get(0);
        }
        return null;
    }

    @Override
    public String getOrderId() {
        if (purchase != null) return purchase.getOrderId();
        else return null;
    }

    @Override
    public String getPackageName() {
        if (purchase != null) return purchase.getPackageName();
        else return null;
    }

    @Override
    public String getToken() {
        if (purchase != null) return purchase.getPurchaseToken();
        else return null;
    }

    @Override
    public String getPurchaseDescription() {
        // The developer payload serves as the purchase description.
        if (purchase != null) return purchase.getDeveloperPayload();
        else return null;
    }

    @Override
    public GDException error() {
        // A new GDException is built from the stored text on each call. The result is null only
        // when no error text was set.
        if (error != null) return new GDException(sessionContext, error);
        return null;
    }
}
