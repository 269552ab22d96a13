/*
 * Carries one purchase through verification: the subscription, the matched product, the purchase,
 * a JSON receipt and the isSuccess flag that purchaseTransactionVerificationResult reads to extend
 * the subscription or put it on hold.
 */
package com.galvivan.basecomponents;

public class GDSubscriptionTransaction {
    public GDSubscription subscription = null;
    public GDSubscriptionProduct subscriptionProduct = null;
    public GDPurchase purchase = null;
    public String transactionReceipt=null; // Used by the verification
    public boolean isSuccess=false; // Verification result; set error if not successful
    public GDException error = null;

    /**
     * Gives an empty string when no error is set, so log lines can include it directly.
     */
    public String errorMessage() {
        if (error!=null) {
            return error.getLocalizedMessage();
        }
        return "";
    }
}
