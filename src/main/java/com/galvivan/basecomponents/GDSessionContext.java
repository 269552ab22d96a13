/*
 * Holds one session's shared services: configurations, preferences, message handler, user,
 * account, device and subscriptions. Callers set them through setters, and the getters log a stack
 * trace when a service is still null. Each instance takes its sessionID from a static counter, so
 * contexts created one after another get 0, 1, 2 and so on. Readiness checks such as
 * isConfigurationsReady and isPreferencesReady gate most calls, and logging falls back to static
 * GDConfigurations helpers until configurations are ready. The date-time factory and the in-app
 * purchase manager are built lazily through the GDFactory, so setFactory must come before their
 * first use.
 */
package com.galvivan.basecomponents;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

// GDSessionContext - includes various services such as Localization (User language) and Preferences.
// This object enables initializing these services and provides them anywhere in the app.
//
public class GDSessionContext {
    /**
     * Class-wide counter read and then advanced by each constructor; it starts at 0 by Java
     * default.
     */
    static int   id;
    public        int   sessionID;
    /**
     * Static flag set through setInitialDebugMode; it is separate from the per-instance debugMode
     * that isDebuggable reads.
     */
    public static boolean initialDebugMode;

    /**
     * Starts as closed and changes only through setSessionStatus here.
     */
    private GDSessionStatus     sessionStatus           = GDSessionStatus.closed;
    /**
     * Root stamp tagged "SessionContext", created with the context; addTimestamp appends stages
     * under it and addSubStageTimestamp nests under the last stage added.
     */
    protected GDSessionTimestamp sessionTimestamps       = new GDSessionTimestamp("SessionContext");
    protected GDFactory          factory                 = null;
    protected boolean            debugMode               = false;
    protected GDConfigurations   configurations          = null;   // Contains app configurations data.
    private   String             language                = null;   // User preferred language
    protected GDMessageHandler   messageHandler          = null;   // Message handler.
    protected GDBasePreferences  preferences             = null;   // User & App preferences
    protected GDUserInfo         userInfo                = null;   // User related information
    protected GDAccount          account                 = null;   // Account provides major app services regardless of any user (such as logging)
    protected GDDevice           device                  = null;   // Device information.
    /**
     * Boxed so that null means not yet known; isMobileDevice fills it from the device on the first
     * call made after a device is set.
     */
    protected Boolean            mobileDevice            = null;   // Indicates if the runtime echosystem is mobile (android or IOS)
    protected GDSubscriptionManager subscriptionManager  = null;
    private   GDDateTimeFactory      dateTimeFactory        = null;
    private   GDInAppPurchase        inAppPurchaseManager   = null;

    public enum GDSessionStatus {
        initiating,
        active,
        failed,
        timeout,
        noNetwork,
        closed
    }

    /**
     * Takes the counter's current value as this session's ID and then advances it, so the first
     * context gets 0 and the next one 1.
     */
    public GDSessionContext() {
        sessionID = id;
        id += 1;
    }

    public GDSessionStatus  getSessionStatus()                    { return sessionStatus;               }
    public void             setSessionStatus(GDSessionStatus ss)  { sessionStatus = ss;                 }
    public GDSessionTimestamp addTimestamp(String stage)          { return sessionTimestamps.addTimestamp(stage); }
    /**
     * Passing null makes the first recorded stage the base from which the other gaps and the total
     * are measured.
     */
    public String           timestampsDescription()               { return sessionTimestamps.timestampsDescription(null); }
    /**
     * Returns null when no stage has been added yet, since there is then no last stage to nest
     * under.
     */
    public GDSessionTimestamp addSubStageTimestamp(String stage)  { return sessionTimestamps.addSubStageTimestamp(stage); }
    /**
     * Logs a stack trace when no factory is set but still returns the field, so callers can
     * receive null.
     */
    public GDFactory        getFactory()                          { reportIfNull(GDFactory.class, factory); return factory; }
    public void             setFactory(GDFactory set)             { factory = set; }

