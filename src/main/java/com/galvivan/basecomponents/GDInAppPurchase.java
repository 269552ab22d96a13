package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration with the store happens in the constructor and removal happens in finalize(), so an
 * instance stays registered until the garbage collector finalizes it.
 */
@SuppressWarnings("unused")
public class GDInAppPurchase extends GDBase {
	
	/** A flag indicated if the app is running in sandbox environment */
	public static boolean isSandbox() {return  true;}
	
	/** The Status of a transaction.  Success means the transaction was completed.
	 *    Failed means the was some sort of error.  When Failed there <b>may</b> be a GDException.*/
	public enum GDStoreStatus {
		/** The transaction was a success.*/
		success,
		/** There was an error. */
		failed,
		/** The user canceled the transaction.*/
		canceled,
		/** The needed store services aren't available. */
		store_unavailable
	}
	
	/**
	 * On failure, handleProductIDs receives a null inventory and may receive a GDException, as
	 * requestProductsFromStore does for an empty list.
	 */
	public interface GDInAppQueryProductsListener {
		void handleProductIDs(GDStoreStatus status, GDStoreInventory inventory, GDException exception );
	}
	
	public interface GDInAppPurchaseListener {
		void onTransactionFinished(GDStoreStatus status, GDPurchase purchase, boolean transactionResult);
	}
	
	/** The object that will listen for the callbacks from the Store like Successes and Failures.
	 * However, any other events like response to purchase, query, etc, are done via callbacks given
	 * to those functions. */
	protected GDInAppPurchaseListener inAppPurchaseListener = null;
	
	public GDInAppPurchase(final GDSessionContext sessionContext ) {
		super(sessionContext);
		// Connect to the Store
		registerStoreObserver();
	}
	
	protected void finalize() throws Throwable {
	    removeStoreObserver();
	}
	
	/** A flag indicating if the current device/user account is allowed to make purchases.
	 * @return true if the user can make purchases
	 */
	public boolean canMakePurchases() {
		return(false);
	}

	/** Connect the given product ID's to the associated display names and descriptions and prices
	 * creating a collection of products.
	 *
	 * @param validProductsIdentifiers  collection of products to query for product names, price, descriptions.
	 * @param onQueryProductsListener Handler used to update on the status of the requests
	 * @return false if the products list is empty, otherwise true.
	 */
	public boolean requestProductsFromStore(ArrayList<GDStoreProduct> validProductsIdentifiers, GDInAppQueryProductsListener onQueryProductsListener) {
		// An empty list reports failed to the listener before returning false. The listener is
		// called synchronously, so it runs before the caller sees the result.
		if (validProductsIdentifiers.size() == 0) {
			sessionContext.LogError( "Received null or empty product identifiers");
			onQueryProductsListener.handleProductIDs(GDStoreStatus.failed, null, new GDException( sessionContext, "Empty products list"));
			return(false);
		}
		return(true);
	}

	/** Closes a transaction and optionally completes it.
	 * @param tr The transaction to be closed.
	 * @param transactionResult Whether the transaction was successful or failed.
	 */
	public void closeTransaction( GDSubscriptionTransaction tr,  boolean transactionResult ) {
		// TODO add the capability to close transaction.
	}
	
	/** Gets a list of what the user had previously purchased.
	 *
	 * @param productIDs list of products to check for
	 * @param onCompletionHandler completion when processing success/fail
	 */
	public void queryPurchases(List<GDStoreProduct> productIDs, GDOnCompletionHandler onCompletionHandler) {
		// TODO add the capability to query for completed transactions and what is still pending
	}
	
	/** This is to initiate a purchase transaction.
	 * @param product The GDStoreProduct object for the valid product that you wish to purchase.
	 * @return false if the product is null, otherwise true.
	 */
	public boolean purchaseProduct(GDStoreProduct product) {
		// A null product is reported as store_unavailable, with no purchase and transactionResult
		// false. The caller gets the outcome both from the listener and from the false return.
		if (product == null) {
			sessionContext.LogError( "purchaseProduct received null product.");
			inAppPurchaseListener.onTransactionFinished( GDStoreStatus.store_unavailable, null,false);
			return(false);

		}
		return(true);
	}
	
	/**
	 * Returns the connection state.
	 */
	public String connectionState() {
		return "not implemented";
	}
	
	void registerStoreObserver() {
		// place object on observer list to receive callbacks
	}
	void removeStoreObserver() {
		// Remove the object from the observer list
	}

}
