/*
 * Connects the Play Billing client to the shared GDInAppPurchase flow for one-time in-app
 * products. startStore builds a BillingClient that sends purchase results back to
 * onPurchasesUpdated. requestProductsFromStore attaches ProductDetails to each store product, and
 * purchaseProduct launches the billing flow from those details. Results from a live flow and from
 * queryPurchases both pass through processPurchases, which records each purchased token in
 * waitingTransactionMap and reports it to the listener. closeTransaction later consumes a recorded
 * token and removes it from the map when the consume response arrives, so the map links a reported
 * purchase to its later consumption.
 */
package com.galvivan.androidbase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDInAppPurchase;
import com.galvivan.basecomponents.GDOnCompletionHandler;
import com.galvivan.basecomponents.GDPurchase;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDStoreInventory;
import com.galvivan.basecomponents.GDStoreProduct;
import com.galvivan.basecomponents.GDSubscription;
import com.galvivan.basecomponents.GDSubscriptionTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class GDAndroidInAppPurchase extends GDInAppPurchase implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    /**
     * Keyed by purchase token for purchases reported to the listener and not yet consumed. The
     * fixed key "PURCHASE_FLOW" instead holds the product of the most recently launched billing
     * flow, so a failed flow that returns no purchases can still name its product.
     * processPurchases skips a token that is already present, so one purchase is not reported
     * twice.
     */
    HashMap<String, GDWaitingTransaction> waitingTransactionMap = new HashMap<>();
    GDAndroidSessionContext androidSessionContext;

    public GDAndroidInAppPurchase(GDSessionContext sessionContext) {
        super(sessionContext);

        // The cast requires the session context to be a GDAndroidSessionContext, which supplies
        // the Context, the Activity and the activity-readiness check used below.
        this.androidSessionContext = (GDAndroidSessionContext)sessionContext;
    }

    public void startStore(GDOnCompletionHandler completionHandler) {
        // Ends any earlier connection and drops the old client first, so repeated calls leave only
        // the new client in billingClient.
        disposeStore();

        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                try {
                    checkBillingResult("Initializing IAB store - connecting to Billing service", result);
                    sessionContext.LogDebug("Billing service connected");
                    // The completion gets true on success, null when billing is unavailable, or
                    // the GDException for any other failure, so callers must tell all three apart.
                    completionHandler.onCompletion(true);
                }
                catch (GDException exception) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                    {
                        // billing unavailable is not reported as an error
                        sessionContext.LogInfo("startStore: Billing unavailable on device");
                        completionHandler.onCompletion(null);
                    }
                    else {
                        sessionContext.LogError("startStore: " + exception.getLocalizedMessage());
                        completionHandler.onCompletion(exception);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged: no reconnect is attempted here, and startStore must be called again
                // to build a new connection.
                sessionContext.LogDebug("Billing service disconnected.");
            }
        };

        // Registering this object as the listener routes every launchBillingFlow result to
        // onPurchasesUpdated. enablePendingPurchases lets pending purchases arrive, and
        // processPurchases skips them until their state is PURCHASED.
        billingClient = BillingClient.newBuilder(androidSessionContext.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();


        billingClient.startConnection(billingClientStateListener);
    }

    public void disposeStore() {
        // endConnection is called only while the client is ready, but the reference is cleared
        // either way, which makes canMakePurchases false until startStore builds a new client.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
        billingClient = null;
    }

    /**
     * Turns any non-OK response into a GDException that carries the caller's context text, the
     * numeric code and the debug text. For example, "Consume purchased product" with code 6 gives
     * "Consume purchased product: error code=6 (<debug text>)".
     */
    public void checkBillingResult(String message, BillingResult result) throws GDException {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            throw new GDException(sessionContext, message + ": error code=" +result.getResponseCode()+ " (" +result.getDebugMessage()+ ")");
        }
    }

    @Override
    public void queryPurchases(List<GDStoreProduct> subscriptionProducts, final GDOnCompletionHandler completionHandler) {
        // Without a ready client, the completion gets an exception and no query is made. A null
        // completion handler is allowed everywhere in this method.
        if (!canMakePurchases()) {
            if (completionHandler != null) {
                completionHandler.onCompletion(new GDException(sessionContext, "Can't make purchases in this device/account"));
            }
            return;
        }

        // Only purchases of the INAPP product type are queried.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchasesList) -> {
            // A failed query and an empty list both complete with null, the same as success. Only
            // a GDException thrown by processPurchases reaches the handler as an error.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchasesList.isEmpty())
            {
                try {
                    // restoreMode true marks these as owned purchases found by a query rather than
                    // by a live flow. It is stored as handleOwned in each waiting transaction.
                    processPurchases(GDStoreStatus.success, null, purchasesList, true);
                    if (completionHandler != null) completionHandler.onCompletion(null);
                }
                catch (GDException e) {
                    sessionContext.LogError("processPurchases error", e);
                    if (completionHandler != null) completionHandler.onCompletion(e);
                }
            }
            else {
                if (completionHandler != null) completionHandler.onCompletion(null);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the billing connection when the object is collected.
        disposeStore();
        super.finalize();
    }

    @Override
    public boolean canMakePurchases() {
        // True only while a client exists and reports itself ready. The query, product and
        // purchase paths all check this first.
        return (billingClient != null && billingClient.isReady());
    }

    @Override
    public String connectionState() {
        // Log text built from the client's numeric connection state, for example
        // "connectionState=2".
        return billingClient != null ? "connectionState=" +billingClient.getConnectionState():"BillingClinet is null";
    }

    @Override
    public boolean requestProductsFromStore(ArrayList<GDStoreProduct> products,
                                            GDInAppPurchase.GDInAppQueryProductsListener queryProductsListener) {
        // The base class can reject the request first, and that false is returned as it is.
        if (!super.requestProductsFromStore(products, queryProductsListener)) {
            return false;
        }
        // The query below is dispatched through the session's Activity, so without an active one
        // the listener gets failed together with an exception.
        if (!((GDAndroidSessionContext)sessionContext).isActivityReady())
        {
            sessionContext.LogError("Called requestProductsFromStore without an active activity");
            queryProductsListener.handleProductIDs(GDStoreStatus.failed, null, new GDException(sessionContext, "Called requestProductsFromStore without an active activity"));
            return false;
        }

        // Reported as store_unavailable with no exception, unlike the missing-activity case.
        if (!canMakePurchases()) {
            queryProductsListener.handleProductIDs(GDStoreStatus.store_unavailable, null, null);
            return false;
        }

        // The query starts on the UI thread, so this method returns true before any result exists.
        // The listener is called later from the billing callback.
        androidSessionContext.getActivity().runOnUiThread(() -> {
            ArrayList<QueryProductDetailsParams.Product> productParams = new ArrayList<>();
            for (GDStoreProduct storeProduct : products) {
                // Every product must be a GDAndroidStoreProduct, or this cast throws
                // ClassCastException.
                productParams.add(((GDAndroidStoreProduct)storeProduct).getProduct());
            }
            QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productParams).build();
            billingClient.queryProductDetailsAsync(productDetailsParams,(billingResult, querySkuDetailsList) -> {
                try {
                    // FEATURE_NOT_SUPPORTED becomes store_unavailable. It is handled before
                    // checkBillingResult, which would otherwise throw for it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        queryProductsListener.handleProductIDs(GDStoreStatus.store_unavailable, null, null);
                        return;
                    }
                    checkBillingResult("Query inventory IAB products", billingResult);
                    // Indexes the returned details by product id so each requested product can be
                    // matched. A requested product missing from the response gets null details,
                    // and purchaseProduct later rejects such a product.
                    HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();
                    for (ProductDetails productDetails : querySkuDetailsList) {
                        productDetailsHashMap.put(productDetails.getProductId(), productDetails);
                    }
                    for (GDStoreProduct storeProduct : products) {
                        ((GDAndroidStoreProduct)storeProduct).setDetails(productDetailsHashMap.get(storeProduct.getProductId()));
                    }
                    // The inventory comes from the session context's factory and must be a
                    // GDAndroidStoreInventory.
                    GDAndroidStoreInventory inventory = (GDAndroidStoreInventory)sessionContext.createNewInstance(GDStoreInventory.class);
                    inventory.set(products);
                    queryProductsListener.handleProductIDs(GDStoreStatus.success, inventory, null);
                }
                catch (GDException e){
                    queryProductsListener.handleProductIDs(GDStoreStatus.failed, null, e);
                }
            });
        });

        return true;
    }

    @Override
    public boolean purchaseProduct(final GDStoreProduct product) {
        if (!super.purchaseProduct(product))
            return false;

        if (!canMakePurchases()) {
            sessionContext.LogError ("Can't purchase product. IAB store is not available or not connected: " +connectionState());
            // Failures before the flow starts are reported to the listener with no purchase and
            // restoreMode false, and the method also returns false.
            inAppPurchaseListener.onTransactionFinished(GDStoreStatus.store_unavailable, null, false);
            return false;
        }
        ProductDetails productDetails = ((GDAndroidStoreProduct)product).getProductDetails();
        // Details are present only after a successful requestProductsFromStore that returned this
        // product.
        if (productDetails == null) {
            sessionContext.LogError ("Store product missing product details");
            inAppPurchaseListener.onTransactionFinished(GDStoreStatus.store_unavailable, null, false);
            return false;
        }

        ArrayList<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        params.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(params).build();

        // waiting for onPurchasesUpdated
        // store productIdentifier and subscription to be added to the waitingTransactionMap
        waitingTransactionMap.put("PURCHASE_FLOW", new GDWaitingTransaction(product.getProductId(), product.getSubscription(), false, "Unknown"));

        // launchBillingFlow only starts the flow, and the purchase result arrives later in
        // onPurchasesUpdated. The value returned here only reflects whether the launch was
        // accepted.
        BillingResult result = billingClient.launchBillingFlow(androidSessionContext.getActivity(), billingFlowParams);

        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        sessionContext.LogDebug("onIabPurchaseFinishedonPurchasesUpdated: code=" +billingResult.getResponseCode()+ " message=" +billingResult.getDebugMessage());

        // main case: purchase
        GDStoreStatus status;
        String errorMessage = null;
        // OK maps to success, USER_CANCELED to canceled, and every other code to failed with an
        // error message. For example, ITEM_ALREADY_OWNED with an empty debug message gives status
        // failed and errorMessage "ITEM_ALREADY_OWNED".
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                status = GDStoreStatus.success;
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                status = GDStoreStatus.canceled;
                break;


            default: {
                status = GDStoreStatus.failed;

                // The billing debug text is used when present. Only when it is empty is the
                // constant name of the response code used instead, and codes not listed keep the
                // empty text.
                errorMessage = "" +billingResult.getDebugMessage();
                if (errorMessage.isEmpty()) {
                    switch (billingResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.ERROR: errorMessage = "ERROR"; break;
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: errorMessage = "SERVICE_UNAVAILABLE"; break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR: errorMessage = "DEVELOPER_ERROR"; break;
                        case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: errorMessage = "BILLING_UNAVAILABLE"; break;
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: errorMessage = "ITEM_ALREADY_OWNED"; break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: errorMessage = "ITEM_NOT_OWNED"; break;
                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: errorMessage = "ITEM_UNAVAILABLE"; break;
                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: errorMessage = "SERVICE_DISCONNECTED"; break;
                        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: errorMessage = "SERVICE_TIMEOUT"; break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: errorMessage = "FEATURE_NOT_SUPPORTED"; break;
                    }
                }
                break;
            }
        }

        // on an error without purchases, build a placeholder purchase for the product of the waiting purchase flow
        if (!sessionContext.isEmpty(errorMessage) && (purchases == null || purchases.isEmpty())) {
            // Only the failed branch sets errorMessage, so success and cancel never reach this
            // fallback. It takes the product and signature stored when the last flow was launched.
            GDWaitingTransaction waitingTransaction = waitingTransactionMap.get("PURCHASE_FLOW");
            if (waitingTransaction != null) {
                try {
                    // Builds a Purchase whose JSON carries only the waiting flow's product id,
                    // paired with the stored signature. If parsing fails, purchases stays as
                    // received.
                    Purchase onlyPurchase = new Purchase ("{ \"productId\": \"" +waitingTransaction.productIdentifier+ "\" }", waitingTransaction.signature);
                    purchases = new ArrayList<>();
                    purchases.add(onlyPurchase);
                }
                catch (JSONException ignore) {
                }
            }
        }

        try {
            // restoreMode false because these results come from a live billing flow.
            processPurchases(status, errorMessage, purchases, false);
        }
        catch (GDException e) {
            // processPurchases throws when there are no purchases or a purchase has no product id.
            // The listener was already told before the throw, so only logging remains here.
            sessionContext.LogError("Received onPurchasesUpdated with error (" +e+ "), but no waiting transaction found");
        }
    }

    /**
     * Reports each purchase to the listener and records it for a later closeTransaction. A null or
     * empty list reports the status with no purchase and then always throws.
     */
    protected void processPurchases(GDStoreStatus status, String errorMessage, List<Purchase> purchases, boolean restoreMode) throws GDException {
        if (purchases == null || purchases.isEmpty()) {
            inAppPurchaseListener.onTransactionFinished(status, null, restoreMode);
            throw new GDException(sessionContext, "No purchases: error=" +errorMessage);
        }
        try {
            for (Purchase nextPurchase : purchases) {
                // Pending purchases are neither recorded nor reported here.
                if (nextPurchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    sessionContext.LogInfo("processPurchases: got a pending purchase: " +nextPurchase);
                    continue;
                }
                String token = nextPurchase.getPurchaseToken();
                // A token already waiting was reported earlier and not yet consumed, so it is
                // skipped rather than reported again. An example is queryPurchases returning a
                // purchase that onPurchasesUpdated already handled.
                if (waitingTransactionMap.get(token) != null) continue;
                GDAndroidPurchase androidPurchase = (GDAndroidPurchase) sessionContext.createNewInstance(GDPurchase.class);
                // errorMessage travels with the purchase and becomes its error(); it is null on
                // success.
                androidPurchase.set(nextPurchase, errorMessage);
                // With no listener nothing is recorded, so closeTransaction would not find the
                // token later.
                if (inAppPurchaseListener != null) {
                    String productIdentifier = androidPurchase.getProductIdentifier();
                    if (productIdentifier == null) throw new GDException(sessionContext, "processPurchases: purchase with no product ids");
                    // The subscription that matches the product is kept so that a failed consume
                    // can name it in the user message.
                    GDSubscription subscription = sessionContext.getSubscriptionManager().findProductSubscription(productIdentifier);

                    // The token is recorded before the listener call, so a closeTransaction made
                    // from inside onTransactionFinished already finds it.
                    waitingTransactionMap.put(token, new GDWaitingTransaction(productIdentifier, subscription, restoreMode, nextPurchase.getSignature()));
                    inAppPurchaseListener.onTransactionFinished(status, androidPurchase, restoreMode);
                }
            }
        }
        catch (GDException e) {
            sessionContext.LogError(e);
            // In a case of an exception, we don't attempt to close a transaction.
            inAppPurchaseListener.onTransactionFinished(GDStoreStatus.failed, null, restoreMode);
            throw e;
        }

    }

    @Override
    public void closeTransaction(final GDSubscriptionTransaction transaction, boolean isRestore) {
        // Only tokens recorded by processPurchases are consumed. An unknown token is logged and
        // left alone.
        super.closeTransaction(transaction, isRestore);

        final String token = transaction.purchase.getToken();
        if (waitingTransactionMap.get(token) == null) {
            sessionContext.LogError("Readched closeTransaction and transaction wasn't found: product=" + transaction.subscriptionProduct + " order id=" + transaction.purchase.getOrderId() + " token=" + token);
            return;
        }

        // The consume starts on the UI thread. The map entry is removed only in the consume
        // callback, after either success or failure.
        if (transaction.purchase != null) {
            ((GDAndroidSessionContext)sessionContext).getActivity().runOnUiThread(() -> {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();
                billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
                    // Looks up the token that the callback reports back, not the captured one.
                    GDWaitingTransaction consumedTransaction = waitingTransactionMap.get(s);
                    if (consumedTransaction == null) {
                        sessionContext.LogError("Received onConsumeResponse on a transaction that is not waiting be consumed: " +s +" billingResult=" +billingResult);
                        return;
                    }
                    try {
                        checkBillingResult("Consume purchased product", billingResult);
                        sessionContext.LogInfo("Product was successfully consumed: " + consumedTransaction.productIdentifier);
                    } catch (GDException e) {
                        sessionContext.LogError(e.getLocalizedMessage());
                        String msg = "Failed closing transaction for product " + consumedTransaction.productIdentifier + " error: " + e.getMessage();
                        sessionContext.LogDebug(msg);
                        // On failure the user sees the localized "RenewFailed" text with %@
                        // replaced by the subscription's language name. handleOwned, the stored
                        // restoreMode, is passed negated as the third showMessage argument.
                        String string = configurations().getLanguageString("RenewFailed").replace("%@", consumedTransaction.subscription.getLanguageName());
                        sessionContext.showMessage(string, "%RenewFailedTitle%", !consumedTransaction.handleOwned);
                    }
                    // Removing the entry frees the token, so a later query that returns the same
                    // purchase would be processed and reported again.
                    waitingTransactionMap.remove(s);
                });
            });
        }
    }

    /**
     * Record of what processPurchases reported under a token, or of the flow purchaseProduct
     * launched under "PURCHASE_FLOW". It holds the product id, the matching subscription, whether
     * it came from a restore query (handleOwned) and the purchase signature.
     */
    protected class GDWaitingTransaction {
        String productIdentifier;
        GDSubscription subscription;
        boolean handleOwned;
        String signature;

        public GDWaitingTransaction(String productIdentifier, GDSubscription subscription, boolean handleOwned, String signature) {
            this.productIdentifier = productIdentifier;
            this.subscription = subscription;
            this.handleOwned = handleOwned;
            this.signature = signature;
        }
    }
}
