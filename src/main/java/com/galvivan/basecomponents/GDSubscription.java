/*
 * Keeps one named subscription whose value is a Calendar expiration date, an Integer quantity or a
 * Boolean activation flag, according to its type, together with the store products that can renew
 * it. loadFromConfigurations fills the defaults, and setSubscriptionData is the one write path
 * that checks each value's shape and applies the minimum date. A purchase goes from
 * purchaseTransactionSuccess, through an optional verification listener, to
 * purchaseTransactionVerificationResult, which extends the value, shows messages, keeps failed
 * order ids in preferences and closes the transaction. toJSON and parseSubscriptionDetailed write
 * and read the value as strings. setSubscription must set the type before any data method runs,
 * because they all switch on it and a null type would throw.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GDSubscription {

    /**
     * The kind of value held in _subscriptionData: DateExpiration keeps a Calendar, Quantity keeps
     * an Integer, and Activated keeps a Boolean.
     */
    public enum GDSubscriptionType {
        DateExpiration,
        Quantity,
        Activated
    }

    /**
     * Preferences key for a string of failed order ids, each wrapped as "#id#", so that one id can
     * appear several times.
     */
    private static final String TRANSACTIONS_ON_HOLD_KEY = "Transactions_on_Hold";
    /**
     * The number of "#id#" entries an order may build up before a failed transaction is closed
     * instead of being held again.
     */
    private static final int TRANSACTIONS_MAX_ON_HOLD = 5;

    public String name;
    public GDSubscriptionType type;
    private String application;
    Object initialValue; // Initial extension value from the configurations, applied when the subscription is empty
    Calendar minExpirationDate; // GDSubscriptionType.DateExpiration only

    /**
     * The default, which the "selectPurchaseProduct" configuration item can replace; the class
     * only stores it and hands it back.
     */
    String selectPurchaseProductBehavior = "onMultiple";

    private String subscriptionForVersion;
    private ArrayList<GDSubscriptionProduct> subscriptionProducts;

    /**
     * The type stays null until setSubscription is called, and data stays empty until a value is
     * loaded, parsed or extended.
     */
    public GDSubscription(GDSessionContext sessionContext) {
        type = null;
        this.subscriptionForVersion=null;
        this.subscriptionProducts=new ArrayList<>();
        this._subscriptionData = null;
        initialValue = null;
        minExpirationDate = null;
        this.sessionContext = sessionContext;
    }

    public String getApplication() {
        return application;
    }

    public String subscriptionForVersion() {
        return subscriptionForVersion;
    }
    public void setSubscriptionForVersion(String subscriptionForVersion) {
        this.subscriptionForVersion = subscriptionForVersion;
    }

    public ArrayList<GDSubscriptionProduct> getSubscriptionProducts() {
        return subscriptionProducts;
    }
    /**
     * Assigns a new list instead of clearing the old one, so a list returned earlier by
     * getSubscriptionProducts keeps its products.
     */
    public void clearSubscriptionProducts() {
        subscriptionProducts= new ArrayList<>();
    }


    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() {
        return sessionContext.getConfigurations();
    }

    public void setSubscription(String name, GDSubscriptionType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Null means there is no subscription yet; otherwise it holds the object that matches type, as
     * enforced by setSubscriptionData.
     */
    protected Object _subscriptionData = null;
    public Object getSubscriptionData() {
        return _subscriptionData;
    }

    //++

    // Adds a product description object
    public void addProduct(GDSubscriptionProduct product) {
        if (product!=null) {
            subscriptionProducts.add(product);
        }
    }

    // Keeps only the products found in the store inventory, and returns their number
    public int addStoreProducts( GDStoreInventory inventory) {
        int cnt=0;
        ArrayList<GDSubscriptionProduct> newProducts=new ArrayList<>();
        for (GDSubscriptionProduct gdp : subscriptionProducts) {
            GDStoreProduct storeProduct=inventory.getStoreProduct(gdp.productIdentifier);
            if (storeProduct != null) {
                gdp.storeProduct = storeProduct;
                newProducts.add(gdp);
                cnt++;
            }
        }
        subscriptionProducts=newProducts;
        return cnt;
    }

    /**
     * Linear search that returns the first product whose identifier matches, or null when none
     * does.
     */
    public GDSubscriptionProduct getSubscriptionProduct(String productIdentifier) {
        for (GDSubscriptionProduct gdp : subscriptionProducts) {
            if (gdp.productIdentifier.equals(productIdentifier)) {
                return gdp;
            }
        }
        return null;
    }

    // Returns a list of all the products descriptions
    public String getProductsDescription() {
        StringBuilder sb=new StringBuilder();
        for (GDSubscriptionProduct gdp : subscriptionProducts) {
            if (sb.length()>0) sb.append(", ");
            if (gdp.storeProductIsLoaded()) {
                sb.append("Product ");
                sb.append(gdp.productIdentifier);
                sb.append(" (");
                sb.append(gdp.storeProduct.getType());
                sb.append(")");
            } else {
                sb.append("Product ");
                sb.append(gdp.productIdentifier);
                sb.append(" (No store product)\n");
            }
        }
        return sb.toString();
    }

    //--

    public String getLanguageName() {
        // Looks up the localized name by the subscription name; purchase messages and toMessage
        // use it for their placeholders.
        return configurations().getLanguageItem("Subscriptions","Subscription",name,"name",true);
    }

    // Returns the subscription as date object if it is of DateExpiration type
    public Calendar subscriptionExpirationDate() {
        Object subscriptionData = getSubscriptionData();
        // Gives null for non-date types and for an empty subscription, so callers need no type
        // check of their own.
        if (type==GDSubscriptionType.DateExpiration && subscriptionData !=null) {
            return (Calendar) subscriptionData;
        }
        return null;
    }

    public String selectPurchaseProductBehavior() {
        return selectPurchaseProductBehavior;
    }

    /**
     * Returns false only for null input. A String is first converted with StringToValue, and a
     * value of the wrong runtime type is skipped without a change but still returns true. Example:
     * a Quantity subscription given "abc" converts to null, stores nothing and returns true.
     */
    public boolean setSubscriptionData(Object value, boolean inLoading, boolean overwrite) {
        if (value==null) return false;

        if (value instanceof String) {
            value=StringToValue((String)value, type);
        }
        switch (type) {
            case DateExpiration:
                // The value will always be a Calendar object.
                // overwrite: replace the expiration date even if the new one is earlier
                if (value instanceof Calendar) {
                    Calendar newDate=(Calendar) value;
                    // Unless overwrite is set, a stored date only moves later. Example: stored Dec
                    // 31 and new Dec 1 keeps Dec 31.
                    if (_subscriptionData ==null || overwrite || newDate.after(_subscriptionData)) {
                        _subscriptionData = newDate;
                    }
                    // Runs after every date write, even when the new date was rejected, so the
                    // stored date never ends up earlier than minExpirationDate.
                    if (minExpirationDate!=null) {
                        if (minExpirationDate.after(_subscriptionData)) {
                            // Expiration date is now valid until at least minExpirationDate
                            _subscriptionData = minExpirationDate;
                            // While loading, the date is raised without logging or messages;
                            // otherwise the event is logged and the user is told after a delay.
                            if (!inLoading) {
                                String log = "Extending " + name + " subscription to minimum: " + this;
                                sessionContext.logEvent("ExtendSubscription", log);

                                // The message is built inside the timer callback, so it shows the
                                // subscription value as it stands when the timer fires.
                                GDTimer.timer(sessionContext,3.0, (gdTimer)-> {
                                    String accountName = sessionContext.getSubscriptionManager().convertAccountService(toMessage("ExtendingSubscription",true));
                                    sessionContext.showMessage(accountName,"%ExtendingSubscriptionTitle%");
                                }).start();
                            }
                        }
                    }
                }
                break;
            case Quantity:
                // The value will always be an Integer object.
                if (value instanceof Integer) {
                    _subscriptionData = value;
                }
                break;
            case Activated:
                // The value will always be a Boolean object.
                if (value instanceof Boolean) {
                    _subscriptionData = value;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Instance form of the static converter, using this subscription's session context.
     */
    public Object StringToValue(String s, GDSubscriptionType type) {
        return GDSubscription.StringToValue(sessionContext,s,type);
    }
    /**
     * Returns null for null input and for any parse failure, which is logged. Dates get "
     * 23:59:59" appended and are parsed with the "FULL" format, so "day" text means the end of
     * that day. "12" for Quantity gives 12. For Activated only the exact string "Activated" gives
     * true, and any other text, including "Not Activated", gives false.
     */
    static public Object StringToValue(GDSessionContext sessionContext,String s, GDSubscriptionType type) {
        if (s ==null) return null;

        try {
            switch (type) {
                case DateExpiration:
                    Calendar date=sessionContext.getConfigurations().dateFromString(s + " 23:59:59", "FULL");
                    return date;

                case Quantity:
                    return Integer.valueOf(s); // returns integer

                case Activated:
                    return s.equals("Activated");

                default:
                    break;
            }
        } catch (Exception ex) {
            sessionContext.LogError(ex);
        }

        return null;
    }

    /**
     * Reads this subscription's items by its configuration index; any lookup that reports an error
     * keeps the current value. The type must already be set, because the initial value and the
     * minimum date depend on it.
     */
    void loadFromConfigurations(int subIndex) {
        //++ subscription "application"
        String temp= configurations().getGeneralItem("Subscriptions","Subscription",String.valueOf(subIndex),"application",false);
        if (!GDConfigurations.isError(temp)) {
            application = temp;
        }
        //--

        //++ initial value
        temp= configurations().getGeneralItem("Subscriptions","Subscription",String.valueOf(subIndex),"initialValue",false);
        if (!GDConfigurations.isError(temp)) {

            // For DateExpiration the initial value is read as an Integer day count, not as a date.
            // setSubscriptionData ignores that Integer for a date type, so the subscription stays
            // empty, and firstTimeRun later turns the days into a date through extendSubscription.
            // For the other types the value is stored here at once.
            GDSubscriptionType extendType=(type!= GDSubscriptionType.DateExpiration) ? type: GDSubscriptionType.Quantity;

            initialValue=StringToValue(temp, extendType);

            if (initialValue!=null) {
                setSubscriptionData(initialValue, true, true);
            }

        }
        //--

        //++ purchase product selection behavior
        temp= configurations().getGeneralItem("Subscriptions","Subscription",String.valueOf(subIndex),"selectPurchaseProduct",false);
        if (!GDConfigurations.isError(temp)) {
            selectPurchaseProductBehavior= temp;
        }
        //--

        switch (type) {
            case DateExpiration:
                //++ minimum expiration date
                temp= configurations().getGeneralItem("Subscriptions","Subscription",String.valueOf(subIndex),"minExpiration",false);
                if (!GDConfigurations.isError(temp)) {
                    if (!temp.isEmpty()) {
                        // An empty item means no minimum; otherwise the date is taken as the end
                        // of that day, the same as StringToValue does.
                        minExpirationDate = configurations().dateFromString(temp + " 23:59:59", "FULL");
                    }
                }
                //--
                break;
            default:
                break;
        }

    }

    /**
     * Reduces the detailed result to a boolean and logs the whole JSON object on failure.
     */
    public boolean parseSubscription(JSONObject subObj, boolean inLoading) {
        String error= parseSubscriptionDetailed(subObj,inLoading);

        if (error!=null) {
            sessionContext.LogError("Failed parsing subscription "+ name +": " + subObj);
            return false;
        }

        return true;
    }

    // Returns null if success, or an error description
    public String parseSubscriptionDetailed(JSONObject subObj, boolean inLoading) {

        // A missing key makes getString or get throw JSONException, which is logged. The result
        // then depends only on whether data was already present, for example from an initial
        // value, so a partial object can still count as success.
        try {
            String name=subObj.getString("name");

            // A name that belongs to another subscription returns an error at once and leaves the
            // stored data untouched.
            if (name==null || name.equals(this.name)==false) {
                return "Subscription 'name' is not defined: "+subObj;
            }

            switch (type) {
                case DateExpiration: {
                        Object value=subObj.get("DateExpiration");
                        // overwrite is false, so a saved date earlier than the current one does
                        // not shorten the subscription.
                        setSubscriptionData(value,inLoading,false);
                    }
                    break;
                case Quantity:
                    {
                        Object value=subObj.get("Quantity");
                        setSubscriptionData(value,inLoading,false);
                    }
                    break;
                case Activated:
                    {
                        Object value=subObj.get("Activated");
                        setSubscriptionData(value,inLoading,false);
                    }
                    break;
                default:
                    break;
            }

        } catch (JSONException ex) {
            sessionContext.LogError(ex);
        }
        // Success is judged by whether any data exists after parsing, not by whether this object
        // supplied it.
        if (getSubscriptionData()!=null) {
            return null;
        }

        return "parseSubscription: bad data "+ getSubscriptionData();
    }

    // Applies the initial value to an empty subscription; returns the log line and the user message
    String[] firstTimeRun() {
        final Object sub = getSubscriptionData();
        String subMsg="";
        String logLine="";

        if (sub == null && initialValue != null) {
            // First time use - initialize the subscription with its initial value, and alert the user

            if (extendSubscription(initialValue, true)) {

                logLine="Subscription " + name + " was set to initial value of " + this + " (initial extension value = " + initialValue + ")";

            } else {

                logLine="Failed to extend subscription "+name;

            }

            if (sessionContext.isMobileDevice() && sessionContext.isSubscriptionManagerReady()) {
                // Localized message name is based on SubscriptionManager.initialType
                subMsg = toMessage("InitialSubscription"+sessionContext.getSubscriptionManager().initialType,false);
                if (subMsg.isEmpty()) subMsg = toMessage("InitialSubscription",false);
            }
        }

        return new String[]{logLine,subMsg};
    }

    /**
     * Returns false, without notifying anyone, when the extension's type does not suit the
     * subscription. DateExpiration treats the Integer as a number of days counted from the stored
     * date, or from today when the stored date is missing or already past. Example: stored Jan 10,
     * today Jan 5 and 30 days gives Feb 9; stored Jan 1 and today Jan 5 gives Feb 4.
     */
    public boolean extendSubscription(Object extension, boolean inLoading) {
        switch (type) {
            case DateExpiration:
                    if (extension instanceof Integer) {
                        Calendar subscriptionData= (Calendar) getSubscriptionData();
                        Calendar today=configurations().today();
                        Calendar from=(subscriptionData!=null && !subscriptionData.before(today)) ? subscriptionData : today;
                        // Uses long arithmetic because 30 days is 2,592,000,000 ms, which is more
                        // than the int maximum of 2,147,483,647.
                        long delta = (long)((Integer)extension)*24L*3600L*1000L;
                        Calendar newExpirationDate = Calendar.getInstance(configurations().getTimeZone(), configurations().getLocale() );
                        newExpirationDate.setTimeInMillis(from.getTimeInMillis()+delta);
                        setSubscriptionData(newExpirationDate, inLoading, false);
                    } else {
                        return false;
                    }
                break;
            case Quantity:
                    if (extension instanceof Integer) {
                        if (getSubscriptionData()!=null) {
                            // Adds to the current count; an empty Quantity subscription just takes
                            // the extension as its value.
                            setSubscriptionData((Integer) getSubscriptionData() + (Integer) extension, inLoading, false);
                        } else {
                            // No data yet - initialize with the extension value
                            setSubscriptionData(extension, inLoading, false);
                        }
                    } else {
                        return false;
                    }
                break;
            case Activated:
                    if (extension instanceof Boolean) {
                        setSubscriptionData(extension, inLoading, false);
                    } else {
                        return false;
                    }
                break;
            default:
                break;
        }

        //++ notify that the subscription was extended
        subscriptionExtended(inLoading);
        //--

        return true;
    }

    // Subscription extended - Invoke SubscriptionManager update
    void subscriptionExtended(boolean loading) {
        if (sessionContext.isSubscriptionManagerReady() == true) {
            GDSubscriptionManager subscriptionManager = sessionContext.getSubscriptionManager();

            if (!loading) {
                // Save subscriptions
                subscriptionManager.writeSubscriptions();
            }

            GDSubscriptionManager.OnSubscriptionExtendedListener listener = subscriptionManager.onSubscriptionExtendedListener();
            if (listener!=null) {
                listener.onSubscriptionExtended(this, loading);
            }
        }
    }

    /**
     * Builds a transaction with a JSON receipt of the purchase fields; a failed put is logged and
     * the receipt keeps whatever was already added. If the purchased product is unknown to this
     * subscription or has no quantity, the purchase is logged and dropped without closing a
     * transaction. limitSettings is passed on as the silent flag.
     */
    void purchaseTransactionSuccess(GDPurchase purchase, boolean limitSettings) {
        if (purchase == null) {
            sessionContext.LogError("purchaseTransactionSuccess: null purchase object");
            return;
        }

        GDSubscriptionTransaction purchaseTransaction=new GDSubscriptionTransaction();
        purchaseTransaction.purchase = purchase;
        purchaseTransaction.subscription = this;

        //++ Transaction receipt as a JSON string
        JSONObject jsonObject=new JSONObject();

        try {
            jsonObject.put("packageName",purchase.getPackageName());
            jsonObject.put("productId",purchase.getProductIdentifier());
            jsonObject.put("orderId",purchase.getOrderId());
            jsonObject.put("purchaseToken",purchase.getToken());
        } catch (JSONException ex) {
            sessionContext.LogError(ex);
        }

        purchaseTransaction.transactionReceipt=jsonObject.toString();

        //--
        purchaseTransaction.subscriptionProduct=getSubscriptionProduct(purchase.getProductIdentifier());
        if (purchaseTransaction.subscriptionProduct== null || purchaseTransaction.subscriptionProduct.quantity ==null) {
            sessionContext.LogError("purchaseTransactionSuccess: bad product identifier "+purchase.getProductIdentifier());
            return;
        }

        GDSubscriptionManager.VerifySubscriptionPurchaseListener verifyListener=sessionContext.getSubscriptionManager().verifySubscriptionPurchaseListener();
        if (verifyListener!=null) {
            // Invoke listener to perform the verification
            verifyListener.verifySubscriptionPurchase(purchaseTransaction,limitSettings);
        } else {
            // No verification listener - accept the purchase
            purchaseTransaction.isSuccess = true;
            purchaseTransactionVerificationResult(purchaseTransaction,true,limitSettings);
        }
    }

    /**
     * isSuccess decides the overall outcome. success only chooses between extending by the product
     * quantity and just saving and notifying. After that, a failed transaction with an order id
     * may be held in preferences and returned from before closeTransaction is reached.
     */
    public void purchaseTransactionVerificationResult(GDSubscriptionTransaction purchaseTransaction, boolean success, boolean silent) {

        if (purchaseTransaction.isSuccess) {

            Object extendWith= purchaseTransaction.subscriptionProduct.quantity;
            boolean extended=false;
            if (extendWith!=null) {
                if (success) {
                    extended=extendSubscription(extendWith,false);
                } else {
                    // Only notify and save, without extending
                    subscriptionExtended(false);
                    extended=true;
                }
            }

            if (extended) {

                String productInfo=purchaseTransaction.subscriptionProduct.productIdentifier;
                String price=purchaseTransaction.subscriptionProduct.productPrice();
                GDPurchase purchase=purchaseTransaction.purchase;
                String log="Subscription "+ name +" set to: "+this+", Product: "+productInfo+", Price: "+price+", orderId: "+purchase.getOrderId();
                GDLogger.doLogEvent(sessionContext,"RenewSubscription",log,purchase.getPurchaseDescription());

                if (sessionContext.isMessageHandlerReady()) {
                    String msg=toMessage("RenewSuccess",false);
                    sessionContext.showMessage(msg,"%RenewSuccessTitle%",!silent);
                }

            } else {
                sessionContext.LogError("Failed to extend subscription "+name+" by "+extendWith);
                purchaseTransaction.isSuccess=false;
            }

        } else {
            sessionContext.LogError("Purchase transaction verification failed: error="+purchaseTransaction.errorMessage());
            purchaseTransaction.isSuccess=false;
        }

        //-- Done with transaction, close it and handle offline mode if needed

        //+ Read list of transactions on hold (offline mode)
        GDBasePreferences prefs=sessionContext.getPreferences();
        String transactionsOnHold=prefs.getString(TRANSACTIONS_ON_HOLD_KEY,null);

        String orderId= purchaseTransaction.purchase!=null ? purchaseTransaction.purchase.getOrderId() : null;
        //--

        //++ Failed? Put the transaction on hold, up to TRANSACTIONS_MAX_ON_HOLD times
        if (!purchaseTransaction.isSuccess) {

            // %@ becomes the localized subscription name and %# the order id, or "Unknown" when
            // there is none.
            String msg=configurations().getLanguageString("RenewFailed").replace("%@",getLanguageName());
            if (purchaseTransaction.purchase!=null && orderId!=null) {
                msg=msg.replace("%#",orderId);
            } else {
                msg=msg.replace("%#","Unknown");
            }
            sessionContext.showMessage(msg,"%RenewFailedTitle%",!silent);

            if (orderId!=null) {

                if (transactionsOnHold != null && !transactionsOnHold.isEmpty()) {

                    // Transactions wait on hold

                    int cntFound=0;
                    // Counts every earlier hold of this order. Worked case: the first failure
                    // stores "#A#", failures 2 to 5 append (counts 1 to 4 are below 5), and on the
                    // sixth failure the count is 5. That case falls through, and the code below
                    // removes every "#A#" and closes the transaction.
                    String orderIdFull = "#" + orderId + "#";
                    int index = transactionsOnHold.indexOf(orderIdFull);

                    // Count number of orderIds on hold
                    while (index != -1) {
                        cntFound++;
                        index = transactionsOnHold.indexOf(orderIdFull, index + 1);
                    }

                    if (cntFound < TRANSACTIONS_MAX_ON_HOLD) {
                        // Transaction is on hold and waits to be verified
                        prefs.putString(TRANSACTIONS_ON_HOLD_KEY, transactionsOnHold + "#" + orderId + "#");
                        return;
                    }

                } else {

                    // Starting fresh, no transactions on hold
                    transactionsOnHold = "";
                    // Transaction is on hold and waits to be verified
                    prefs.putString(TRANSACTIONS_ON_HOLD_KEY, "#" + orderId + "#");
                    return;
                }
            }
        }

        // Reached on success or once the hold limit is hit; replace removes every copy of the
        // order's entry, which clears its failure count.
        if (orderId!=null && transactionsOnHold!=null && !transactionsOnHold.isEmpty()) {
            // No longer on hold - remove
            prefs.putString(TRANSACTIONS_ON_HOLD_KEY, transactionsOnHold.replace("#" + orderId + "#", ""));
        }

        // Finally, close the transaction
        sessionContext.getSubscriptionManager().closeTransaction(purchaseTransaction, silent);
    }

    /**
     * Only date subscriptions can be valid for a date, and an Unlimited account counts as valid
     * even with no stored date. Otherwise the date must come strictly before the expiration, so a
     * date equal to the expiration is not valid.
     */
    public boolean isSubscriptionValidForDate(Calendar date) {
        if (type!= GDSubscriptionType.DateExpiration) {
            // Only GDSubscriptionType.DateExpiration subscription has valid expiration date
            return false;
        }

        //++ Unlimited accounts are always valid
        GDAccount account=sessionContext.getAccount();
        if (account!=null && account.getStatus()== GDAccount.GDAccountStatus.Unlimited) {
            return true;
        }
        //--

        Calendar expirationDate= (Calendar) getSubscriptionData();
        if (expirationDate!=null && date.before(expirationDate)) {
            return true;
        }
        return false;
    }

    /**
     * An empty subscription is never valid; Quantity needs a count above zero and Activated needs
     * true.
     */
    public boolean isSubscriptionValid() {

        Object subData=getSubscriptionData();
        if (subData==null) {
            // No subscription
            return false;
        }

        switch (type) {
            case DateExpiration:
                return isSubscriptionValidForDate(configurations().today());
            case Quantity:
                if (subData instanceof Integer && (Integer)subData>0) {
                    return true;
                }
                break;
            case Activated:
                if (subData instanceof Boolean && ((Boolean) subData) == true) {
                    return true;
                }
                break;
            default:
                return false;
        }
        return false;
    }

    // 'verbose' param set to false for JSON serialization.
    public String description(boolean verbose) {
        Object subData=getSubscriptionData();
        if (subData==null) {
            return "Null subscription";
        }
        switch (type) {
            case DateExpiration:
                if (verbose) {
                    return configurations().stringFromDate((Calendar) subData, null, 1);
                } else {
                    return configurations().stringFromDate((Calendar) subData, "DAY");
                }
            case Quantity:
                return String.valueOf(subData);
            case Activated:
                if (((Boolean)subData) == true) {
                    return "Activated";
                } else {
                    return "Not Activated";
                }
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return description(true);
    }

    // Returns a message built from the general language string (if subscriptionNameItem is set),
    //   followed by the subscription's own <languageName> item, with the subscription name and value filled in.
    public String toMessage(String languageName,boolean subscriptionNameItem) {
        // An error result or an "IGNORE" value for the subscription's own item is left out. %@
        // becomes a %1$s format argument filled from toString(). On any exception the key name
        // itself is returned, so callers always get text back.
        try {
            String fullItem="";
            if (subscriptionNameItem) {
                fullItem = configurations().getLanguageString(languageName);
            }
            String additionalItem = configurations().getLanguageItem("Subscriptions", "Subscription", name, "<" + languageName + ">", false);
            if (!GDConfigurations.isError(additionalItem) && !additionalItem.equals("IGNORE")) {
                fullItem+=additionalItem;
            }
            fullItem=fullItem.replace("%SUBSCRIPTION%",getLanguageName());
            fullItem=fullItem.replace("%SUBSCRIPTION_VALUE%",description(true));
            if (fullItem.contains("%@")) {
                fullItem=fullItem.replace("%@", "%1$s");
                return configurations().stringFormat(fullItem,toString());
            }
            return fullItem;
        } catch (Exception ex) {
            sessionContext.LogError("toMessage",ex);
        }
        return languageName;
    }

    /**
     * Returns null for an empty subscription or a JSON error. The value is stored as the string
     * from description(false) under its type's key, which is the form parseSubscriptionDetailed
     * reads back.
     */
    public JSONObject toJSON() {
        try {
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("name",name);
            if (getSubscriptionData()==null) {
                return null; // no data
            }
            switch (type) {
                case DateExpiration:
                    jsonObject.put("DateExpiration",description(false));
                    break;
                case Quantity:
                    jsonObject.put("Quantity",description(false));
                    break;
                case Activated:
                    jsonObject.put("Activated",description(false));
                    break;
                default:
                    break;
            }
            return jsonObject;
        } catch (JSONException ex) {
            sessionContext.LogError("subscription "+name+" toJSON() failed: "+ex.getMessage());
        }
        return null;
    }

}