    public static void      setInitialDebugMode(boolean v)        { initialDebugMode = v; }

    /**
     * Read from the static configuration settings rather than from this context's configurations
     * or preferences.
     */
    public GDLanguageDataset.GDLanguageDatasetEnvironment getLanguageEnvironment() {
        return GDConfigurationStatics.getConfigurationsLanguageEnvironment();
    }

    /**
     * Goes through the preferences when they are set; otherwise it sets the static configurations
     * value directly, passing GDBasePreferences.checkLanguageVersionInterval in place of the
     * validation-date flag.
     */
    public void setLanguageEnvironment(GDLanguageDataset.GDLanguageDatasetEnvironment value, boolean preventUsageOfValidationDates) {
        if (isPreferencesReady()) {
            preferences.setLanguageEnvironment(value, preventUsageOfValidationDates);
        }
        else {
            GDConfigurationStatics.setConfigurationsLanguageEnvironment(value, GDBasePreferences.checkLanguageVersionInterval);
        }
    }

    public void setDebugMode(boolean set)                         { debugMode = set; }
    /**
     * Reflects only the flag set by setDebugMode, while isDebugActive reads the preferences
     * instead.
     */
    public boolean isDebuggable()                                 { return debugMode; }   // See also: isDebugActive
    /**
     * Needs both a configurations object and its own ready state; isLanguageReady builds on this
     * check.
     */
    public boolean isConfigurationsReady() {
        return (configurations != null  &&  configurations.isConfigurationsReady());
    }
    public boolean isLanguageReady() {
        return (isConfigurationsReady()  &&  configurations.isLanguageReady());
    }
    public GDConfigurations getConfigurations() {
        reportIfNull(GDConfigurations.class, configurations);
        return configurations;
    }
    public void setConfigurations(GDConfigurations set)           { configurations = set; }
    //
    // Language
    //
    public String language() { return language; }
    /**
     * Picks the active language in this order: the requested name if it is in the supported list,
     * else the language matching the device locale's code, else the supported entry flagged
     * isDefault, else the first supported entry. For example, with supported [en, he], a request
     * for fr on a device set to he yields he. Preferences are written only when the choice differs
     * from the previous language, and configurations are switched, with the handler called, only
     * when they are ready.
     */
    public void setLanguage(String languageName, boolean onlyIfChanged, boolean useCurrentDateValidation, GDOnCompletionHandler completionHandler) {
        String currentLanguage = language;
        // Without ready configurations the list is empty, so no requested name can match and the
        // fallbacks below decide.
        ArrayList<GDLanguageDataset> supportedLangs = isConfigurationsReady() ? configurations.getSupportedLanguages(isDebugActive()) : new ArrayList<>();

        boolean isSupported = false;
        if (languageName != null) {
            isSupported = false;
            for (GDLanguageDataset langDataset : supportedLangs) {
                if (langDataset.language.equals(languageName)) {
                    isSupported = true;
                    break;
                }
            }

            if (isSupported)
                language = languageName;
        }

        // Covers both a null request and an unsupported one, and clears any earlier language so
        // that the fallbacks run.
        if (!isSupported)
            language = null;

        if (language == null)
        {
            // Set default language according to current OS user preferences
            String currentDeviceLanguage = Locale.getDefault().getLanguage();
            // Matches on the locale's language code, such as he, not on a display name.
            language = configurations.findLanguageByCode(currentDeviceLanguage, isDebugActive());

            if (language == null) {
                // Still at loss - we will set the language to the supported one which is
                // defined as isDefault - if there is one.
                // If not - we will "settle" with the first language in the list.

                if (supportedLangs != null  &&  !supportedLangs.isEmpty()) {
                    String defaultLanguage = null;
                    for (GDLanguageDataset langInfo: supportedLangs) {
                        if (langInfo.isDefault) {
                            defaultLanguage = langInfo.language;
                            break;
                        }
                    }

                    // With no entry flagged isDefault the first list entry wins; if the list is
                    // empty, language stays null.
                    language = (defaultLanguage != null  ?  defaultLanguage : supportedLangs.get(0).language);
                }
            }

            LogInfo("deviceLanguage=" + currentDeviceLanguage + " activeLanguage=" + language);
        }

        // Compared with the language held on entry, so choosing the same language again does not
        // rewrite preferences.
        if (language != null  &&  !language.equals(currentLanguage)) {
            preferences.setLanguage(language);
        }

        if (isConfigurationsReady()  &&  language != null) {
            // Captured before the switch so the callback logs a change event only when a language
            // was already set, not on the first choice.
            String previousLanguage = configurations.getLanguage();
            configurations.setLanguage(language, onlyIfChanged, useCurrentDateValidation, result -> {
                // A null result counts as failure, just as a GDException does.
                if (result instanceof GDException  ||  result == null) {
                    LogError("Failed setting new language");
                }
                else if (previousLanguage != null) {
                    logEvent("LanguageChanged", "New language=" + language);
                }

                // Called after both success and failure and given the raw result, so the caller
                // must inspect it.
                completionHandler.onCompletion(result);
            });
        }
    }
    //
    // MessageHandler
    //
    public boolean isMessageHandlerReady()  { return (messageHandler != null); }
    public GDMessageHandler getMessageHandler() {
        reportIfNull(GDMessageHandler.class, messageHandler);
        return messageHandler;
    }
    public void setMessageHandler(GDMessageHandler set)  {
        messageHandler = set;
    }
    /**
     * Counts only messages the handler reports as waiting.
     */
    public boolean hasMessages() {
        // TODO: Add support for detection of internal messages
        return (isMessageHandlerReady()  &&  getMessageHandler().countWaitingMessages() > 0);
    }
    /**
     * Each showMessage overload does nothing while no handler is set.
     */
    public void showMessage(String caption, String text) {
        if (isMessageHandlerReady()) {
            this.messageHandler.showMessage(caption, text);
        }
    }
    public void showMessage(String caption, String text, ArrayList<GDMessageButton> buttons) {
        if (isMessageHandlerReady()) {
            // This overload has no isDialog parameter and passes true.
            this.messageHandler.showMessage(caption, text, buttons, true);
        }
    }
    public void showMessage(String caption, String content, boolean isDialog) {
        if (isMessageHandlerReady()) {
            this.messageHandler.showMessage(caption, content, isDialog);
        }
    }
    public void showMessage(String caption, String content, ArrayList<GDMessageButton> buttons, boolean isDialog) {
        if (isMessageHandlerReady()) {
            this.messageHandler.showMessage(caption, content, buttons, isDialog);
        }
    }
    //
    // Preferences
    //
    public boolean isPreferencesReady() {
        return (preferences != null);
    }
    public boolean isDebugActive() {   // May be overriden to use an app defined preference.
        // False whenever preferences are unset; setDebugMode has no effect on this result.
        return (isPreferencesReady()  &&  preferences.isDebugActive() );
    }
    public GDBasePreferences getPreferences() {
        reportIfNull(GDBasePreferences.class, preferences);
        return preferences;
    }
    public void setPreferences(GDBasePreferences set) {
        preferences = set;
    }
    //
    // UserInfo
    //
    public boolean isUserInfoReady()                        { return (userInfo != null  &&  userInfo.userID() != null); }
    public GDUserInfo getUserInfo()  {
        reportIfNull(GDUserInfo.class, userInfo);
        return userInfo;
    }
    public void setUserInfo(GDUserInfo set)                 { userInfo = set; }
    //
    // Account
    //
    public boolean isAccountReady()                                       { return (account != null  &&  account.getAccountID() != null); }
    public GDAccount getAccount() {
        reportIfNull(GDAccount.class, account);
        return account;
    }
    public void setAccount(GDAccount set)                                 { account = set; }
    /**
     * Returns null both when no account is set and when it has no ID, and unlike getAccount it
     * logs nothing.
     */
    public String accountID() {
        return (account != null  ?  account.getAccountID() : null);
    }
    //
    // Device
    //
    public boolean isDeviceReady()                          { return (device != null); }
    public GDDevice getDevice() {
        reportIfNull(GDDevice.class, device);
        return device;
    }
    public void setDevice(GDDevice set)                     { device = set; }
    /**
     * Caches the device's first answer. Until a device is set it returns false without caching, so
     * a device set later is still consulted.
     */
    public boolean isMobileDevice() {
        if (mobileDevice == null) {
            if (device == null)
                return false;

            mobileDevice = device.isMobileDevice();
        }

        return mobileDevice;
    }
    //
    // Subscription
    //
    public boolean isSubscriptionManagerReady()               { return (subscriptionManager != null); }
    public GDSubscriptionManager getSubscriptionManager() {
        reportIfNull(GDSubscriptionManager.class, subscriptionManager);
        return subscriptionManager;
    }
    public void setSubscriptionManager(GDSubscriptionManager set)     { subscriptionManager = set; }
    //
    // Datetime factory
    //
    public GDDateTimeFactory datetimeFactory() {
        // Built once, on first request, through the factory and then reused. On failure the error
        // is logged, null is returned, and the next call tries again.
        if (dateTimeFactory == null) {
            try {
                dateTimeFactory = (GDDateTimeFactory)createNewInstance(GDDateTimeFactory.class);
            }
            catch (GDException e) {
                LogError("Failed to create datetime factory", e);
                return  null;
            }
        }

        return dateTimeFactory;
    }
    //
    // In-app purchase manager
    //
    public GDInAppPurchase inAppPurchaseManager() {
        // Built and retried the same way as datetimeFactory: created lazily once, null returned on
        // failure, and retried on the next call.
        if (inAppPurchaseManager == null) {
            try {
                inAppPurchaseManager = (GDInAppPurchase)createNewInstance(GDInAppPurchase.class);
            }
            catch (GDException e) {
                LogError("Failed to create inAppPurchase manager", e);
                return  null;
            }
        }

        return inAppPurchaseManager;
    }

