/*
 * Android subscription manager. It starts the store through GDAndroidInAppPurchase, keeps
 * subscription data in preferences under getKey(), runs background work on new threads, and falls
 * back to a product-selection dialog when the base class does not pick a product.
 */
package com.galvivan.androidbase;

import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDStoreInventory;
import com.galvivan.basecomponents.GDSubscription;
import com.galvivan.basecomponents.GDSubscriptionManager;

import java.util.ArrayList;

public class GDAndroidSubscriptionManager extends GDSubscriptionManager {
    public static final String APPLICATION_LICENSE_KEY = "GalviVanPublicKey";

    public GDAndroidSubscriptionManager (GDSessionContext context) {
        super(context);
    }

    @Override
    public void startStore() {
        ((GDAndroidInAppPurchase)inAppPurchase).startStore( success -> {
            // The callback ignores success, so afterStoreLoaded runs after a failed start as well,
            // but only while storeLoadingFinished is false.
            if (!storeLoadingFinished)
                afterStoreLoaded();
        });
    }

    @Override
    protected String getSubscriptionsDataFromLocalStorage() {
        return sessionContext.getPreferences().getString(getKey(), null);
    }

    @Override
    protected boolean updateSubscriptionsDataToLocalStorage(String data) {
        // Preferences are written only after the base update succeeds; the result of the
        // preference write is returned.
        if (!super.updateSubscriptionsDataToLocalStorage(data))
            return false;
        return sessionContext.getPreferences().putString(getKey(), data);
    }

    @Override
    protected void callThread(Runnable runnable) {
        if (runnable != null) {
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    @Override
    protected boolean selectPurchaseProduct(ArrayList<GDSubscription> productSubscriptions) {
        // When the base class does not handle the selection, a dialog is shown on the UI thread
        // with this manager as its listener. True is returned in both cases.
        if (!super.selectPurchaseProduct(productSubscriptions)) {
            GDSelectPurchaseProduct selectPurchaseProduct = new GDSelectPurchaseProduct();
            selectPurchaseProduct.setSessionContext(sessionContext);
            selectPurchaseProduct.listener = this;
            selectPurchaseProduct.setSubscriptions(productSubscriptions);

            GDBaseActivity baseActivity = ((GDAndroidSessionContext)sessionContext).getActivity();
            baseActivity.runOnUiThread (() -> selectPurchaseProduct.show(baseActivity.getSupportFragmentManager(), "SelectPurchaseProducts"));
        }
        return true;
    }

    @Override
    protected GDStoreInventory fakeProductIds() {
        return null;
    }
}
