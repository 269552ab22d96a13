/*
 * Holds one user's account state for a session and loads it from an account web service, falling
 * back to a locally saved copy. getAccount builds the object from the session's user info;
 * loadAccountData then queries the server asynchronously and parses the reply into the fields.
 * handleSavedAccountData either writes the fresh data out or reads and age-checks the saved copy.
 * Every outcome reaches a single GDAccountListener through onAccountDataLoaded. Three timers share
 * this state: a load timeout, a retry timer while the network is down, and an hourly reload timer.
 */
package com.galvivan.basecomponents;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDAccount {
    public interface GDGetAccountIDCompletedListener {
        public void OnGetAccountIDCompleted(String accountID);
    }

    /**
     * Compared against whole elapsed days since lastTimestamp in handleSavedAccountData; being a
     * non-final static, a change applies to every account in the process.
     */
    public static int SAVED_ACCOUNT_VALID_DAYS = 7; // the maximum days of saved account use without server contact

    public enum GDAccountStatus {
        User,           // Personal account
        Unlimited,      // Unlimited use allowed
    }
    public enum GDAccountActivation {
        initial,        // account created
        active,         // account activated
        ;

        /**
         * Only "active" in any letter case gives active; null or any other text gives initial,
         * e.g. "Active" → active, "pending" → initial.
         */
        public static GDAccountActivation init(String activation) {
            GDAccountActivation ret = initial;
            if( activation != null && activation.toUpperCase().equals("ACTIVE") )
                ret =  active;
            return ret;
        }
    }
    public enum GDAccountLoadingStatus {
        loaded,
        newUser,
        noNetwork,
        timeout,
        error,
        noAccountID,
    }
    public interface GDAccountListener {
        void onAccountDataLoaded(GDAccountLoadingStatus status, String errorMessage);
    }

    /**
     * Prefix of the saved-data key built by getKey.
     */
    static final String ACCOUNT_DATA_OBJECT = "Account";
    private GDAccountListener listener;
    private GDUserInfo userInfo;
    private GDAccountStatus status;
    private GDAccountActivation activation;
    private String subscriptions;
    private String tags;
    private String deviceName;
    private Date lastTimestamp;
    private JSONObject applicationData;
    protected String accountServiceURL;
    /**
     * Set once account data has been parsed from either source; once true, later server replies no
     * longer notify the listener and the load timeout does nothing.
     */
    private boolean accountWasLoaded;
    /**
     * True after any successful server reply; it makes handleSavedAccountData write the data out
     * instead of reading the saved copy.
     */
    protected boolean accountLoadedFromServer;
    protected boolean accountDataLoaded;
    /**
     * Set when a successful reply's text contains "new_entity".
     */
    boolean newUser;
    /**
     * Set by handleSavedAccountData when no saved text was found, cleared after a successful
     * write.
     */
    boolean newDevice;

    /**
     * Exists only while the server could not be reached; handleSavedAccountData stops and clears
     * it after a server load.
     */
    protected GDTimer getDataRetries;
    protected GDTimer reloadTimer;

    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() {
        return sessionContext.getConfigurations();
    }

    /**
     * Starts as a personal, not yet activated account with no data; getAccount assigns userInfo
     * afterwards. A missing service URL is logged and left null, which makes loadAccountData fall
     * back to saved data and report an error.
     */
    public GDAccount(GDSessionContext context)
    {
        userInfo = null;
        status = GDAccountStatus.User;
        activation = GDAccountActivation.initial;
        subscriptions = null;
        deviceName = null;
        tags = null;
        lastTimestamp = null;
        applicationData = null;
        accountWasLoaded = false;
        accountLoadedFromServer = false;
        accountDataLoaded = false;
        newUser = false;
        newDevice = false;
        getDataRetries = null;
        // One timer for the hourly reload: starting it again drops a reload still pending.
        reloadTimer = GDTimer.timer(context, "ReloadAccountTime", 3600.0, timer -> {
            loadAccountData(true);
        });
        sessionContext = context;

        accountServiceURL = configurations().getGeneralDefinition("AccountServiceURL");
        if(GDConfigurations.isError(accountServiceURL))
        {
            sessionContext.LogError("Failed loading 'AccountServiceURL' from configuration file.");
            accountServiceURL = null;
        }
    }

    public void setListener(GDAccountListener listener) {
        this.listener = listener;
    }

    public boolean isAccountWasLoaded() { return accountWasLoaded; }

    /**
     * Returns null, after logging, when the session's user info isn't ready or instance creation
     * fails; the new account shares the session's GDUserInfo object.
     */
    public static GDAccount getAccount(GDSessionContext context) {
        try {
            if( !context.isUserInfoReady() ) {
                context.LogError("Fatal - can't create account object without user info.");
                return null;
            }

            GDAccount account = (GDAccount)context.createNewInstance(GDAccount.class);
            account.userInfo = context.getUserInfo();

            return account;
        }catch( GDException e ) {
            context.LogError("Fatal - create account object failed", e);
            return null;
        }
    }

    /**
     * Builds an account for another ID: it gets its own GDUserInfo holding only that ID with no
     * load listener, replacing the session's one. It still needs the session user info ready and
     * returns null on any creation failure.
     */
    public static GDAccount getAccount(GDSessionContext context, String accountID) {
        try {
            GDAccount account = getAccount(context);
            if( account != null ) {
                GDUserInfo userInfo = (GDUserInfo)context.createNewInstance(GDUserInfo.class);
                userInfo.onUserLoadedListener = null;
                userInfo.setUserID(accountID);
                account.userInfo = userInfo;
            }

            return account;
        }catch( GDException e ) {
            return null;
        }
    }

    public GDUserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Null until a userInfo is set, which makes loadAccountData report noAccountID and getKey
     * return null.
     */
    public String getAccountID() { return userInfo != null ? userInfo.userID() : null; }
    public GDAccountStatus getStatus() {
        return status;
    }
    public GDAccountActivation getActivation() {
        return activation;
    }
    public String getSubscriptions() {
        return subscriptions;
    }
    public String getTags() {
        return tags;
    }
    public String getDeviceName() {
        return deviceName;
    }
    public Date getLastTimestamp() {
        return lastTimestamp;
    }
    public JSONObject getApplicationData() {
        return applicationData;
    }

    public void setStatus(GDAccountStatus value) {
        status = value;
    }
    public void setActivation(GDAccountActivation value) {
        activation = value;
    }
    public void setTags(String value) {
        tags = value;
    }
    public void setDeviceName(String value) {
        deviceName = value;
    }
    public void setLastTimestamp(Date value) {lastTimestamp = value; }
    public void setApplicationData(JSONObject value) { applicationData = value; }

    /**
     * Stored as JSON text, not as the object; null clears it.
     */
    public void setSubscriptions(JSONObject subscriptions) {
        if( subscriptions != null)
            this.subscriptions = subscriptions.toString();
        else
            this.subscriptions = null;
    }
    /**
     * Takes the subscription manager's current JSON; when the manager isn't ready nothing changes
     * and the old value is kept.
     */
    public void setSubscriptions() {
        if( sessionContext.isSubscriptionManagerReady() )
            setSubscriptions(sessionContext.getSubscriptionManager().toJSON());

    }

    /**
     * Parses the stored text on each call; null, empty or unparsable text yields null, the last
     * also logged.
     */
    public JSONObject subscriptionAsJSON() {
        if( subscriptions != null && !subscriptions.isEmpty() ) {
            try {
                return new JSONObject(subscriptions);
            } catch( JSONException ex ) {
                sessionContext.LogError("Bad subscription: " + subscriptions, ex);
            }
        }

        return null;
    }
    /**
     * Looks through the "Subscriptions" array for the item whose "name" equals name and converts
     * its value with GDSubscription.StringToValue; null when there are no subscriptions, no match,
     * or the JSON is malformed.
     */
    public Object getSubscription(String name) {
        try {
            JSONObject subscription = subscriptionAsJSON();
            if (subscription == null)
                return null;
            JSONArray array = subscription.getJSONArray("Subscriptions");
            if( array == null ) {
                sessionContext.LogError("Malformed subscriptions: " + subscription.toString());
                return null;
            }
            for(int i = 0; i < array.length(); i++) {
                JSONObject subscriptionItem = array.getJSONObject(i);
                if( subscriptionItem != null &&
                        subscriptionItem.has("name") &&
                        subscriptionItem.get("name").equals(name)) {
                    Object value = null;
                    GDSubscription.GDSubscriptionType type = null;
                    // Keys are checked in the order Quantity, DateExpiration, Activated, so the
                    // last one present wins; e.g. an item with Quantity and Activated is read as
                    // Activated. With none, value and type both stay null.
                    if( subscriptionItem.has("Quantity") ) {
                        type = GDSubscription.GDSubscriptionType.Quantity;
                        value = subscriptionItem.getString("Quantity");
                    }
                    if( subscriptionItem.has("DateExpiration") ) {
                        type = GDSubscription.GDSubscriptionType.DateExpiration;
                        value = subscriptionItem.getString("DateExpiration");
                    }
                    if( subscriptionItem.has("Activated") ) {
                        type = GDSubscription.GDSubscriptionType.Activated;
                        value = subscriptionItem.getString("Activated");
                    }
                    return GDSubscription.StringToValue(sessionContext, (String)value, type);
                }
            }
        }catch( JSONException ex ) {
            sessionContext.LogError(ex);
        }
        return null;
    }

    /**
     * Needs userInfo set, as it reads the ID directly.
     */
    public void addParams(GDWebServiceClient sc) {
        sc.addParam("accountID", userInfo.userID());
    }
    /**
     * Sends the literal "NoAccount" as the ID for calls made without an account.
     */
    public static void addNoAccountParams(GDWebServiceClient sc) {
        sc.addParam("accountID", "NoAccount");
    }

    /**
     * Single exit for all load outcomes; with no listener set only the flag changes.
     */
    protected void onAccountDataLoaded(GDAccountLoadingStatus status, String error) {
        accountDataLoaded = status != GDAccountLoadingStatus.loaded && status != GDAccountLoadingStatus.timeout;

        if( listener != null )
            listener.onAccountDataLoaded(status, error);
    }

    /**
     * Works through the cases in order: noAccountID without an ID; saved data plus an error when
     * there is no service URL or no client can be built; waiting on the retry timer when offline;
     * otherwise an asynchronous request. reloaded is true for the hourly call and, when offline,
     * keeps the saved copy from being reported as loaded.
     */
    public void loadAccountData(boolean reloaded) {
        if( getAccountID() == null ) {
            sessionContext.LogError("Tried to load account data with no accountID");
            onAccountDataLoaded(GDAccountLoadingStatus.noAccountID, null);
            return;
        }

        // With debug active, each retried call shows its retry count.
        if( getDataRetries != null && sessionContext.getPreferences().isDebugActive() )
            sessionContext.showMessage("Retry load account data number: " + getDataRetries.retries, "Load account data");
        if( accountServiceURL == null ) {
            handleSavedAccountData();

            sessionContext.LogError("loadAccountData: empty accountServiceURL");
            onAccountDataLoaded(GDAccountLoadingStatus.error, "empty accountServiceURL.");
            return;
        }

        String accountServiceFullURL = sessionContext.getPreferences().getServerURL(accountServiceURL);

        GDWebServiceClient sc;
        try {
            sc = GDWebServiceClient.newInstance(sessionContext, accountServiceFullURL);
        } catch(Exception e) {
            handleSavedAccountData();
            sessionContext.LogError("Load account error " + e.getClass().getName() + ": " + e.getMessage());
            onAccountDataLoaded(GDAccountLoadingStatus.error, e.getClass().getName() + ": " + e.getMessage());
            return;
        }

        if( !sc.checkNetwork() ) {
            sessionContext.LogInfo("Can't Load account data from server - No network. skipping");

            // preventing timer rerun
            if( getDataRetries == null && !accountWasLoaded ) {
                // Only the first offline attempt of a never-loaded account notifies the listener;
                // later attempts from the retry timer stay silent.
                if (!reloaded && handleSavedAccountData()) {
                    accountWasLoaded = true;
                    onAccountDataLoaded(GDAccountLoadingStatus.loaded, null);
                } else
                    onAccountDataLoaded(GDAccountLoadingStatus.noNetwork, "No network");
            }
            // run timer to recheck network availability
            if( getDataRetries == null )
                getDataRetries = GDTimer.timer(sessionContext, "LogWaitTime", 60.0, "LogRecurringWaitTime", 600.0, timer -> loadAccountData(reloaded));
            // Created once and reused, so each offline call restarts the same timer, which calls
            // back with the same reloaded flag.
            if( getDataRetries != null )
                getDataRetries.start();

            return;
        }

        // The request carries the account ID, the application name and the device's own
        // parameters.
        addParams(sc);
        sc.addParam("application", sessionContext.applicationName());
        sessionContext.getDevice().addParams(sc);

        sessionContext.LogInfo("Loading account data with id " + userInfo.userID());

        // Started before the request and stopped by its reply, so it fires only when no reply came.
        GDTimer loadTimeout = GDTimer.timer(sessionContext, "LoadAccountTimeOut", 10.0, timer -> {
            loadAccountTimeout();
        });
        loadTimeout.start();

        sc.executeASync(0 /*cacheLifeTimeInSeconds*/, response -> {
            loadTimeout.stop();
            String returnedData = response.content();

            sessionContext.LogDebug("isSuccess=" + response.isSuccess() + " returnedData=" + response.content() + " errorMessage=" + response.error());

            // Captured before parse, because parse sets accountWasLoaded; the listener is notified
            // below only when nothing had been loaded before this reply.
            boolean wasLoaded = accountWasLoaded;
            GDAccountLoadingStatus status = GDAccountLoadingStatus.error;
            String errorMessage = null;
            if (response.isSuccess() && returnedData != null) {
                accountLoadedFromServer = true;
                if( parse(returnedData) )
                    accountWasLoaded = true;
                // Checks the raw reply text, so "new_entity" anywhere in it, even inside a field
                // value, marks a new user.
                if( returnedData.contains("new_entity") ) {
                    status = GDAccountLoadingStatus.newUser;
                    newUser = true;
                }else
                    status = GDAccountLoadingStatus.loaded;
                lastTimestamp = new Date();
            } else {
                if( response.error() != null )
                    errorMessage = response.error().getClass().getName() + ": " + response.error().getLocalizedMessage();
                else
                    errorMessage = "unknown";
                sessionContext.LogError("Load account data returned error: " + errorMessage);
            }

            // After a good reply this writes the data out; after a failed one it reads the saved
            // copy instead.
            boolean loadedFromSaved = handleSavedAccountData();

            if( !wasLoaded ) {
                if (loadedFromSaved) {
                    accountWasLoaded = true;
                    // A failed request with a usable saved copy is reported as loaded, keeping the
                    // error message; e.g. no server reply plus a 3-day-old saved copy gives
                    // loaded.
                    onAccountDataLoaded(status == GDAccountLoadingStatus.error && !accountLoadedFromServer ? GDAccountLoadingStatus.loaded : status, errorMessage);
                } else {
                    // Reached when writing or reading the saved data fails, even after a good
                    // reply.
                    onAccountDataLoaded(GDAccountLoadingStatus.error, "handleSavedAccountData failed");
                }
            }
        });

        // Restarted on every call that sends a request, so the hourly reload counts from the
        // latest attempt.
        reloadTimer.start();
    }

    /**
     * Runs from the load timeout: before any data is loaded it tries the saved copy and reports
     * timeout whatever that gives; after a load it does nothing.
     */
    void loadAccountTimeout() {
        if( !accountWasLoaded ) {
            handleSavedAccountData();
            onAccountDataLoaded(GDAccountLoadingStatus.timeout, null);
        }
    }

    /**
     * Accepts JSON only when its "accountID" matches this account's; returns true and sets
     * accountWasLoaded on success, false on empty text, bad JSON or another ID. Fields are
     * overwritten one by one, so a failure partway leaves earlier ones changed.
     */
    protected boolean parse(String returnedData) {
        if( returnedData != null && !returnedData.isEmpty() ) {
            try {
                JSONObject data = new JSONObject(returnedData);
                String accountID = getAccountID();
                // "accountID", "tags" and "status" are required: org.json's getString throws
                // JSONException when a key is missing, which ends in false.
                if (accountID != null && accountID.equals(data.getString("accountID"))) {
                    tags = data.getString("tags");
                    String status = data.getString("status");
                    // The text must name a GDAccountStatus constant exactly, such as "User" or
                    // "Unlimited".
                    this.status = GDAccountStatus.valueOf(status != null ? status : "User");
                    if( data.has("deviceName") )
                        deviceName = data.getString("deviceName");
                    // Reset on each parse, so it ends as an empty object when the key is missing
                    // or its text can't be parsed.
                    applicationData = new JSONObject();
                    if( data.has("applicationData") ) {
                        try {
                            Object object = data.get("applicationData");
                            if( object instanceof  JSONObject )
                                applicationData = (JSONObject)object;
                            else if( object instanceof String )
                                applicationData = new JSONObject((String)object);
                            else
                                applicationData = new JSONObject();
                        }catch( JSONException ex ) {
                            sessionContext.LogError("Bad applicationData", ex);
                        }
                    }
                    if( data.has("activation") ) {
                        activation = GDAccountActivation.init(data.getString("activation"));
                        sessionContext.LogDebug("dataAsJSON(activation): " + data.getString("activation") + " activation: " + activation);
                    }
                    if( data.has("subscriptions") ) {
                        subscriptions = data.getString("subscriptions");
                    }
                    // A saved copy holds the timestamp as text in the "FULL" format toJSON writes;
                    // text that doesn't convert, or any other type, clears it.
                    if( data.has("lastTimestamp") ) {
                        Object timestamp = data.get("lastTimestamp");
                        if( timestamp instanceof Date )
                            lastTimestamp = (Date)timestamp;
                        else {
                            if (timestamp instanceof String) {
                                Calendar last = configurations().dateFromString(String.valueOf(timestamp), "FULL");
                                lastTimestamp = last != null ? last.getTime() : null;
                            } else
                                lastTimestamp = null;
                        }
                    }

                    return accountWasLoaded = true;
                }
                return false;
            } catch (JSONException ex) {
                sessionContext.LogError("Account service return bad JSON: " + returnedData + " error: " + ex.getMessage());
                return false;
            }
        } else {
            sessionContext.LogError("GDAccount.parse: empty JSON");
            return false;
        }
    }

    /**
     * Serialises the fields that saved data keeps; org.json's put drops a key whose value is null,
     * so absent fields are left out. Returns null if a put throws.
     */
    JSONObject toJSON() {
        JSONObject ret = new JSONObject();

        try {
            ret.put("accountID", getAccountID());
            ret.put("tags", tags);
            ret.put("status", status.toString());
            ret.put("subscriptions", subscriptions);
            ret.put("deviceName", deviceName);
            ret.put("lastTimestamp", lastTimestamp != null ? configurations().stringFromDate(lastTimestamp, "FULL") :  null );
        } catch( JSONException e ) {
            ret = null;
        }

        return ret;
    }

    /**
     * Returns true only when updateToFile accepts the text, which also marks the device as known.
     */
    protected boolean writeAccountData() {
        JSONObject data = toJSON();
        String dataStr = data.toString();
        if( dataStr.isEmpty() ) {
            sessionContext.LogError("writeAccountData - bad data.");
            return false;
        }
        if( updateToFile(dataStr) ) {
            newDevice = false;
            return true;
        }

        return false;
    }

    /**
     * After a server load, stops retries, restarts the hourly reload and saves the current fields,
     * returning the write result. Otherwise loads the saved copy through parse and accepts it only
     * if its timestamp is at most SAVED_ACCOUNT_VALID_DAYS whole days old. Either way newDevice
     * records whether any saved text existed.
     */
    protected boolean handleSavedAccountData() {
        String deviceDataStr = getFromFile();
        sessionContext.LogInfo("handleSavedAccountData: deviceDataStr=" + deviceDataStr);

        boolean ret = false;
        if( accountLoadedFromServer ) {
            if( getDataRetries != null ) {
                getDataRetries.stop();
                getDataRetries = null;
            }

            // account data reload required in every one hour
            reloadTimer.start();

            ret = writeAccountData();
        } else {
            ret = parse(deviceDataStr);

            // verify that accountData is valid
            // account data validity is limited to SAVED_ACCOUNT_VALID_DAYS days
            if( ret && ( lastTimestamp == null || ((new Date().getTime() - lastTimestamp.getTime()) / 3600 / 24 / 1000) > SAVED_ACCOUNT_VALID_DAYS) ) {
                ret = false;
            }
        }
        newDevice = deviceDataStr == null || deviceDataStr.isEmpty();

        return ret;
    }

    /**
     * E.g. application "App" and ID "42" give "Account_App_42"; null without an ID.
     */
    protected String getKey() {
        if (getAccountID() == null) {
            return null;
        }

        String key = ACCOUNT_DATA_OBJECT + "_" + sessionContext.applicationName() + "_" + getAccountID();

        return key;
    }

    /**
     * Only checks that an ID exists and stores nothing; true means the write counts as done.
     */
    protected boolean updateToFile(String data) {
        if( getAccountID() == null ) {
            return false;
        }

        return true;
    }

    /**
     * Passes null as the data to mean removal.
     */
    protected boolean removeFromFile() {
        return updateToFile(null);
    }

    /**
     * Returns no saved text, so the saved-copy path's parse fails and newDevice becomes true.
     */
    protected String getFromFile() { return null; }

    /**
     * Case-insensitive substring test on the whole tags text, e.g. "beta" is active for tags
     * "Alpha,BETA"; since the text isn't split, "ph" matches too. An empty or null tag is never
     * active.
     */
    public boolean isTagActive(String tag) {
        if( tag == null || tags == null )
            return false;
        return !tag.isEmpty() && tags.toUpperCase().contains(tag.toUpperCase());
    }

    /**
     * Throws GDException if this account isn't loaded or the target is null. Subscriptions aren't
     * taken from this account: the target reads the subscription manager's current data. ID and
     * timestamp stay the target's own.
     */
    public void copyAccount(GDAccount account) throws GDException {
        if( !isAccountWasLoaded() )
            throw new GDException(sessionContext, "copyToAccount: Account not loaded");
        if( account == null)
            throw new GDException(sessionContext, "copyToAccount: Target Account not set");

        account.setStatus(getStatus());
        account.setActivation(getActivation());
        account.setSubscriptions();
        account.setTags(getTags());
        account.setDeviceName(getDeviceName());
        account.setApplicationData(getApplicationData());
        sessionContext.LogInfo("Account " + getAccountID() + " data was copied to account " + account.getAccountID());
    }
}