    /**
     * Only logs and never throws. It goes through configurations when they are set and through the
     * static logger otherwise, and the attached stack trace shows which caller met the null.
     */
    protected void reportIfNull(Class<?> type, Object testedObject) {
        if (testedObject == null) {
            String msg = "Found null in SessionContext for object of class " + type.getName() + ": " + GDConfigurations.staticStackTrace(null);
            if (configurations != null)
                configurations.LogError(msg);
            else
                GDConfigurations.staticLogError(this, msg);
        }
    }
    /**
     * Throws instead of returning null when no factory is set; otherwise the factory receives this
     * context, so the new object is tied to this session.
     */
    public Object createNewInstance(Class<?> type) throws GDException {
        if (factory == null) {
            throw new GDException(this, "Failed creating " + type.getName() + " instance: factory is null.");
        }

        return factory.newInstance(type, this);
    }

    // Creates a new object instance from the same class, linked to this session context.
    public Object cloneObject(Object original)
        throws InstantiationException, IllegalAccessException, IllegalArgumentException,
                 InvocationTargetException, NoSuchMethodException, SecurityException
    {
        // The original's class must declare a constructor taking a GDSessionContext; only this
        // context is passed, so none of the original's field values are carried over.
        Class<?> cls = original.getClass();
        Constructor<?> ctor = cls.getDeclaredConstructor(GDSessionContext.class);
        return ctor.newInstance(this);
    }
    //
    // Language utils.
    //
    public String getLanguageString(String term) {
        // Returns the literal "ERROR" when configurations are not ready.
        return isConfigurationsReady() ? configurations.getLanguageString(term) : "ERROR";
    }

