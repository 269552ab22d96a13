/*
 * Verifies subscription purchases against a remote subscriptions service and reports each outcome
 * back to the transaction's subscription. verifySubscriptionPurchase reads the service address
 * from configuration, sends the account, environment, receipt and current subscriptions, and
 * parses the JSON reply. A configuration or client-creation failure reports failure at once. With
 * no network it schedules a timer that calls verifySubscriptionPurchase again. Results go through
 * purchaseTransactionVerificationResult, which shows an error message on failure and records
 * isSuccess on the transaction before handing it to its subscription.
 */
package com.VelleNo.daltalin;

import com.galvivan.androidbase.GDAndroidSubscriptionManager;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDSubscription;
import com.galvivan.basecomponents.GDSubscriptionManager;
import com.galvivan.basecomponents.GDSubscriptionTransaction;
import com.galvivan.basecomponents.GDTimer;
import com.galvivan.basecomponents.GDWebServiceClient;
import com.galvivan.basecomponents.GDWebServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GDDaltaLinSubscriptionManager extends GDAndroidSubscriptionManager implements GDSubscriptionManager.VerifySubscriptionPurchaseListener {

    /**
     * Created on the first offline attempt and reused by later ones, so repeated offline calls
     * share one timer.
     */
    protected GDTimer verifyRetries = null;


    public GDDaltaLinSubscriptionManager( GDSessionContext context ) {
    	super( context );
    	// The manager acts as its own purchase-verification listener.
    	setVerifySubscriptionPurchaseListener( this );
    }

    @Override
    public void verifySubscriptionPurchase(GDSubscriptionTransaction transaction, boolean shouldRestore ) {
        String subscriptionsServiceString = configurations().getGeneralDefinition("SubscriptionsServiceURL");
        if (GDConfigurations.isError(subscriptionsServiceString)) {
            sessionContext.LogError("verifySubscriptionPurchase failed loading 'SubscriptionsServiceURL' from configuration file.");
            purchaseTransactionVerificationResult(transaction, false, shouldRestore);
            return;
        }
        // The configured value is passed through the preferences' getServerURL to get the address
        // the client uses.
        String subscriptionsServiceURL = sessionContext.getPreferences().getServerURL(subscriptionsServiceString);
        GDWebServiceClient webServiceClient;
        try {
            webServiceClient = GDWebServiceClient.newInstance(sessionContext, subscriptionsServiceURL);
        } catch (Exception ex) {
            sessionContext.LogError("verifySubscriptionPurchase failed creating GDWebServiceClient instance: " + ex.getClass().getName() + ": " + ex.getMessage());
            purchaseTransactionVerificationResult(transaction, false, shouldRestore);
            return;
        }
        if (!webServiceClient.checkNetwork()) {
            //User has no network
            sessionContext.LogInfo("verifySubscriptionPurchase failed - No network. skipping");
            // The timer's callback keeps the transaction and shouldRestore from the call that
            // created it.
            if (verifyRetries == null) {
                verifyRetries = GDTimer.timer(sessionContext, "LogWaitTime", 60, "LogRecurringWaitTime", 10*60, (timer) -> {
                    this.verifySubscriptionPurchase(transaction, shouldRestore);
                });
            }
            // If the timer will not start, the purchase is reported as failed right away;
            // otherwise no result is reported until a retry runs.
            if (verifyRetries != null && verifyRetries.start() == false) {
                purchaseTransactionVerificationResult(transaction, false, shouldRestore);
            }
            return;
        }

        webServiceClient.addParam("accountID", sessionContext.getAccount().getAccountID());
        webServiceClient.addParam("environment", "Android/Prod");
        webServiceClient.addParam("purchaseReceipt", transaction.transactionReceipt);

        // The manager's own subscriptions, serialized to JSON, go along with the receipt.
        String subscriptionsString = this.toJSON().toString();
        webServiceClient.addParam("subscriptions", subscriptionsString);

        // isSuccess becomes true only when status is "1", the returned subscriptions string is
        // non-empty and parseSubscriptions accepts it. A missing key throws JSONException, which
        // is logged and leaves isSuccess false, as do a non-JSON reply and a failed request.
        webServiceClient.executeASync(0, (response) -> {
            sessionContext.LogDebug("verifySubscriptionPurchase isSuccess=" +
                    response.isSuccess() +
                    " returnedData=" +
                    response.content() +
                    " errorMessage="+
                    response.error());
            boolean isSuccess = false;
            if (response.isSuccess()) {
                JSONObject jsonObject = (JSONObject) response.get(GDWebServiceResponse.GDWebServiceResponseContent.json);
                if (jsonObject != null) {
                    try {
                        String status = jsonObject.getString("status");
                        String subscriptionsString1 = jsonObject.getString("subscriptions");
                        if (status.equals("1") && !subscriptionsString1.isEmpty()) {
                            //parse result and get the Subscriptions - and decide if the user is allowed to use the service
                            isSuccess = parseSubscriptions(null, subscriptionsString1, false, false);
                        }
                    } catch (JSONException jex) {
                        sessionContext.LogError("Failed to parse response: " + jex.getLocalizedMessage());
                    }
                }
            } else {
                String errorString = "unknown";
                GDException error = response.error();
                if (error != null) {
                    errorString = error.getClass().getName() + ": " + error.getMessage();
                }
                sessionContext.LogError("Verify subscription error " + errorString);
            }
            purchaseTransactionVerificationResult(transaction, isSuccess, shouldRestore);
        });
        GDTimer.timer(sessionContext, "VerifyPurchaseTimeOut", 10, (timer)->{
            purchaseTransactionVerificationResult(transaction,false,shouldRestore);
        });
    }


    /**
     * On failure the error message is shown first. The transaction then carries isSuccess to its
     * subscription, with false always passed as the second argument.
     */
    protected void purchaseTransactionVerificationResult(GDSubscriptionTransaction transaction, boolean isSuccess, boolean shouldRestore) {
        if (!isSuccess) {
            sessionContext.showMessage("%ErrorInTransactionMessage%", "%ErrorInTransaction%");
        }
        GDSubscription subscription = transaction.subscription;
        transaction.isSuccess = isSuccess;
        subscription.purchaseTransactionVerificationResult(transaction, false, shouldRestore);
    }
}
