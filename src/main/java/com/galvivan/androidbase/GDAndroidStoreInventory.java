/*
 * Looks up a stored billing-library Purchase by product ID and wraps it in a GDAndroidPurchase
 * created through the session context.
 */
package com.galvivan.androidbase;

import com.android.billingclient.api.Purchase;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDPurchase;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDStoreInventory;

import java.util.HashMap;

public class GDAndroidStoreInventory extends GDStoreInventory
{
    private HashMap<String, Purchase> purchases = null;

    public GDAndroidStoreInventory(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    @Override
    public GDPurchase getPurchase (String productId) {
        // Returns null when the map is null, when the ID is absent, or when creating the instance
        // throws GDException, which is logged.
        Purchase androidPurchase = purchases != null ? purchases.get(productId) : null;
        if (androidPurchase != null) {
            try {
                GDAndroidPurchase androidStorePurchase = (GDAndroidPurchase)sessionContext.createNewInstance(GDPurchase.class);
                androidStorePurchase.set(androidPurchase, null);
                return androidStorePurchase;
            }
            catch (GDException e) {
                sessionContext.LogError(e);
            }
        }
        return null;
    }
}