    // GeneralDefinition localized files uses the pattern: <filebasename>_<language>
    // For example, "Definitions" file translated into Hebrew is named "Definitions_he"
    // If such a file exists for the current language, the general definition is looked
    // for it in that file. If not, or if the definition was not found in that file,
    // the definition will be taken from the default non-localized file.
    public String getLanguageGeneralDefinition(String definition, boolean terminal) {
        // The localized lookup passes false for terminal, and only the fallback lookup uses the
        // caller's terminal flag.
        String value = configurations.getGeneralDefinition(definition + "_" + this.language, false);
        if (GDConfigurations.isError(value))
            value = configurations.getGeneralDefinition(definition, terminal);

        return value;
    }

    public boolean logEvent(String eventType, String info) {
        return GDLogger.doLogEvent(this, eventType, info);
    }

    /**
     * Each logging method uses the configurations logger once configurations are ready and the
     * static GDConfigurations logger before that; templates are formatted with
     * configurations.stringFormat or with String.format and the default locale to match.
     */
    public void LogInfo(String msg)                        { if (isConfigurationsReady()) configurations.LogInfo(msg); else GDConfigurations.staticLogInfo(this, msg); }
    public void LogInfo(String template, Object... values) { if (isConfigurationsReady()) LogInfo(configurations.stringFormat(template, values)); else LogInfo(String.format(java.util.Locale.getDefault(), template, values)); }
    /**
     * Dropped unless isDebuggable; before configurations are ready it goes to the static info log.
     */
    public void LogDebug(String msg)                       { if (isDebuggable()) { if (isConfigurationsReady()) configurations.LogDebug(msg); else GDConfigurations.staticLogInfo(this, msg); } }
    /**
     * The template is formatted even when debug output is off, before LogDebug discards it.
     */
    public void LogDebug(String template, Object... values){ if (isConfigurationsReady()) LogDebug(configurations.stringFormat(template, values)); else LogDebug(String.format(java.util.Locale.getDefault(), template, values)); }
    /**
     * Adds a stack trace by default when configurations are ready; before that only the message
     * reaches the static error log.
     */
    public void LogError(String msg)                       { LogError(msg, true); }
    public void LogError(String template, Object... values){ if (isConfigurationsReady()) LogError(configurations.stringFormat(template, values)); else LogError(String.format(java.util.Locale.getDefault(), template, values)); }
    /**
     * Logs only the exception's class and message; the stack trace appended later is the current
     * one, not the exception's.
     */
    public void LogError(String msg, Exception e)          { LogError(msg + " error " + e.getClass().getName() + ": " + e.getMessage() ); }
    public void LogError(Exception e)                      { LogError("error " + e.getClass().getName() + ": " + e.getMessage() ); }
    public void LogError(String msg, boolean useStackTrace)       { if (isConfigurationsReady()) if (useStackTrace) configurations.LogError(msg + ". stack trace: " + configurations.stackTrace()); else configurations.LogError(msg); else GDConfigurations.staticLogError(this, msg); }

    public boolean isEmpty(String str) { return (str == null  ||  str.isEmpty()); }

    /**
     * Lets callers pass a null handler, which is then skipped.
     */
    public void onCompletion(GDOnCompletionHandler completionHandler, Object result) {
        if (completionHandler != null)
            completionHandler.onCompletion(result);
    }

    //
    // APIs which are required as part of base functionality but are implemented by the specific application context.
    //
    // Returns the name of the root folder for GD logger. A specific GD application
    // may override this method to provide its own folder.
    public String applicationLoggerName() { return "GalviVan"; }

    // Returns the application name
    public String applicationName() { return "GalviVan"; }

    // Returns current user's preferred language
    // A specific application should run some specific API to get the user language
    public String localeTagName() { return "Undefined"; }

    // Opens a specific URL in a browser.
    // The exact behavior is taken by the application
    public void openUrl(String url) {}

    // Provides runtime ecosystem information
    public String runtimeEnvironment() { return "Undefined"; }
}
