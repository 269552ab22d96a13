/*
 * Holds one session's loaded configuration: the version string, the General and Themes XML
 * elements, the language datasets, and caches for configuration values, colours and fonts.
 * loadConfigurations chooses between the stored document and the packaged document, saves the
 * package copy to storage when it wins, then fills these fields and marks the configuration ready.
 * updateConfigurations polls the configuration service on timers, saves a newer document and
 * reloads it through loadConfigurations. loadGeneralDefinitions fetches a JSON of general
 * definitions, using a copy kept in preferences first. The language environment and the check
 * interval are static, so every instance shares them.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GDConfigurationStatics {

    /**
     * Capacities passed to GDCache each time loadConfigurations rebuilds the caches; the colour
     * and font caches get 50 each against 1000 for configuration values.
     */
    private static final int CONFIGURATIONS_CACHE_SIZE = 1000;
    private static final int COLORS_CACHE_SIZE = 50;
    private static final int FONTS_CACHE_SIZE = 50;
    /**
     * Set false at the start of every load and true only after each step of loadConfigurations has
     * passed; isConfigurationsReady reports it.
     */
    private boolean configurationReady = false;
    /**
     * Decides how getConfigurationLanguages builds the datasets; by default they come from the
     * configuration document itself.
     */
    private GDLanguageDataset.GDLanguageDatasetSource _languagesSource = GDLanguageDataset.GDLanguageDatasetSource.documentSource;

    protected static final String CONFIGURATIONS_FILE = "Configurations.xml";
    /**
     * When the ConfigurationsServiceURL definition equals this value, updateConfigurations returns
     * without polling or scheduling another check.
     */
    protected static final String CONFIGURATIONS_NO_URL = "NO_URL";
    /**
     * The root version attribute of the loaded document, compared with received updates in
     * updateConfigurations; while it is null any received version is applied.
     */
    public String configurationsVersion = null;
    public GDVersionData versionData;
    public GDXMLDocument.GDXMLElement _general = null;
    /**
     * Keyed by each DataSet's Language attribute and replaced on every load that gets as far as
     * the languages.
     */
    public HashMap<String,GDLanguageDataset> _languageDatasets = null;
    public GDXMLDocument.GDXMLElement _themes = null;
    /**
     * These four containers are recreated on each load and emptied by clearCache; they are null
     * before the first load.
     */
    public HashMap<String,GDConfigurationGroupCache> groupsCache = null;
    public GDCache<Object> configurationCache = null;
    public GDCache<String> colorsCache = null;
    public GDCache<Object> fontsCache = null;
    /**
     * Starts at 1.0 and is changed only through setFontScale.
     */
    protected double fontScale = 1.0;
    /**
     * Null until loadGeneralDefinitions restores it from preferences or receives it from the
     * server, or setGeneralDefinitions is called.
     */
    private JSONObject generalDefinitions = null;
    /**
     * return the languages source
     */
    public GDLanguageDataset.GDLanguageDatasetSource getLanguagesSource() {
        return _languagesSource;
    }

    public void setLanguagesSource(GDLanguageDataset.GDLanguageDatasetSource languagesSource) {
        _languagesSource = languagesSource;
    }

    /**
     * Static, so one value serves all instances; it is handed to every GDLanguageDataset created
     * from the document.
     */
    private static GDLanguageDataset.GDLanguageDatasetEnvironment configurationsLanguageEnvironment = GDLanguageDataset.GDLanguageDatasetEnvironment.prod;


    public static GDLanguageDataset.GDLanguageDatasetEnvironment getConfigurationsLanguageEnvironment() {
        return configurationsLanguageEnvironment;
    }

    /**
     * Get the interval in which to check the version of languages.
     */
    public long checkLanguageVersionInterval() {
        // Returns a static field, so all instances give the same value; it is 0 until
        // setConfigurationsLanguageEnvironment sets it.
        return configurationsLanguageCheckVersionInterval;
    }

    private static long configurationsLanguageCheckVersionInterval = 0;
    /**
     * set the environment to use when loading languages in this configuration,
     * and the interval in which to check the version of languages.
     * @param configurationsLanguageEnvironment
     * @param configurationsLanguageCheckVersionInterval
     */
    public static void setConfigurationsLanguageEnvironment(GDLanguageDataset.GDLanguageDatasetEnvironment configurationsLanguageEnvironment, long configurationsLanguageCheckVersionInterval) {
        // Both values are static; the environment is read when each dataset is created during
        // loading, so a change affects only datasets loaded afterwards.
        GDConfigurationStatics.configurationsLanguageEnvironment = configurationsLanguageEnvironment;
        GDConfigurationStatics.configurationsLanguageCheckVersionInterval = configurationsLanguageCheckVersionInterval;
    }

    public JSONObject getGeneralDefinitions() {
        return generalDefinitions;
    }

    public void setGeneralDefinitions(JSONObject generalDefinitions) {
        this.generalDefinitions = generalDefinitions;
    }

    public boolean isConfigurationsReady()
    {
        return configurationReady;
    }

    /**
     * return the path to the configuration file
     * override to pick a different configuration file
     */
    protected String configurationsFilePath()
    {
        // The same name is resolved against local storage and the package, and is used as the file
        // name when a document is saved.
        return CONFIGURATIONS_FILE;
    }
    /**
     * Loads the configuration from local storage, or from the package copy when that is newer, or
     * when forceCopy is set and it loaded, then builds the caches and language datasets.
     * onCompletion gets true on success or a GDException on failure. configurationReady stays
     * false on every early return.
     */
    public void loadConfigurations(final GDSessionContext context, final boolean forceCopy,final boolean startUpdateTimer,final GDOnCompletionHandler onCompletion)
    {
        final GDConfigurations configurations = context.getConfigurations();
        context.LogInfo("Loading configurations...");
        // Cleared first, so the configuration reads as not ready while loading and after any
        // failed step.
        configurationReady = false;
        GDXMLDocument localDocument = new GDXMLDocument(context);
        GDXMLDocument packageDocument = new GDXMLDocument(context);
        // Load errors from either copy are swallowed on purpose; isLoaded() on each document
        // records which copies exist, and one of them is enough.
        try {
            localDocument.load(configurations.localFile(configurationsFilePath()));
        }
        catch (GDException e) {}
        try{
            packageDocument.load(configurations.packageFile(configurationsFilePath()));
        }
        catch (GDException e) {}
        // Fails only when neither the stored nor the packaged copy could be loaded.
        if(!localDocument.isLoaded() && !packageDocument.isLoaded())
        {
            onCompletion.onCompletion(new GDException(context, "No configuration is available: " +  configurations.describeConfigurationFiles()));
            return;
        }
        // check if configuration in package is newer than in local storage
        if ((forceCopy && packageDocument.isLoaded()) || configurations.isPackageConfigurationNewer(localDocument, packageDocument))
        {
            configurations.LogInfo("copy configurations from package");
            try {
                configurations.saveConfigurationsToStorage(packageDocument,configurationsFilePath());
                // From here the package copy, which was just written to storage, is the document
                // that gets parsed.
                localDocument = packageDocument;
            }
            catch (GDException e) {
                // A failed save ends the load with an error, even though the package document
                // itself loaded.
                onCompletion.onCompletion(new GDException(context, "Error opening configurations from package: " + e.getMessage()));
                return;
            }
        }


        // The caches are rebuilt before the document is checked, so values cached earlier are
        // dropped even when a later check fails.
        groupsCache = new HashMap<>();
        configurationCache = new GDCache<>(context, CONFIGURATIONS_CACHE_SIZE);
        colorsCache = new GDCache<>(context, COLORS_CACHE_SIZE);
        fontsCache = new GDCache<>(context, FONTS_CACHE_SIZE);

        // Reached when only the package copy loaded but was not copied, because forceCopy was
        // false and isPackageConfigurationNewer returned false.
        if(!localDocument.isLoaded())
        {
            onCompletion.onCompletion(new GDException(context, "XML file wasn't loaded"));
            return;
        }
        configurationsVersion = localDocument.attribute("version");
        _general = localDocument.childElement("General");
        if (_general == null) {
            onCompletion.onCompletion(new GDException(context, "Bad configuration files - can't find general root element"));
            return;
        }
        _themes = localDocument.childElement("Themes");
        if (_themes == null) {
            onCompletion.onCompletion(new GDException(context,"Bad configuration files - can't find Themes root element"));
            return;
        }

        // Reset on every load; nothing in this method sets it again.
        versionData = null;
        try {
            _languageDatasets = getConfigurationLanguages(context, _languagesSource, localDocument, forceCopy);
        } catch (GDException e) {
            onCompletion.onCompletion(e);
            return;
        }
        // Schedules updateConfigurations after 30 timer units; reloads started by
        // updateConfigurations pass false here, so they do not start a second timer chain.
        if(startUpdateTimer) {
            GDTimer.timer(context, 30, timer -> updateConfigurations(context)).start();
        }
        // Set only once the General and Themes elements were found and the languages were built
        // without an exception.
        configurationReady = true;
        configurations.LogInfo("Configurations loaded successfully.");
        onCompletion.onCompletion(true);
    }

    /**
     * The null checks cover calls made before the first load created the caches; the parsed
     * elements and the language datasets are kept.
     */
    public void clearCache() {
        if (groupsCache!=null) {
            groupsCache.clear();
        }
        if (configurationCache!=null) {
            configurationCache.clearCache();
        }
        if (colorsCache!=null) {
            colorsCache.clearCache();
        }
        if (fontsCache!=null) {
            fontsCache.clearCache();
        }
    }
    protected HashMap<String,GDLanguageDataset> getConfigurationLanguages(GDSessionContext context, GDLanguageDataset.GDLanguageDatasetSource languagesSource, GDXMLDocument localDocument, boolean forceCopy) throws GDException {
        // dataSource and any unlisted value give an empty map; fileSource and documentSource both
        // read the DataSet list from the document, where each DataSet's own Source attribute
        // decides how it loads.
        switch (languagesSource) {
            case dataSource:return new HashMap<>();
            case fileSource:
            case documentSource:return getConfigurationLanguagesFromDocument(context, localDocument, forceCopy);
            default:return new HashMap<>();
        }
    }

    /**
     * Walks the DataSet children of LanguageDataSets in order and returns only the datasets that
     * loaded. The index counts every DataSet that has a Language, including ones dropped later, so
     * for A loaded, B failing and C loaded the map holds A with index 0 and C with index 2.
     */
    public HashMap<String,GDLanguageDataset> getConfigurationLanguagesFromDocument(GDSessionContext context, GDXMLDocument localDocument, boolean forceCopy) throws GDException {
        GDConfigurations configurations = context.getConfigurations();
        GDXMLDocument.GDXMLElement _languages = localDocument.childElement("LanguageDataSets");
        if (_languages == null) {
            throw new GDException(context, "Bad configuration files - can't find Languages root element");
        }
        // Without DataSet children an empty map is returned, not an error.
        ArrayList<GDXMLDocument.GDXMLElement> _datasets = _languages.childElements("DataSet") ;
        HashMap<String,GDLanguageDataset> languageDatasets = new HashMap<>();
        String defaultLanguage = null;
        if (_datasets != null) {
            int languageIndex = 0;
            for (GDXMLDocument.GDXMLElement dataSet : _datasets) {
                String language = dataSet.attribute("Language");
                if (language==null || language.isEmpty())
                {
                    continue;
                }
                // process default language
                if (defaultLanguage == null && ("" + dataSet.attribute("Default")).equals("YES")) {
                    defaultLanguage = language;
                }
                String languageCode = dataSet.attribute("LanguageCode");
                String languageSource = dataSet.attribute("Source");
                // A missing or unrecognised Source uses fileSource, which is passed as the
                // fallback.
                GDLanguageDataset.GDLanguageDatasetSource source = GDLanguageDataset.GDLanguageDatasetSource.valueOf(languageSource, GDLanguageDataset.GDLanguageDatasetSource.fileSource);
                GDLanguageDataset languageDataset = GDLanguageDataset.newInstance(context, context.applicationName(), language, languageCode, source,getConfigurationsLanguageEnvironment(),null);
                languageDataset.index = languageIndex;
                languageIndex++;
                switch (source) {
                    case documentSource:
                        languageDataset.setXMLHeader(localDocument);
                        break;
                    // The lookup runs against the map being built, so the referenced language must
                    // appear earlier in the list and have loaded. A missing attribute becomes "",
                    // which never matches because DataSets with an empty Language are skipped.
                    case otherLanguage:
                        String otherLanguageName = dataSet.attribute("otherLanguage");
                        if (otherLanguageName == null)
                            otherLanguageName = "";
                        GDLanguageDataset _languageDataset = languageDatasets.get(otherLanguageName);
                        if (_languageDataset != null) {
                            // This dataset is then set from the referenced language's element
                            // instead of its own DataSet element.
                            dataSet = _languageDataset.element;
                            languageDataset.setXMLHeader(_languageDataset);
                        } else {
                            dataSet = null;
                        }
                        if (dataSet!=null) {
                            languageDataset.loadedFromOtherLanguage = true;
                            configurations.LogInfo("Dataset for language " + language + " will be loaded from language " + otherLanguageName);
                        }
                        else
                        {
                            configurations.LogError("Failed loading language "+language+" from other language "+otherLanguageName);
                            continue;
                        }
                        break;
                }
                // The callback result is ignored; success is judged by isLoaded() on the lines
                // that follow.
                languageDataset.set(forceCopy, dataSet, res ->
                {
                    // nothing to do here
                });
                // for data source we don't care if things were loaded
                if (!languageDataset.isLoaded() && source!= GDLanguageDataset.GDLanguageDatasetSource.dataSource)
                {
                    configurations.LogError("Dataset for language "+language+" wasn't loaded from source "+source);
                    continue;
                }
                // A later DataSet with the same Language replaces the earlier entry, which keeps
                // its own index.
                languageDatasets.put(language,languageDataset);
            }
        }
        //   default language
        if(defaultLanguage!=null && languageDatasets.get(defaultLanguage) != null) {
            languageDatasets.get(defaultLanguage).isDefault = true;
        }
        return languageDatasets;
    }

    public ArrayList<GDLanguageDataset> getConfigurationLanguagesFromDataSource(GDSessionContext context, boolean forceCopy ) throws GDException {
        return new ArrayList<>();
    }

    //region public methods

    /**
     * return the language dataset instance for the specified language , environement and version.<br>
     * returns the first matching language.<br>
     * @param language language to fetch
     * @param environment - the environment the language is intended for. see GDLanguageDataset.GDLanguageDatasetEnvironment
     * @param version - the version of data for that environment.
     * @return the matching language dataset, or null if none matches
     */
    public GDLanguageDataset getLanguage(GDSessionContext context, String language , GDLanguageDataset.GDLanguageDatasetEnvironment environment, Long version) {
        // HashMap iteration has no fixed order, so when several datasets match, which one is
        // returned is not defined. A null environment or version matches any value, and the
        // version is compared as text, so 3L matches only "3".
        if (_languageDatasets!=null)
        {
            for (String i : _languageDatasets.keySet()) {
                GDLanguageDataset languageDataset = _languageDatasets.get(i);
                if (languageDataset.language.equals(language)
                        && (environment == null || languageDataset.environment == environment)
                        && (version == null || languageDataset.version.equals(version.toString())))
                {
                    context.LogInfo("getLanguage: "+language+" isLoaded="+languageDataset.isLoaded()+" source="+languageDataset.source);
                    return languageDataset;
                }
            }
        }
        return null;
    }

    /**
     * A valid JSON found in preferences is applied and reported as success at once. The server
     * request still runs; its result replaces the definitions and is saved back, but is then only
     * logged, so onCompletion fires once on each path that reaches it.
     */
    public void loadGeneralDefinitions(final GDSessionContext context, final GDOnCompletionHandler onCompletion) {
        JSONObject jsonFromPrefernce = null;
        String environmentType = "";
        boolean useJsonFromPreference = false;
        if (context.isPreferencesReady()) {
            GDBasePreferences preferences = context.getPreferences();
            String genJSON = preferences.getString("generalDefinitions", null);
            if (genJSON != null) {
                try {
                    // Unparsable JSON in preferences is ignored, and the caller then waits for the
                    // server response.
                    jsonFromPrefernce = new JSONObject(genJSON);
                    setGeneralDefinitions(jsonFromPrefernce);
                    onCompletion.onCompletion(true);

                    useJsonFromPreference = true;
                } catch (JSONException e) {
                }
            }
            // environmentType stays "" when preferences are not ready, so the dev parameter is
            // sent only when preferences report dev.
            environmentType = preferences.getEnvironmentType();
        }
        JSONObject _generalDefinitions = getGeneralDefinitions();
        // The default service URL is added only to a definitions object that already exists, such
        // as one restored from preferences, and only when that key is missing.
        if (_generalDefinitions!=null && !_generalDefinitions.has("ConfigurationsServiceURL"))
        {
            try {
                _generalDefinitions.put("ConfigurationsServiceURL", "https://config-service.example/configurations");
            } catch (JSONException e) {}
        }
        final boolean _useJsonFromPreference = useJsonFromPreference;
        GDConfigurations configurations = context.configurations;
        try {
            // The client is built from the ConfigurationsServiceURL definition; if this throws,
            // the error is logged and onCompletion is not called on this path.
            GDWebServiceClient webServiceClient = configurations.getWebServiceClient("ConfigurationsServiceURL");
            webServiceClient.addParam("action", "getGeneralDefinitions");
            webServiceClient.addParam("environment", context.runtimeEnvironment());
            webServiceClient.addParam("application", context.applicationName());
            webServiceClient.addParam("appVersion", configurations.getVersionData().currentVersion);
            if (environmentType.equals("dev"))
                webServiceClient.addParam("dev", "true");
            webServiceClient.executeASync(0, response -> {
                JSONObject jsonObject = response.json();
                if (response.isSuccess() && (jsonObject != null)) {
                    try {
                        // A response without a generalDefinitions object leaves the previous
                        // definitions in place.
                        setGeneralDefinitions(jsonObject.getJSONObject("generalDefinitions"));
                    } catch (JSONException e1) {
                    }
                    if (getGeneralDefinitions() == null) {
                        context.LogError("Server response is missing 'generalDefinitions': " + response.json());
                        onCompletion.onCompletion(false);
                        return;
                    }
                    if (context.isPreferencesReady()) {
                        GDBasePreferences preferences = context.getPreferences();
                        try {
                            // Saved as text under the key read at the top, so the next call can
                            // report success before the request returns.
                            preferences.putString("generalDefinitions", generalDefinitions.toString());
                        } catch (Exception e) {
                            context.LogError("Failed saving generalDefinitions to preferences", e);
                        }
                    }
                    if (!_useJsonFromPreference) {
                        onCompletion.onCompletion(true);
                    }
                    else {
                        context.LogInfo("General definitions loaded");
                    }
                }
                else
                {
                    context.LogError("Failed getting general definitions", response.error());
                    // When a cached copy was already reported, a failed request is only logged.
                    if (!_useJsonFromPreference)
                        onCompletion.onCompletion(false);
                    return;
                }

            });
        }
        catch (GDException exception)
        {
            context.LogError("Failed getting general definitions", exception);
        }
    }
    //endregion

    private boolean waitForConfigurationUpdate = false;
    /**
     * Polls the configuration service. It retries after 2 units while a request is running or the
     * configuration or preferences are not ready, and after 600 units when the network is down. A
     * strictly newer version is saved to storage and reloaded.
     */
    void updateConfigurations(final GDSessionContext context)
    {
        if (waitForConfigurationUpdate || !context.isConfigurationsReady() || !context.isPreferencesReady())
        {
            GDTimer.timer(context, "UpdateConfigurationsBusyWaitTime", 2, timer -> updateConfigurations(context)).start();
            return;
        }
        final GDConfigurations configurations = context.getConfigurations();
        final String url = configurations.getGeneralDefinition("ConfigurationsServiceURL");
        // A missing definition ends the polling, and no retry is scheduled.
        if (GDConfigurations.isError(url)) {
            configurations.LogError("Failed loading 'ConfigurationsServiceURL' from configuration file.");
            return;
        }
        if (url.equals(CONFIGURATIONS_NO_URL))
            return;

        final GDBasePreferences preferences = context.getPreferences();
        // Preferences map the configured URL to the server URL that is actually used.
        final String serverUrl = preferences.getServerURL(url);

        if (!GDWebServiceClient.checkNetwork(context)) {
            configurations.LogDebug("GDConfigurations: Network not available. skipping.");
            GDTimer.timer(context, "UpdateConfigurationsNoConnectionWaitTime", 600, timer -> updateConfigurations(context)).start();
            return;
        }
        GDWebServiceClient webServiceClient;
        try {
            webServiceClient = GDWebServiceClient.newInstance(context, serverUrl);
        } catch (GDException exception) {
            context.LogError(exception);
            return;
        }
        webServiceClient.addParam("runtimeEnvironment", context.runtimeEnvironment());
        webServiceClient.addParam("appName", context.applicationName());
        webServiceClient.addParam("appVersion", configurations.getVersionData().currentVersion);
        // Set before the request so that timer calls made meanwhile retry later; the callback
        // clears it before anything else.
        waitForConfigurationUpdate = true;
        webServiceClient.executeSync(0, response -> {
            waitForConfigurationUpdate = false;
            if (!response.isSuccess() || response.content() == null) {
                context.LogError("Failed getting updated configurations", response.error());
                return;
            }
            // A not-found response is a success with no update to apply.
            if (response.isNotFound()) {
                return;
            }
            GDXMLDocument xmlDocument = new GDXMLDocument(context);
            try {
                xmlDocument.load(response.content());
                String receivedVersion = xmlDocument.version;
                // A document without a version is ignored, because it cannot be compared with the
                // current one.
                if (receivedVersion == null) {
                    return;
                }
                context.LogInfo("Received configuration update with version " + receivedVersion);
                // Versions compare part by part (GDConfigurations.compareVersions). An update is
                // applied only when it comes after the current version; for example, current "1.9"
                // and received "1.10" leads to a reload. An equal or older version is ignored. With
                // no current version, any version is taken.
                if (configurationsVersion != null && GDConfigurations.compareVersions(configurationsVersion, receivedVersion) >= 0) {
                    return;
                }
                context.LogInfo("Going to update configuration to recieved update version " + receivedVersion);
                try
                {
                    // A failed save is only logged, and the reload below still runs on whatever
                    // the storage and package files hold.
                    configurations.saveConfigurationsToStorage(xmlDocument, configurationsFilePath());
                }
                catch (GDException e)
                {
                    configurations.LogError("Failed to save updated configurations to local file: "+e.getMessage());
                }

                // forceCopy is false, so the package copy is used only when it is newer, and
                // startUpdateTimer is false, so no extra timer is started.
                loadConfigurations(context, false,false, o ->
                {
                    if (o instanceof GDException) {
                        context.LogError("Failed updating configurations", (GDException) o);
                    }
                    else
                    {
                        // configurationsVersion now holds the version of the reloaded document.
                        final String message = "New configuration version is "+configurationsVersion;
                        GDLogger.doLogEvent(context, "ConfigurationUpdate", message, null);
                        configurations.LogInfo(message);
                    }
                });
            }
            catch (GDException e) {
                context.LogError("Failed loading updated configurations", e);
            }
            }
        );
    }


    public void setFontScale(double fontScale) {
        this.fontScale = fontScale;
    }
    
}
