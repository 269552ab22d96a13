/*
 * Keeps a set of named subscriptions defined in configuration, restores their state from stored
 * account JSON, and runs in-app purchases for their products. The constructor reads the
 * subscription definitions and registers itself as the purchase listener. loadSubscriptionsData
 * then either parses stored data through parseSubscriptions, which also detects a version change,
 * or runs first-install setup and writes the result to the account. getSubscriptionProductsInfo
 * builds product lists from configuration and asks the store for details, with timers driving
 * retries; handleProductIDs marks products loaded and queues owned purchases for processPurchases.
 * renewSubscription checks the shared flags before onPurchaseProductSelected starts a purchase
 * under a timeout, and onTransactionFinished routes the result to the subscription that owns the
 * product.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDSubscriptionManager implements GDInAppPurchase.GDInAppPurchaseListener, GDPurchaseProductSelectedListener {
    /**
     * Serves both as the configuration section name for subscription definitions and as the JSON
     * key holding the subscription array in stored data.
     */
    protected static final String SUBSCRIPTIONS_TAG = "Subscriptions";
    protected static final String SUBSCRIPTION_DATA_OBJECT = "Subscription";
    /**
     * Defaults to "Purchased" and is overridden by the configured "initialType" value; it is
     * appended to "InitialSubscription" to build the first-install message key, e.g.
     * "InitialSubscriptionPurchased".
     */
    String initialType = "Purchased";
    /**
     * Keyed by the configured name; a later definition with the same name replaces the earlier
     * one. HashMap iteration order is unspecified, so the first definition is tracked separately
     * in defaultSubscription.
     */
    final HashMap<String, GDSubscription> subscriptions = new HashMap<>();
    /**
     * First subscription created successfully from configuration; getSubscription(null) returns it
     * and loadSubscriptionsData uses it for version checks and the initial message.
     */
    GDSubscription defaultSubscription = null;
    /**
     * JSON key under which toJSON stores the manager's version.
     */
    protected static final String VERSION_TAG = "Version";
    /**
     * Replaced by the configured current version in the constructor; toJSON writes "Unknown" if it
     * has been set to null.
     */
    private String version = "Unknown";
    /**
     * Set true on first install, on a new device and on a version change; only setIsNewVersion
     * clears it.
     */
    boolean newVersion = false;
    /**
     * Set to major on first install and on a new device; after a version change it is computed
     * from the previous version by GDVersionData.getChangeType.
     */
    GDVersionData.GDVersionChangeType newVersionChangeType = GDVersionData.GDVersionChangeType.none;
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    /**
     * Fetched from the session context on every call rather than cached, so a reload of the
     * configurations is seen by later calls.
     */
    protected GDConfigurations configurations() {
        return sessionContext.getConfigurations();
    }
    protected final GDSessionContext sessionContext;
    /**
     * Taken from canMakePurchases in afterStoreLoaded; a store_unavailable reply in
     * handleProductIDs sets it back to false, after which retries report failure instead of
     * rescheduling.
     */
    protected boolean storeAvailable = false;
    /**
     * True only after afterStoreLoaded ran with a purchase manager; renewSubscription blocks a
     * purchase only while this, storeAvailable and simulatorMode are all false.
     */
    protected boolean storeLoadingFinished = false;
    /**
     * Guards toJSON and findProductSubscription: both return null until stored data was parsed or
     * first-install setup ran.
     */
    boolean subscriptionWasLoaded = false;
    /**
     * Set at the end of every handleProductIDs call, whatever the result status.
     */
    boolean passedSubscriptionProducts = false;
    /**
     * Set only by a successful handleProductIDs; once true, getSubscriptionProductsInfo reports
     * success without contacting the store.
     */
    boolean subscriptionProductsLoaded = false;
    /**
     * True from onPurchaseProductSelected until a result arrives, the timeout fires or the store
     * check fails; while true, renewSubscription refuses to start another purchase.
     */
    boolean waitingForPurchase = false;
    /**
     * Created lazily by getSubscriptionProductsInfoSetRetry and reused on later failures; stopped
     * and cleared when products load successfully.
     */
    GDTimer getProductsInfoRetries = null;
    protected OnSubscriptionLoadListener subscriptionLoadListener = null;
    protected OnStoreLoadListener storeLoadListener = null;
    protected GDSubscriptionManagerLoadProductsListener subscriptionManagerLoadProductsListener = null;
    private OnSubscriptionExtendedListener onSubscriptionExtendedListener = null;
    private VerifySubscriptionPurchaseListener verifySubscriptionPurchaseListener = null;
    /**
     * Timeout for the purchase in progress; onTransactionFinished stops and clears it, and
     * checkPurchaseTransaction clears it when it fires.
     */
    GDTimer purchaseTimer = null;
    /**
     * Read from the device once in the constructor; when the store is unavailable it lets product
     * loading use fakeProductIds and lets renewSubscription pass its store check.
     */
    boolean simulatorMode;
    public interface OnSubscriptionLoadListener {
        void onSubscriptionLoaded(boolean success);
    }
    public interface OnStoreLoadListener {
        void onStoreLoadCompleted(boolean success, String error_msg);
    }
    public interface GDSubscriptionManagerLoadProductsListener {
        void onProductsLoadCompleted(boolean success, GDInAppPurchase.GDStoreStatus status, String message);
    }
    public interface OnSubscriptionExtendedListener {
        void onSubscriptionExtended(GDSubscription subscription, boolean success);
    }
    public interface VerifySubscriptionPurchaseListener {
        void verifySubscriptionPurchase(GDSubscriptionTransaction transaction, boolean success);
    }




    protected GDInAppPurchase inAppPurchase;
    /**
     * The subscription definitions are read before the purchase manager is attached, so the
     * subscriptions map is filled before any store callback can reach this listener.
     */
    public GDSubscriptionManager(GDSessionContext sessionContext) {
        this.sessionContext = sessionContext;
        this.simulatorMode = sessionContext.getDevice().isSimulator();

        if (simulatorMode)
            sessionContext.LogInfo("activating Simulator mode.");
        // load subscriptions from configurations
        this.loadSubscriptionsFromConfiguration();

        // May be null; in that case afterStoreLoaded leaves storeAvailable false and tells the
        // store listener the load failed.
        inAppPurchase = sessionContext.inAppPurchaseManager();
        if (inAppPurchase != null) {
            inAppPurchase.inAppPurchaseListener = this;
        }
        // Overwrites the initial "Unknown" with the configured current version;
        // loadSubscriptionsData later compares stored subscription versions against this value.
        setVersion(configurations().getVersionData().currentVersion);
    }

    /**
     * Builds the manager through sessionContext.createNewInstance and registers it on the context.
     * On GDException it logs the error and returns null without calling setSubscriptionManager.
     */
    public static GDSubscriptionManager subscriptionManager(GDSessionContext sessionContext) {
        try {
            GDSubscriptionManager subscriptionManager = (GDSubscriptionManager)sessionContext.createNewInstance(GDSubscriptionManager.class);
            sessionContext.setSubscriptionManager(subscriptionManager);
            return subscriptionManager;
        }
        catch (GDException e) {
            sessionContext.LogError("GDSubscriptionManager: failed creating subscription manager", e);
        }
        return null;
    }

    public void setSubscriptionLoadListener(OnSubscriptionLoadListener listener) {
        this.subscriptionLoadListener = listener;
    }
    public void setStoreLoadListener(OnStoreLoadListener listener) {
        this.storeLoadListener = listener;
    }

    public void setSubscriptionManagerLoadProductsListener(GDSubscriptionManagerLoadProductsListener subscriptionManagerLoadProductsListener) {
        this.subscriptionManagerLoadProductsListener = subscriptionManagerLoadProductsListener;
    }

    public void setOnSubscriptionExtendedListener(OnSubscriptionExtendedListener listener) {
        this.onSubscriptionExtendedListener = listener;
    }
    public OnSubscriptionExtendedListener onSubscriptionExtendedListener() {
        return this.onSubscriptionExtendedListener;
    }

    public void setVerifySubscriptionPurchaseListener(VerifySubscriptionPurchaseListener listener) {
        this.verifySubscriptionPurchaseListener = listener;
    }
    public VerifySubscriptionPurchaseListener verifySubscriptionPurchaseListener() {
        return this.verifySubscriptionPurchaseListener;
    }

    public boolean isStoreAvailable() { return storeAvailable; }

    /**
     * Returns null when no subscriptions are configured, even for a null name. A null name gives
     * the default subscription and an unknown name gives null.
     */
    public GDSubscription getSubscription(String name) {
        if (subscriptions.size() == 0)
            return null;
        if (name == null)
            return defaultSubscription;
        return subscriptions.get(name);
    }
    /**
     * Builds a per-application, per-account key; for example, application "Foo" and account ID
     * "42" give "Subscription_Foo_42".
     */
    protected String getKey() {
        GDAccount account = sessionContext.getAccount();
        return "Subscription_"+sessionContext.applicationName()+"_"+account.getAccountID();
    }

    public void startStore() {
        afterStoreLoaded();
    }
    /**
     * The listener's success flag reflects only whether a purchase manager exists, not whether
     * purchases are possible, and its error message is always null.
     */
    public void afterStoreLoaded() {
        if (inAppPurchase != null) {
            this.storeAvailable = inAppPurchase.canMakePurchases();
            if (!this.storeAvailable) {
                sessionContext.LogInfo("Store unavailable. connection state: "+inAppPurchase.connectionState());
            }
            storeLoadingFinished = true;
            inAppPurchase.registerStoreObserver();
        }

        if (this.storeLoadListener != null) {
            this.storeLoadListener.onStoreLoadCompleted(inAppPurchase != null, null);
        }
    }

    /**
     * Returns without calling completion when there is no purchase manager or products are not
     * loaded yet. Otherwise it gathers the store product of every product of every subscription
     * into one query.
     */
    public void queryPurchases(GDOnCompletionHandler completion) {
        if (this.inAppPurchase != null && subscriptionProductsLoaded) {
            ArrayList<GDStoreProduct> storeProducts = new ArrayList<>();
            for(GDSubscription subscription : subscriptions.values()) {
                for (GDSubscriptionProduct product : subscription.getSubscriptionProducts()) {
                    storeProducts.add(product.storeProduct);
                }
            }
            inAppPurchase.queryPurchases(storeProducts, completion);
        }
    }

    // MARK: load from configurations

    boolean loadSubscriptionsFromConfiguration() {
        // Cleared so the first subscription created in this pass becomes the default; the map
        // itself is not cleared, so entries with the same name are replaced by put.
        defaultSubscription = null;

        // A missing item comes back as a value that GDConfigurations.isError detects, in which
        // case the current initialType is kept.
        String val = configurations().getGeneralItem(SUBSCRIPTIONS_TAG, "", "", "initialType", false);
        if (!GDConfigurations.isError(val)) {
            initialType = val;
        }
        String sub, name;
        GDSubscription subscription;
        GDSubscription.GDSubscriptionType type;

        int index = 0;
        // Scans indices 0, 1, 2 and so on until the "name" lookup fails, so definitions must be
        // numbered without gaps. An entry with a bad type or a failed creation is logged and
        // skipped, but the scan continues.
        while (true) {
            name = configurations().getGeneralItem(SUBSCRIPTIONS_TAG, SUBSCRIPTION_DATA_OBJECT, String.valueOf(index), "name", false);
            if (GDConfigurations.isError(name))
                break;

            type = null;
            sub = configurations().getGeneralItem(SUBSCRIPTIONS_TAG,SUBSCRIPTION_DATA_OBJECT,String.valueOf(index),"type",true);
            if (!GDConfigurations.isError(sub)) {
                try {
                    // valueOf throws for a string that names no enum constant; the exception is
                    // logged and type stays null, which leads to the error branch below.
                    type = GDSubscription.GDSubscriptionType.valueOf(sub);
                }
                catch(Exception e) {
                    sessionContext.LogError(e);
                }
            }
            if (type == null) {
                // Formats with the configured locale; for example, type "Weekly" at index 2 named
                // "Pro" gives "error converting subscription type Weekly (2 - Pro)".
                String error_msg = String.format(configurations().getLocale(),"error converting subscription type %s (%d - %s)", sub, index, name);
                sessionContext.LogError(error_msg);
            }
            else {
                try {
                    subscription = (GDSubscription) sessionContext.createNewInstance(GDSubscription.class);
                    subscription.setSubscription(name, type);
                    // Reads the remaining settings of the definition at the same index.
                    subscription.loadFromConfigurations(index);

                    // With duplicate names the later instance wins in the map, while
                    // defaultSubscription still points to the first instance created.
                    subscriptions.put(name, subscription);
                    if (defaultSubscription == null)
                        defaultSubscription = subscription;
                } catch (GDException e) {
                    sessionContext.LogError("Failed initiating subscription " + name + " of type " + type, e);
                }
            }

            index++;
        }
        // The constructor does not check this result; with no subscriptions the manager keeps an
        // empty map, and getSubscription returns null for every name.
        if (this.subscriptions.isEmpty()) {
            purchasePhaseMessage("no subscriptions defined");
            sessionContext.LogError("no subscriptions defined");
            return false;
        }
        return true;
    }

    // MARK: Load from data

    // loads subscriptions from the given data, or sets initial subscriptions when data is empty
    protected void loadSubscriptionsData(String data) {
        // Logs the raw data, including any stored subscription content.
        sessionContext.LogInfo("loading subscriptions with data: "+data);
        // With no ready account it reports failure and changes no state, so the caller can retry
        // once the account is available.
        if (!sessionContext.isAccountReady()) {
            if (this.subscriptionLoadListener != null)
                this.subscriptionLoadListener.onSubscriptionLoaded(false);
            return;
        }
        GDAccount account = sessionContext.getAccount();
        GDDevice device = sessionContext.getDevice();

        // Non-empty data is parsed with a null application, which skips the application check, and
        // with changeCurrent false, so every entry is tried and any error makes the whole load
        // fail.
        if (data != null && !data.isEmpty()) {
            if (!parseSubscriptions(null, data, false, false)) {
                // On a parse failure the flag stays false, so toJSON and writeSubscriptions refuse
                // to store anything.
                subscriptionWasLoaded = false;
                if (this.subscriptionLoadListener != null)
                    this.subscriptionLoadListener.onSubscriptionLoaded(false);
                return;
            }
            subscriptionWasLoaded = true;

            // Example: the default subscription records "1.2" after parsing while this manager
            // holds "1.3"; the versions differ, so firstTimeRunForVersion("1.2") runs and the
            // new-device branch is skipped.
            String version = getVersion();
            // subscriptions were loaded; a version mismatch means first run of a new version
            if (defaultSubscription != null && defaultSubscription.subscriptionForVersion() != null && version != null &&
                    !defaultSubscription.subscriptionForVersion().equals(version)) {
                firstTimeRunForVersion(defaultSubscription.subscriptionForVersion());
            }
            else {
                // getVersion returns null only if setVersion was given null; in that case the
                // manager adopts the version recorded on the default subscription.
                if (version == null && defaultSubscription != null) {
                    setVersion(defaultSubscription.subscriptionForVersion());
                }

                // The event and message appear only on mobile devices, but the version flags are
                // set on every device. Clearing account.newDevice keeps this branch from running
                // again for the same account object.
                if (account.newDevice) {
                    if (sessionContext.isMobileDevice()) {
                        String eventData = "device=" + device.deviceID + "/" + device.deviceName;
                        eventData += ", accountID=" + account.getAccountID();
                        sessionContext.logEvent("NewDevice", eventData);
                        showMessage("%FirstTimeRunOnNewDevice%", "%InitialSubscriptionTitle%");
                    }
                    this.newVersion = true;
                    this.newVersionChangeType = GDVersionData.GDVersionChangeType.major;
                    account.newDevice = false;
                }
            }
        }
        else {
            // Empty data counts as a new install only when the account came from the server;
            // otherwise the load fails and nothing is written.
            if (!account.accountLoadedFromServer) {
                if (this.subscriptionLoadListener != null)
                    this.subscriptionLoadListener.onSubscriptionLoaded(false);
                return;
            }

            sessionContext.LogInfo("loading subscriptions with empty data.");
            StringBuilder message = new StringBuilder();
            StringBuilder eventName = new StringBuilder();
            // firstTimeRun returns the event text at index 0 and the message text at index 1;
            // texts from several subscriptions are joined by newlines, e.g. "A" and "B" give
            // "A\nB".
            for(GDSubscription subscription : this.subscriptions.values()) {
                String[] text = subscription.firstTimeRun();
                if (eventName.length() > 0)
                    eventName.append("\n");
                eventName.append(text[0]);
                if (message.length() > 0)
                    message.append("\n");
                message.append(text[1]);
            }

            // Set Subscription as initial.
            if (sessionContext.isMobileDevice()) {
                GDLogger.doLogEvent(sessionContext, "NewInstall", eventName.toString());
                String initialMessage;
                // The default subscription fills the message template with its own values through
                // toMessage; without a default, the plain language string is used.
                if (defaultSubscription != null) {
                    initialMessage = defaultSubscription.toMessage("InitialSubscription" + initialType, true);
                }
                else {
                    initialMessage = configurations().getLanguageString("InitialSubscription" + initialType);
                }
                // The initial message is placed first, ahead of the per-subscription texts, only
                // when the lookup did not return an error value.
                if (!GDConfigurations.isError(initialMessage))
                    message.insert(0, initialMessage + "\n");
                showMessage(convertAccountService(message.toString()), "%InitialSubscriptionTitle%");
            }

            // Set on every device type, so the initial subscriptions count as loaded and as a
            // major version change before they are written.
            subscriptionWasLoaded = true;
            this.newVersion = true;
            this.newVersionChangeType = GDVersionData.GDVersionChangeType.major;

            // write these subscriptions to the account
            writeSubscriptions();
        }

        // Success is reported after either branch, including after the version-change path.
        if (this.subscriptionLoadListener != null) {
            this.subscriptionLoadListener.onSubscriptionLoaded(true);
        }
    }
    /**
     * Replaces every "%AccountService%" with a fixed service name; null input gives null.
     */
    public String convertAccountService(String text) {
        if (text != null) {
            return text.replace("%AccountService%", "Google");
        }
        return null;
    }

    /**
     * Rejects only null; any other value, including the empty string, makes it return true without
     * further action here.
     */
    protected boolean updateSubscriptionsDataToLocalStorage(String data) {
        if (data == null) {
            sessionContext.LogError("Trying to write null subscription data to file.");
            return false;
        }
        return true;
    }
    /**
     * Passes the empty string, so it returns true under the base behaviour above.
     */
    protected boolean removeSubscriptionsDataFromFile() {
        return updateSubscriptionsDataToLocalStorage("");
    }

    /**
     * Only a substring check: '{"Subscriptions":[]}' passes, while '{"Subscriptions" : []}' fails
     * because of the space before the colon.
     */
    protected boolean isSubscriptionsValid(String subscriptionsData) { // check that subscriptions data has the expected format
        return subscriptionsData != null && subscriptionsData.contains("\""+SUBSCRIPTIONS_TAG+"\":");
    }

    // MARK: parsing json data

    // parse json subscriptions data string
    public boolean parseSubscriptions(String application, String subscriptionsData, boolean addForumEntry, boolean changeCurrent) {
        try {
            JSONObject details = parseSubscriptionsDetailed(application, subscriptionsData, addForumEntry,changeCurrent);
            if (details.getJSONArray("errors").length()>0) {
                sessionContext.LogError("Failed parsing subscription data (application="+application+"): "+subscriptionsData+" "+details);
                return false;
            }
            return true;
        }
        catch(Exception e) {
            sessionContext.LogError("Failed parsing subscription data (application="+application+"): "+subscriptionsData, e);
            return false;
        }
    }
    // parse json subscriptions data; returns an object with the list of errors
    public JSONObject parseSubscriptionsDetailed(String application, String subscriptionsData, boolean addForumEntry, boolean changeCurrent) throws GDException {
        // The returned object always holds an "errors" array, so callers can test its length. When
        // changeCurrent is true, parsing stops at the first error, but subscriptions parsed before
        // it keep their new state.
        try {
            JSONObject details = new JSONObject();
            JSONArray errors = new JSONArray();
            details.put("errors", errors);
            // Data that fails the format check is reported as an error entry instead of an
            // exception.
            if (!isSubscriptionsValid(subscriptionsData)) {
                errors.put("Bad subscription format: "+subscriptionsData);
                return details;
            }

            // Malformed JSON, or a "Subscriptions" value that is not an array, throws
            // JSONException, which is turned into a GDException below.
            JSONObject data = new JSONObject(subscriptionsData);
            String version = configurations().getVersionData().currentVersion;

            JSONArray jsonSubscriptions = data.getJSONArray(SUBSCRIPTIONS_TAG);
            for (int i = 0; i < jsonSubscriptions.length(); i++) {
                JSONObject jsonSubscription;
                try {
                     jsonSubscription = jsonSubscriptions.getJSONObject(i);
                }
                catch(JSONException e) {
                    errors.put("Bad subscription data (index="+i+"): "+subscriptionsData+ " error: "+e.getMessage());
                    if (changeCurrent)
                        return details;
                    continue;
                }
                // An entry without a string "name" throws JSONException, which ends the whole
                // parse with a GDException instead of adding an error entry.
                String name = jsonSubscription.getString("name");
                GDSubscription currentSubscription = this.subscriptions.get(name);
                if (currentSubscription == null) {
                    errors.put("Bad subscription: name="+name+" (subscriptions: "+this.subscriptions+")");
                    if (changeCurrent)
                        return details;
                    continue;
                }
                // Checked only when both the subscription's application and the given application
                // are non-null; a mismatch is recorded as an error.
                if (currentSubscription.getApplication() != null && application != null && !currentSubscription.getApplication().equals(application)) {
                    errors.put("Application mismatch for subscription "+name+": current="+application+" config="+currentSubscription.getApplication());
                    if (changeCurrent)
                        return details;
                    continue;
                }

                // Each matched subscription is stamped with the configured current version before
                // its own data is parsed; parseSubscriptionDetailed returns null on success or an
                // error text.
                currentSubscription.setSubscriptionForVersion(version);
                String error = currentSubscription.parseSubscriptionDetailed(jsonSubscription, false);
                if (error != null) {
                    errors.put(error);
                    if (changeCurrent)
                        return details;
                }
            }
            return details;
        }
        catch(JSONException e) {
            throw new GDException(sessionContext, "Bad subscription data: "+subscriptionsData+". Error: "+e.getMessage());
        }
    }

    // returns subscription info as json object to be stored in the account
    public JSONObject toJSON() {
        // Until subscriptions are loaded it logs a stack trace and returns null, which makes
        // writeSubscriptions report failure.
        if (!subscriptionWasLoaded) {
            sessionContext.LogError("Subscription wasn't loaded");
            sessionContext.LogInfo(configurations().stackTrace());
            return null;
        }
        try {
            // The result looks like {"Version":"1.3","Subscriptions":[...]}; the order of the
            // array follows HashMap iteration.
            JSONArray subsList = new JSONArray();
            for (GDSubscription sub : this.subscriptions.values()) {
                subsList.put(sub.toJSON());
            }
            JSONObject json = new JSONObject();
            if (this.version != null) {
                json.put(VERSION_TAG, this.version);
            }
            else {
                json.put(VERSION_TAG, "Unknown");
            }
            json.put(SUBSCRIPTIONS_TAG, subsList);
            return json;
        }
        catch(JSONException e) {
            sessionContext.LogError(e.getMessage());
        }
        return null;
    }

    /**
     * Returns false when toJSON yields null; otherwise the result is whatever
     * account.writeAccountData returns after the JSON is set on the account.
     */
    protected boolean writeSubscriptions() {
        JSONObject json = toJSON();

        boolean success = true;
        if (json == null) {
            success = false;
            sessionContext.LogError("writeSubscriptions - toJSON returned nil");
        }
        else {
            GDAccount account = sessionContext.getAccount();
            account.setSubscriptions(json);
            success = account.writeAccountData();
        }
        return success;
    }

    // MARK: version

    private void firstTimeRunForVersion(String prevVersion) {
        // The change type is computed from the previous version against the configured current
        // version; for example, "1.2" against "1.3" gives whatever getChangeType decides for that
        // pair.
        this.newVersion = true;
        this.newVersionChangeType = configurations().getVersionData().getChangeType(prevVersion);

        // Writing stores the manager's current version, so the account data records the new
        // version.
        if (!writeSubscriptions()) {
            sessionContext.LogError("Failed writing subscriptions in new version first time run.");
        }
        if (sessionContext.isMobileDevice()) {

            String eventData = "Previous version: " + prevVersion;
            sessionContext.logEvent("NewVersion", eventData);

            // reload configurations after a new version is installed
            configurations().loadConfigurations(true, retValue -> {
                if (retValue instanceof GDException) {
                    sessionContext.LogError((GDException) retValue);
                }
            });
        }
    }

    public boolean isNewVersion() {
        return this.newVersion;
    }
    public void setIsNewVersion(boolean value) {
        this.newVersion = value;
    }
    public GDVersionData.GDVersionChangeType getNewVersionChangeType() {
        return this.newVersionChangeType;
    }



    // MARK: load subscription products from store

    public void getSubscriptionProductsInfo() {
        // Once products have loaded, it reports success immediately with the message "Already
        // loaded".
        if (subscriptionProductsLoaded) {
            onProductsLoadCompleted(true, GDInAppPurchase.GDStoreStatus.success, "Already loaded");
            return;
        }

        sessionContext.LogInfo("started getSubscriptionProductsInfo.");
        purchasePhaseMessage("started getSubscriptionProductsInfo");

        ArrayList<GDStoreProduct> storeProducts = new ArrayList<>();
        ArrayList<String> productIDs = new ArrayList<>();

        // Products are cleared on every call, so a retry rebuilds each list instead of adding
        // duplicates.
        for (GDSubscription subscription : subscriptions.values()) {
            subscription.clearSubscriptionProducts();
        }

        int index = -1;
        GDSubscriptionProduct subscriptionProduct;
        // The index starts at -1 and is incremented at the top of the loop, so "continue" still
        // advances. The scan stops at the first missing "name", skips entries without content, and
        // skips entries whose subscription name is unknown.
        while (true) {
            index++;
            String identifier = configurations().getGeneralItem("SubscriptionProducts", "SubscriptionProduct", String.valueOf(index), "name", false);
            if (GDConfigurations.isError(identifier)) {
                break;
            }
            String content = configurations().getGeneralItem("SubscriptionProducts", "SubscriptionProduct", String.valueOf(index), "%Content%", false);
            if (GDConfigurations.isError(content))
                continue;

            String subscriptionName = configurations().getGeneralItem("SubscriptionProducts", "SubscriptionProduct", String.valueOf(index), "subscription", true);
            GDSubscription subscription = subscriptions.get(subscriptionName);
            if (subscription != null) {
                try {
                    // Numbers products per subscription in configuration order; for example,
                    // entries for subscriptions A, B, A give A the indices 0 and 1 and B the index
                    // 0.
                    int packageIndex = subscription.getSubscriptionProducts().size();
                    subscriptionProduct = (GDSubscriptionProduct)sessionContext.createNewInstance(GDSubscriptionProduct.class);
                    subscriptionProduct.set(packageIndex, identifier, content, subscription.type);

                    // set subscription product quantity
                    String quantityString = configurations().getGeneralItem("SubscriptionProducts", "SubscriptionProduct", String.valueOf(index), "quantity", false);
                    if (!GDConfigurations.isError(quantityString))
                        subscriptionProduct.quantity = subscription.StringToValue(quantityString, GDSubscription.GDSubscriptionType.Quantity);
                    subscription.addProduct(subscriptionProduct);

                    GDStoreProduct storeProduct = (GDStoreProduct)sessionContext.createNewInstance(GDStoreProduct.class);
                    storeProducts.add(storeProduct.set(subscription, content));
                    productIDs.add(content);
                }
                catch(GDException e) {
                    sessionContext.LogError(e);
                }
            }
        }

        // The configured products are known to their subscriptions even without a store, so a
        // store transaction still finds its product.
        if (!storeAvailable && !simulatorMode) {
            // Failure is reported only when neither a store nor simulator mode is available; in
            // simulator mode the code continues to the fake inventory below.
            onProductsLoadCompleted(false, GDInAppPurchase.GDStoreStatus.store_unavailable, "Store unavailable. Can't load products");
            return;
        }

        // Reported as success, but subscriptionProductsLoaded stays false, so the next call scans
        // the configuration again.
        if (storeProducts.isEmpty()) {
            purchasePhaseMessage("no subscription product IDs defined");
            onProductsLoadCompleted(true, GDInAppPurchase.GDStoreStatus.success, "No products to load");
            return;
        }

        sessionContext.LogDebug("simulatorMode "+simulatorMode);
        // When fakeProductIds returns an inventory, it goes through handleProductIDs like a store
        // reply; success is reported either way.
        if (simulatorMode && !storeAvailable) {
            GDStoreInventory inventory = fakeProductIds();
            if (inventory != null) {
                this.handleProductIDs(GDInAppPurchase.GDStoreStatus.success, inventory, null);
            }
            onProductsLoadCompleted(true, GDInAppPurchase.GDStoreStatus.success, "Loaded fake products");
            return;
        }

        // When this timer fires it calls getSubscriptionProductsInfoSetRetry, which returns
        // without action if products have loaded by then.
        GDTimer.timer(sessionContext, "PurchaseTransactionTimeout", 15, timer -> {
            this.getSubscriptionProductsInfoSetRetry();
        }).start();

        // The store calls back into handleProductIDs; the return value only decides whether the
        // debug message below is shown.
        boolean requestedFromStore = inAppPurchase.requestProductsFromStore(storeProducts, this::handleProductIDs);

        if (requestedFromStore)
            purchasePhaseMessage("start product request: productIDs="+productIDs);
    }
    // try fetch product info from server immediately. in case of failure, try recurring

    private void getSubscriptionProductsInfoSetRetry() {
        // A store marked unavailable, for example by a store_unavailable reply, ends retrying with
        // a failure report.
        if (!this.storeAvailable) {
            onProductsLoadCompleted(false, GDInAppPurchase.GDStoreStatus.store_unavailable, "Retry error: Store unavailable. Can't load products");
            return;
        }
        if (subscriptionProductsLoaded)
            return;

        if (getProductsInfoRetries == null) {
            int retries = 10;
            // Created once and reused. It waits for a configured delay (default 60), then recurs
            // with a configured delay (default 10 * 60 = 600) and calls
            // getSubscriptionProductsInfo each time, limited to 10 retries below.
            getProductsInfoRetries = GDTimer.timer(sessionContext, "PurchaseTransactionWaitTime", 60, "PurchaseTransactionRecurringWaitTime", 10 * 60, timer -> this.getSubscriptionProductsInfo());
            if (getProductsInfoRetries != null) {
                getProductsInfoRetries.setRetries(retries);
            }
        }
        if (getProductsInfoRetries != null)
            getProductsInfoRetries.start();
    }
    // (from store) before purchase tries to load info of all products for all subscriptions, to save back and forth with store

    public void handleProductIDs(GDInAppPurchase.GDStoreStatus result, GDStoreInventory inventory, GDException error) {
        String message;

        switch(result) {
            case success:
                if (getProductsInfoRetries != null) {
                    getProductsInfoRetries.stop();
                    getProductsInfoRetries = null;
                }
                int totalEntries = 0;
                StringBuilder products = new StringBuilder();
                for (String key : subscriptions.keySet()) {
                    GDSubscription subscription = subscriptions.get(key);
                    // addStoreProducts returns the number of entries matched for that
                    // subscription; for example, subscriptions matching 2 and 1 entries give
                    // "Received 3 subscription products."
                    int subscriptionEntries = subscription.addStoreProducts(inventory);
                    totalEntries += subscriptionEntries;
                    products.append(subscription.getProductsDescription());

                    for (GDSubscriptionProduct subscriptionProduct : subscription.getSubscriptionProducts()) {
                        GDPurchase purchase = inventory.getPurchase(subscriptionProduct.productIdentifier);
                        if (purchase == null) {
                            continue;
                        }
                        // Owned purchases are appended to any list left from an earlier reply and
                        // are processed only when processPurchases is called.
                        if (purchasesToProcess == null)
                            purchasesToProcess = new ArrayList<>();

                        sessionContext.LogInfo("handleProductIDs: found owned product (%s). Trying to complete purchase transaction. %s", subscriptionProduct.productIdentifier, purchase);
                        purchasesToProcess.add(purchase);
                    }
                }

                subscriptionProductsLoaded = true;

                message = "Received " + totalEntries + " subscription products.";
                // In simulator mode the per-product descriptions are left out of the debug
                // message.
                if (!simulatorMode)
                    message += "\n" + products;

                onProductsLoadCompleted(true, result, null);

                purchasePhaseMessage(message);
                break;
            case store_unavailable:
                storeAvailable = false;
                onProductsLoadCompleted(false, result, "Store unavailable");
                break;
            case failed:
                // retry
                getSubscriptionProductsInfoSetRetry();
                String errorMsg = error != null ? error.getLocalizedMessage() : "Unknown error";
                onProductsLoadCompleted(false, result, errorMsg);
                message = "Error receiving subscription products: " + errorMsg;
                purchasePhaseMessage(message);
                break;
            default:
                break;
        }

        // Set for every status, including ones handled by the default branch.
        passedSubscriptionProducts = true;
    }
    /**
     * Without a listener, the outcome is only logged as an error.
     */
    protected void onProductsLoadCompleted(boolean success, GDInAppPurchase.GDStoreStatus status, String message) {
        if (subscriptionManagerLoadProductsListener != null) {
            subscriptionManagerLoadProductsListener.onProductsLoadCompleted(success, status, message);
        }
        else {
            sessionContext.LogError("onProductsLoadCompleted was called with no listener (isSuccess=%s, message=%s)", success, message);
        }
    }



    // MARK: renew (purchase)

    ArrayList<GDPurchase> purchasesToProcess = null;
    /**
     * Each queued purchase goes through onTransactionFinished as a successful, generated
     * transaction. That call also stops purchaseTimer and clears waitingForPurchase, so running it
     * during a user purchase ends that wait. The queue is discarded afterwards.
     */
    public void processPurchases() { // completes purchases of owned products found while loading products
        if (purchasesToProcess != null) {
            Iterator<GDPurchase> iterator = purchasesToProcess.iterator();
            while(iterator.hasNext()) {
                GDPurchase purchase = iterator.next();
                sessionContext.LogInfo("Processing purchase for product " + purchase.getProductIdentifier());
                onTransactionFinished(GDInAppPurchase.GDStoreStatus.success, purchase, true);
            }
            purchasesToProcess = null;
        }
    }


    /**
     * A null entry resolves to the default subscription through getSubscription. Unknown names are
     * logged and skipped, and nothing happens if none resolve or the array is empty.
     */
    public void renewSubscription(String[] subscriptionNames) {
        if (subscriptionNames.length == 0)
            return;
        ArrayList<GDSubscription> subscriptionList = new ArrayList<>();
        GDSubscription subscription;
        for(String name : subscriptionNames) {
            subscription = this.getSubscription(name);
            if (subscription != null) {
                subscriptionList.add(subscription);
            }
            else {
                sessionContext.LogError("can't find subscription "+name);
            }
        }
        if (!subscriptionList.isEmpty())
            this.renewSubscription(subscriptionList);
    }

    /**
     * The checks run in order: a running purchase, then store state, then products. For example,
     * after afterStoreLoaded found the store unavailable, storeLoadingFinished is true, so this
     * check passes and onPurchaseProductSelected rejects the purchase later.
     */
    public boolean renewSubscription(ArrayList<GDSubscription> subscriptionList) {
        if (waitingForPurchase) {
            showMessage("%RenewPreviousPurchaseRunning%", "%RenewSubscription%");
            return false;
        }
        else if (!storeLoadingFinished && !storeAvailable && !simulatorMode) {
            showMessage("%RenewUserCantPurchase%", "%RenewSubscription%");
            return false;
        }
        else if (!subscriptionProductsLoaded) {
            showMessage("%RenewNoProducts%", "%RenewSubscription%");
            getSubscriptionProductsInfo();
            return false;
        }

        if (subscriptionList == null || subscriptionList.isEmpty()) {
            return false;
        }
        // timeout management
        GDTimer.timer(sessionContext,"PurchaseTransactionTimeout", 15, timer -> {

        }).start();

        // Counts all products across the requested subscriptions; zero counts as a failure without
        // calling selectPurchaseProduct.
        int count = 0;
        for(GDSubscription currentSubscription : subscriptionList) {
            ArrayList<GDSubscriptionProduct> packages = currentSubscription.getSubscriptionProducts();
            if (packages != null)
                count += packages.size();
        }

        boolean productSelected;
        if (count == 0) {
            configurations().LogError("Renew subscription failed. Subscriptions "+subscriptionList+" has no renewal products");
            productSelected = false;
        }
        else {
            productSelected = selectPurchaseProduct(subscriptionList);
        }

        // On failure the user sees the problem message and any pending-purchase flag is cleared.
        if (!productSelected) {
            showMessage("%RenewProblem%", "%RenewSubscription%");
            waitingForPurchase = false;
        }
        return productSelected;
    }

    // selectPurchaseProduct - purchases the product directly when exactly one product can be selected
    protected boolean selectPurchaseProduct(ArrayList<GDSubscription> subscriptionList) {

        ArrayList<GDSubscriptionProduct> subscriptionProducts;
        int productsCount;
        int totalProductsCount = 0;
        GDSubscriptionProduct selectedProduct = null;

        for (GDSubscription subscription : subscriptionList) {
            subscriptionProducts = subscription.getSubscriptionProducts();
            if (subscriptionProducts == null || subscriptionProducts.isEmpty())
                continue;
            productsCount = subscriptionProducts.size();
            totalProductsCount += productsCount;

            String selectProductBehavior = subscription.selectPurchaseProductBehavior();
            if (!selectProductBehavior.equals("always")) {
                selectedProduct = subscriptionProducts.get(0);
            }
        }

        if (totalProductsCount == 1 && selectedProduct != null) {
            this.onPurchaseProductSelected(selectedProduct);
            return true;
        }
        else {
            return false;
        }
    }



    // MARK: in app purchase

    // selects product to purchase and starts the purchase
    @Override
    public void onPurchaseProductSelected(GDSubscriptionProduct selectedProduct) {
        if (selectedProduct == null)
            return;

        waitingForPurchase = true;
        purchasePhaseMessage("called onPurchaseProductSelected: "+selectedProduct.productIdentifier);

        if (!storeAvailable) {
            sessionContext.LogError("onPurchaseProductSelected: store is not available. can't purchase product "+selectedProduct.productIdentifier);
            showMessage("%RenewUserCantPurchase%", "%RenewSubscription%");
            waitingForPurchase = false;
            return;
        }

        // The timeout is started before purchaseProduct is called, so a result that arrives at
        // once still finds and stops the timer in onTransactionFinished.
        purchaseTimer = GDTimer.timer(sessionContext,"PurchaseTransactionTimeout", 15, timer -> {
            this.checkPurchaseTransaction();
        });
        purchaseTimer.start();
        inAppPurchase.purchaseProduct(selectedProduct.storeProduct);
    }
    /**
     * If the result has already arrived, waitingForPurchase is false and nothing is shown;
     * otherwise the wait ends with a timeout message.
     */
    void checkPurchaseTransaction() { // timeout in case the store did not send back the purchase result
        purchaseTimer = null;

        if (!waitingForPurchase) {
            return;
        }

        waitingForPurchase = false;

        showMessage("%TimeoutInTransactionMessage%", "%ErrorInTransaction%");
    }

    // onTransactionFinished receives the purchase result: success/fail
    @Override
    public void onTransactionFinished(GDInAppPurchase.GDStoreStatus status, GDPurchase purchase, boolean generated) {
        if (purchaseTimer != null)  {
            purchaseTimer.stop();
            purchaseTimer = null;
        }

        waitingForPurchase = false;

        if (purchase == null && status != GDInAppPurchase.GDStoreStatus.canceled && status != GDInAppPurchase.GDStoreStatus.store_unavailable) {
            purchasePhaseMessage("onTransactionFinished: null transaction or payment (status=" + status + ")");
            return;
        }

        switch(status) {
            case success:
                // A product that belongs to no loaded subscription is only logged; no message is
                // shown to the user.
                GDSubscription subscription = findProductSubscription(purchase.getProductIdentifier());
                if (subscription != null) {
                    subscription.purchaseTransactionSuccess(purchase, generated);
                }
                else {
                    sessionContext.LogError("completeTransaction: received unknown product identifier - "+purchase.getProductIdentifier());
                }
                break;
            case store_unavailable:
                showMessage("%ErrorInTransactionMessage%", "%ErrorInTransaction%");
                purchasePhaseMessage("Failed transaction: store unavailable");
                break;
            case failed:
                String error = purchase.error() != null ? purchase.error().getLocalizedMessage() : "Unknown error";
                showMessage("%ErrorInTransactionMessage%", "%ErrorInTransaction%");
                String message = "Failed transaction - product="+purchase.getProductIdentifier()+", error="+error;
                purchasePhaseMessage(message);
                sessionContext.LogError(message);

                break;
            default:
                break;
        }
    }
    /**
     * Passes the transaction and the forceFinish flag straight to the purchase manager.
     */
    public void closeTransaction(GDSubscriptionTransaction subscriptionTransaction, boolean forceFinish) {
        inAppPurchase.closeTransaction(subscriptionTransaction, forceFinish);
    }

    /**
     * Returns null before subscriptions are loaded. Otherwise it returns the first subscription,
     * in HashMap order, that lists the identifier, so a product shared by two subscriptions may
     * map to either one.
     */
    public GDSubscription findProductSubscription(String identifier) {
        if (!subscriptionWasLoaded)
            return null;

        for (GDSubscription subscription : subscriptions.values()) {
            GDSubscriptionProduct product = subscription.getSubscriptionProduct(identifier);
            if (product != null) {
                return subscription;
            }
        }
        return null;
    }




    // MARK: messages
    void showMessage(String message, String title) {
        sessionContext.showMessage(message, title);
    }
    /**
     * Shown only when preferences are ready and debug mode is active; otherwise the message is
     * dropped.
     */
    void purchasePhaseMessage(String message) {
        if (sessionContext.isPreferencesReady() && sessionContext.getPreferences().isDebugActive())
            showMessage(message, "Debug: Purchase Phase");
    }

    /**
     * Runs the task synchronously on the calling thread; null is ignored.
     */
    protected void callThread(Runnable runnable) {
        if (runnable != null)
            runnable.run();
    }

    // placeholders
    protected String getSubscriptionsDataFromLocalStorage() {
        // Returns null in this class.
        return null;
    } // placeholder for platform specific methods.
    protected GDStoreInventory fakeProductIds() { return null; } // placeholder for simulator mode
}
