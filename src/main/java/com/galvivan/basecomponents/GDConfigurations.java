/*
 * Reads application settings from XML trees and language datasets that live in one static
 * GDConfigurationStatics shared by every instance, while each instance keeps its own roots map,
 * active language, theme, locale and time zone. loadConfigurations must finish before most
 * lookups, since they dereference the shared statics; it creates them if needed, lets them load,
 * then setInitialValues fills the General and ActiveTheme roots and notifies listeners.
 * setLanguage then chooses the active language dataset and derives locale and text direction from
 * it. Item lookups build a slash-separated key from root, group, item, id and field, try the
 * shared caches, then walk the XML, follow "@@" pointers and store the result. Failures come back
 * as the ERROR string, tested with isError, and are logged through a static logger; color, font,
 * version and date helpers all read through the same lookup path.
 */
package com.galvivan.basecomponents;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.galvivan.basecomponents.GDLanguageDataset.GDLanguageDatasetEnvironment;
import com.galvivan.basecomponents.GDXMLDocument.GDXMLElement;

public class GDConfigurations {
	
	/**
	 * Field name meaning "the element's own text" rather than an attribute or child tag;
	 * getElementContent checks for it before falling back to an attribute lookup.
	 */
	public final static String CONFIGURATION_CONTENT_VALUE = "%Content%";
	/**
	 * Suffix for cache keys that hold whole XML elements, so getConfigurationNode never collides
	 * with the string values getConfigurationItem caches under the same root/group/item/id prefix.
	 */
	public final static String CONFIGURATION_TREE_VALUE = "%TREE%";
	public final static String CONFIGURATION_CLEAR_COLOR = "%CLEAR%";
	public final static String CONFIGURATION_NAME_VALUE = "name";
	/**
	 * Returned by getColorElement when the color can't be resolved; masked to RGB it prints as
	 * "#FFFFFE".
	 */
	public final static int CONFIGURATION_BAD_COLOR = 0xFFFFFFFE;
	/**
	 * A field value starting with this prefix is a pointer to another configuration item, resolved
	 * by getPointerValue.
	 */
	public final static String CONFIGURATION_POINTER = "@@";

    /**
     * Static, so one loaded set of configurations and caches is shared by all instances; it stays
     * null until the first loadConfigurations call.
     */
    protected static GDConfigurationStatics statics;
    
    public GDConfigurationStatics getStatics() {
        return statics;
    }
	
	public static String DEFAULT_LANGUAGE = "English";
	public static String DEFAULT_LANGUAGE_ENCODING = "en";

	public static final String DATE_FORMAT_FULL = "FULL";
	public static final String DATE_FORMAT_DAY = "DAY";
	public static final String DATE_FORMAT_DAYH = "DAY_H";
	public static final String DATE_FORMAT_HOUR = "HOUR";
	public static final String DATE_FORMAT_HOURMIN = "HOUR_MIN";
	
	/**
	 * Static and replaced by each constructor with the application's named logger, so the last
	 * constructed instance decides which logger every instance and static helper writes to.
	 */
	public static Logger logger = Logger.getAnonymousLogger();
	
	/**
	 * Sentinel returned by lookups instead of null; callers test it with isError, which also
	 * treats null as an error.
	 */
	public static final String ERROR = "ERROR";
	
	/**
	 * General and ActiveTheme elements are kept in the roots map, while Language is served by
	 * getRoot from the active language dataset.
	 */
	public enum GDConfigurationRoot {
		General,
		Language,
		ActiveTheme
	};

    protected final GDSessionContext sessionContext;
	/**
	 * When true, staticLogError also sends an "Error" event through GDLogger in addition to
	 * writing the log.
	 */
	public static Boolean sendLogOnStaticError = true;
	protected boolean debugMode = false;
	private String _activeThemeName = null;
	private Locale _currentLocale = Locale.getDefault();
	private TimeZone _currentTimeZone = TimeZone.getDefault();
	private String _textDirection;
	private Boolean _isRTL = false;
	
	/**
	 * Filled per instance by setInitialValues and setActiveTheme; the Language root is never
	 * stored here.
	 */
	public final HashMap<GDConfigurationRoot, GDXMLElement> roots = new HashMap<GDConfigurationRoot, GDXMLElement>();
	
	protected GDLanguageDataset activeLanguageDataset = null;
	
	/**
	 * Called back with onConfigurationsLoaded at the end of every setInitialValues run.
	 */
	private final ArrayList<GDConfigurationsListener> listeners = new ArrayList();
	
	/**
	 * Registers itself on the session context before anything is loaded, so the context can reach
	 * this object right away.
	 */
	public GDConfigurations(GDSessionContext context) throws GDException {
		super();
		sessionContext = context;
		context.setConfigurations(this);
        logger = Logger.getLogger(context.applicationLoggerName());
	}
    
    public GDLanguageDataset getActiveLanguageDataSet() {
        return activeLanguageDataset;
    }
    
    public void setLanguagesSource(GDLanguageDataset.GDLanguageDatasetSource source) {
		statics.setLanguagesSource(source);
	}
	
	public long checkLanguageVersionInterval() {
		return statics.checkLanguageVersionInterval();
	}
	
	/**
	 * Null listeners are ignored and a listener already present is not added twice, so it is
	 * notified only once per load.
	 */
	public void addListener(GDConfigurationsListener listener) {
		if (listener == null)
			return;
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Passes null to setGeneralDefinitions on the shared statics and returns nothing.
	 */
	public void getGeneralDefinitions() {
		statics.setGeneralDefinitions(null);
	}
	public void writeGeneralDefinitions(final JSONObject generalDefinitions) {
		statics.setGeneralDefinitions(generalDefinitions);
	}
	
	/**
	 * False while statics is still null, i.e. before the first loadConfigurations call on any
	 * instance.
	 */
	public boolean isConfigurationsReady() {
		return (statics != null) && statics.isConfigurationsReady();
	}
	
	public boolean isLanguageReady() {
		return isConfigurationsReady() &&
			(activeLanguageDataset != null);
	}
	
	/**
	 * Completion receives true on success, or the GDException or other exception that stopped the
	 * load; it is called exactly once on each path shown.
	 */
	public void loadConfigurations(final boolean forceRead, final GDOnCompletionHandler completion) {

        // statics may already be ready because another instance loaded them; roots, theme and
        // locale are per instance, so setInitialValues still has to run here.
        if (isConfigurationsReady() && !forceRead) {
            LogInfo("Configuration already loaded.");
            setInitialValues();
            completion.onCompletion(true);
            return;
		}

        LogInfo("Initializing");

        // Created once and then reused, so a forced reload refreshes the same shared statics
        // object.
        if (statics == null) {
            statics = new GDConfigurationStatics();
        }

        statics.loadConfigurations(this.sessionContext, forceRead, true, (result) -> {
            // A GDException result is forwarded unchanged and setInitialValues is skipped, leaving
            // roots as they were.
            if (result instanceof GDException) {
                completion.onCompletion(result);
                return;
            }
            try {
                // An exception here would otherwise escape the load callback; it is logged and
                // handed to completion instead.
                setInitialValues();
            } catch (Exception e) {
                LogError("setInitialValues failed", e);
                completion.onCompletion(e);
                return;
            }
            LogInfo("Configuration loaded. configurationReady=" + statics.isConfigurationsReady());
            completion.onCompletion(true);
        });
	}
	
	/**
	 * Resets per-instance state from the shared statics: General root, then theme, then locale and
	 * time zone back to the JVM defaults; listeners are notified last so they see the finished
	 * state.
	 */
	protected void setInitialValues() {

		roots.put(GDConfigurationRoot.General, statics._general);
		// Cleared first so a missing "MainTheme" leaves no theme from an earlier load.
		roots.put(GDConfigurationRoot.ActiveTheme, null);

		_currentLocale = Locale.getDefault();
		_currentTimeZone = TimeZone.getDefault();

		// Needed because setActiveTheme returns early when the requested name equals the current
		// one, which would skip refreshing the root after a reload.
		_activeThemeName = null;

		setActiveTheme("MainTheme");
		
		for (GDConfigurationsListener listener : listeners)
			listener.onConfigurationsLoaded();
		
	}
	
	/**
	 * Decides in this order: package not loaded gives true, current not loaded gives false,
	 * package version missing or empty gives true, current version missing or empty gives false,
	 * otherwise the version comparison below.
	 */
	boolean isPackageConfigurationNewer(final GDXMLDocument packageConfigurationFile,
                                        final GDXMLDocument currentConfigurationFile) {

		if (packageConfigurationFile.isLoaded() != true)
			return true;
		
		if (currentConfigurationFile.isLoaded() != true)
			return false;

		String packageConfigurationVersion = packageConfigurationFile.version;
		String currentConfigurationVersion = currentConfigurationFile.version;
		if ((packageConfigurationVersion == null) || packageConfigurationVersion.isEmpty())
			return true;
		
		if ((currentConfigurationVersion == null) || currentConfigurationVersion.isEmpty())
			return false;
		
        // The versions are compared part by part, so "1.10" comes after "1.9".
        int compare = compareVersions(packageConfigurationVersion, currentConfigurationVersion);
        // Example: package "1.9" and current "1.10" compare negative and the method returns true;
        // equal versions or a higher package version return false.
        if (compare >= 0)
        	return false;
		return true;
	}
	
	/**
	 * Compares dotted versions part by part: parts that are whole numbers by their value, other
	 * parts as strings, and a missing part as "0". "1.10" is after "1.9", and "1" equals "1.0".
	 */
	static int compareVersions(final String version, final String anotherVersion) {
		
		// split drops trailing empty strings, so "1.2." yields the same parts as "1.2".
		String[] parts = version.split("\\.");
		String[] anotherParts = anotherVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, anotherParts.length); i++) {
			String part = (i < parts.length) ? parts[i] : "0";
			String anotherPart = (i < anotherParts.length) ? anotherParts[i] : "0";
			// BigInteger keeps very long digit runs from overflowing; when either part has a
			// non-digit the plain String.compareTo is used, so "2a" against "10" compares by
			// character and is greater.
			int compare = (part.matches("\\d+") && anotherPart.matches("\\d+")) ?
				new BigInteger(part).compareTo(new BigInteger(anotherPart)) : part.compareTo(anotherPart);
			if (compare != 0)
				return compare;
		}
		return 0;
	}
	
	
	/**
	 * Opens the path as given, relative paths resolving against the process working directory; the
	 * caller owns the returned stream and must close it, and null means the file was missing and
	 * already logged.
	 */
	public InputStream localFile(final String filePath) {
		InputStream document;

		try {
			document = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			sessionContext.LogError("localFile: file " + filePath + " not found.");
			return null;
		}
		return document;
	}
	
	/**
	 * Same behavior as localFile: the name is opened directly from the file system, the caller
	 * closes the stream, and null means not found.
	 */
	public InputStream packageFile(final String fileName) {
		InputStream document;

		try {
			document = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			sessionContext.LogError("packageFile: file " + fileName + " not found.");
			return null;
		}
		return document;
	}
	
	protected void saveConfigurationsToStorage(final GDXMLDocument configuration, final String fileName) throws GDException {

	}
	
	public String describeConfigurationFiles() {
		return "loading configurations from file system";
	}

    /**
     * Returns null when nothing was ever loaded, a one-entry list holding a default English
     * dataset when statics exist but hold no datasets, otherwise all datasets in their natural
     * sort order.
     */
    public ArrayList<GDLanguageDataset> getSupportedLanguages(boolean includeDebug) {
    	
    	ArrayList<GDLanguageDataset> languages = new ArrayList();
    	
    	if (statics == null) {
    		return null;
    	
    	} else if ((statics._languageDatasets == null) || statics._languageDatasets.isEmpty()) {
			LogError("Configurations not loaded.");

			try {
				// If creating the default dataset throws, the error is logged and an empty list is
				// returned.
				GDLanguageDataset ld = GDLanguageDataset.newInstance(sessionContext, sessionContext.applicationName(), DEFAULT_LANGUAGE, DEFAULT_LANGUAGE_ENCODING, null, GDConfigurationStatics.getConfigurationsLanguageEnvironment(), null);
				languages.add(ld);

			} catch (GDException e) {
	        	LogError("Default language", e);
	        }
    		
    	} else {
			
			// Sorting a copy leaves the shared dataset map untouched.
			ArrayList<GDLanguageDataset> sorted = new ArrayList(statics._languageDatasets.values());	
			
			Collections.sort(sorted);
			for (GDLanguageDataset ld : sorted) {
				if (!includeDebug && ld.isDebug)
					continue;
				languages.add(ld);
			}
		}
		
		return languages;
	}
	
	/**
	 * Maps getSupportedLanguages to dataset names in the same order; a null list becomes an empty
	 * array.
	 */
	public String[] getSupportedLanguagesList(boolean includeDebug) {
		
		String[] languages;
		
    	ArrayList<GDLanguageDataset> listLanguages = getSupportedLanguages(includeDebug);
    	
    	if (listLanguages == null)
    		languages = new String[0];
    	else {
    		languages = new String[listLanguages.size()];
    		int i = 0;
    		for (GDLanguageDataset ld : listLanguages)
    			languages[i++] = ld.language;
    	}
    	
    	return languages;
	}
    
	/**
	 * Tries the argument as a language name first, then as a language code through
	 * findLanguageByCode, with debug languages excluded, and retries with the name found; for
	 * example a default dataset named "English" with code "en" is reached either way.
	 */
	public GDLanguageDataset getLanguageDataSet(String language) {
		GDLanguageDataset datasetForLanguage;
		
			datasetForLanguage = statics.getLanguage(sessionContext, language, null, null);
			if (datasetForLanguage == null) {
				language = findLanguageByCode(language, false);
				if (language != null) {
					datasetForLanguage = statics.getLanguage(sessionContext, language, null, null);
				}
			}

		return datasetForLanguage;
	}

	public String getLanguage() {
		if (activeLanguageDataset != null)
			return activeLanguageDataset.language;
		else
			return null;
	}
	
	/**
	 * Completion receives null when the language is null, unchanged without force, or unsupported;
	 * the failure when loading fails; otherwise the newly active dataset.
	 */
	public void setLanguage(final String language, final boolean force, final boolean doLoad, final GDOnCompletionHandler completion) {
		
		String currentLanguage = getLanguage();
		
		if ((language == null) || (language.equals(currentLanguage) && (force == false))) {
			completion.onCompletion(null);
			return;
		}
	
		final GDLanguageDataset dataSet = getLanguageDataSet(language);
		
		if (dataSet == null) {
			LogError("Language " + language + " is not supported.");
			completion.onCompletion(null);
			return;
		}

		// Loading is requested only when doLoad is set and the dataset isn't loaded yet; the
		// callback then checks that the dataset it gets back is actually loaded.
		dataSet.doLoad(doLoad && (dataSet.isLoaded() != true), (result) -> {
			
			if (result instanceof GDException) {
				sessionContext.LogError("setLanguage: failed loading language " + dataSet.language, (GDException)result);
				completion.onCompletion(result);
	            return;
	        }
				
	        GDLanguageDataset actualDataSet = (GDLanguageDataset)result;
	        
			if (actualDataSet == null || (actualDataSet.isLoaded() != true)) {
				completion.onCompletion(new GDException(sessionContext, "Failed to load language " + dataSet.language + " with type " + dataSet.environment));
	            return;
	        }
			
			// Must be set before the lookups below, because getGeneralLanguageDefinition reads
			// from the active language dataset.
			this.activeLanguageDataset = dataSet;			
			
			// The definition is expected as "language_COUNTRY", e.g. "en_US" becomes Locale("en",
			// "US"); any other shape keeps the previous locale.
			String localeLang = getGeneralLanguageDefinition(sessionContext.localeTagName());
			if (!isError(localeLang)) {

				String[] parts = localeLang.split("_");
				if (parts.length == 2)
					_currentLocale = new Locale(parts[0], parts[1]);
			}
			
			// A missing definition comes back as ERROR, not null, so only an exact "RTL" turns
			// right-to-left on.
			_textDirection = getGeneralLanguageDefinition("TextDirection");
			if (_textDirection != null)
				_isRTL = _textDirection.equals("RTL");
			else
				_isRTL = false;
			
			// "Change language" is logged only when a different language was active before; first
			// selections and forced reloads get the other message.
			if ((currentLanguage != null) && !language.equals(currentLanguage)) {
				LogInfo("Change language from " + currentLanguage + " to " + language);
	        } else {
				LogInfo("Language set to " + language + " (force=" +  force + ")");
	        }
			
	        completion.onCompletion(this.activeLanguageDataset);
		});
	}
	
	/**
	 * Stamps the current configurations environment onto every known dataset without reloading any
	 * of them.
	 */
	public void setLanguagesEnvironment() {
		
		if ((statics == null) || (statics._languageDatasets == null) || statics._languageDatasets.isEmpty())
			return;
		
		GDLanguageDatasetEnvironment env = GDConfigurationStatics.getConfigurationsLanguageEnvironment();
		for (GDLanguageDataset ld : statics._languageDatasets.values()) {
			ld.environment = env;
		}
	
	}
	
	/**
	 * Reloads only datasets whose source is dataSource and that are already loaded, each under the
	 * current environment.
	 */
	public void reloadLangaugesFromDataSource() {
		
		if ((statics == null) || (statics._languageDatasets == null) || statics._languageDatasets.isEmpty())
			return;
				
		final GDLanguageDatasetEnvironment env = GDConfigurationStatics.getConfigurationsLanguageEnvironment();
		
		final ArrayList<GDLanguageDataset> datasets = new ArrayList();
		for (GDLanguageDataset ld : statics._languageDatasets.values()) {
			if ((ld.source == GDLanguageDataset.GDLanguageDatasetSource.dataSource) && ld.isLoaded())
				datasets.add(ld);
		}
		
		final ArrayList<String> finished = new ArrayList();
		final ArrayList<String> failed = new ArrayList();
		
		// Called once per dataset; it acts only when finished plus failed reaches the number of
		// datasets, so the summary appears once, and only in debug mode. With no matching datasets
		// nothing is shown at all.
		final GDOnCompletionHandler completion = (result) -> {
			
			if (finished.size() + failed.size() != datasets.size())
				return;
			
			String msg = "Reloaded languages for environment '" + env + ": " + finished;
			if (failed.size() > 0)
				msg += " (failed reloading " + failed + ")";
			
			if (sessionContext.isDebugActive())
				sessionContext.showMessage(msg, "Reload Languages");
		};
		

		for (final GDLanguageDataset ld : datasets) {

			ld.environment = env;
			ld.doLoad(true, (result) -> {

				if (result != null) {
					// Cleared on every successful reload so cached strings from the previous
					// dataset content aren't served.
					clearCache();
					
					finished.add(ld.language);
					LogInfo("Reloaded language dataset " + ld +
							" for envionment " + env + ": " + String.valueOf(result));
					completion.onCompletion(true);
					
				} else {
					LogError("Reload language dataset " + ld + " for envionment " + env + ": finished with null result");
					failed.add(ld.language);
					completion.onCompletion(null);
				}
				
			});
		}
	}

    /**
     * Returns the name of the first dataset, in map iteration order, whose code list matches,
     * skipping datasets loaded from another language.
     */
    public String findLanguageByCode(String lang, boolean findDebugLanguage) {
		boolean found = false;
		
		if ((statics._languageDatasets == null) || (statics._languageDatasets.size() == 0))
			return null;
		
		Collection<GDLanguageDataset> datasets = statics._languageDatasets.values();
		for (GDLanguageDataset ld : datasets) {
			// Appending "/" to both sides matches the end of a slash-separated code segment: a
			// code list "en/en-US" matches both "en" and "en-US".
			if ((ld.languageCode + "/").contains(lang + "/") && !ld.loadedFromOtherLanguage) {
				// A debug match is skipped but still counts as found, so the "NewLanguage" event
				// is sent only when no dataset matched at all.
				if (!findDebugLanguage && ld.isDebug){
					found = true;
					continue;
				}
				return ld.language;
			}
		}
		
		if (found == false) {
			sendLogEvent("NewLanguage", "Language Code is " + lang);
		}
		return null;
	}

	public void clearCache() {
		statics.clearCache();
	}

	/**
	 * Selects the first Theme element whose id equals the name; an unknown name is logged and the
	 * previous theme stays active.
	 */
	public void setActiveTheme(final String theme) {
		
		if (theme.equals(_activeThemeName))
			return;

		if (statics._themes == null) {
			LogError("Themes is null");
			return;
		}
		
		List<GDXMLElement> themesArray = statics._themes.childElements("Theme");

		for (GDXMLElement themeoptional : themesArray) {
	
			if (theme.equals(themeoptional.attribute("id"))) {
				_activeThemeName = theme;
				roots.put(GDConfigurationRoot.ActiveTheme, themeoptional);
				// Color values are cached per resolved key without the theme name, so they must be
				// dropped when the theme changes.
				statics.colorsCache.clearCache();
				return;
			}

		}
	
		LogError("Theme " + theme + " is not supported.");
	
	}
	
	public String getActiveThemeName() {
		return _activeThemeName;
	}
		
	public GDXMLElement generalConfigurations() {
		return roots.get(GDConfigurationRoot.General);
	}
	
	public GDXMLElement languageConfigurations() {
		if (activeLanguageDataset != null)
			return activeLanguageDataset.element;
		else
			return null;
	}
	
	public String getTextDirection() {
		return _textDirection;
	}

	public boolean isRTL() {
		return _isRTL;
	}
	
	public Locale getLocale() {
		return _currentLocale;
	}

	public void setTimeZone(TimeZone tz) {
		if (tz != null)
			_currentTimeZone = tz;
	}

	public TimeZone getTimeZone() {
		return _currentTimeZone;
	}
	
	/**
	 * Removes the first and last character only when the string is longer than two, e.g. "'a'"
	 * becomes "a" while "ab" is returned as is.
	 */
	public String trimFirstAndLast(final String original) {
		
		if (original.length() > 2)
			return original.substring(1, original.length() - 1);
		else
			return original;
		
	}
	
	/**
	 * Formats with the session locale, so decimal separators and digits follow the active
	 * language's locale.
	 */
	public String stringFormat(String format, Object... args) {
		String s = String.format(getLocale(), format, args);
		return s;
	}
	
	/**
	 * Central lookup: resolves the root, builds a cache key, serves cached values, otherwise finds
	 * the element and its field, follows a "@@" pointer, and caches the final string.
	 */
	public String getConfigurationItem(final GDConfigurationRoot rootname, final String confGroup,
			final String confItem, final String id, final String fieldName, final boolean shouldLog) {

		GDXMLElement root = getRoot(rootname);
		if (root == null) {
			LogError("Root element " + rootname + " wasn't found in configurations" + " (Group=" + confGroup +
					", Item=" + confItem + ", ID=" + id + ", field=" + fieldName + ")");
        	return ERROR;
		}
		
		String rootstring = rootname.toString();
		
		String valuestring;
		String key;

		// The key's first segment names the concrete language or theme, so values from different
		// languages or themes never share a cache entry.
		switch(rootname) {
		case Language:
			rootstring = getLanguage();
			break;
		case ActiveTheme:
			rootstring = "Theme" + _activeThemeName;
			break;
		default:
			break;
		}
			
		// Example key: "English/Strings/String/Welcome/%Content%".
		key = rootstring + "/" + confGroup + "/" + confItem + "/" + id + "/" + fieldName;
        
		if (statics.configurationCache != null) {
			valuestring = (String)statics.configurationCache.objectForKey(key);
		} else {
        	LogError("statics.configurationCache is null");
			valuestring = null;
		}
		
        if (valuestring != null)
            return valuestring;

		GDXMLElement confElement = null;
 		
    	// Group caches exist only for groups flagged cache="1" and are filled by
    	// getConfigurationNodeFromXML on the first walk of that group; items in them are keyed
    	// "item/id".
    	GDConfigurationGroupCache cache = statics.groupsCache.get(rootstring + "/" + confGroup);
        if ((cache != null) && !cache.isEmpty())
            confElement = cache.get(confItem + "/" + id);
        else
            confElement = getConfigurationNodeFromXML(root, rootstring, confGroup, confItem, id, false, shouldLog);
	        
		if (confElement == null)
	    	return ERROR;
	       
		// getElementContent reports failures as ERROR rather than null, so an ERROR for a missing
		// field is also cached and returned by later calls with the same key.
		valuestring = getElementContent(confElement, fieldName, shouldLog);
	       
        if (valuestring != null) {
        	
        	if (valuestring.startsWith(CONFIGURATION_POINTER)) {
        		// The cached value is the pointer's resolved value, not the "@@" text.
        		valuestring = getPointerValue(rootname, confGroup, confItem, id, fieldName, shouldLog, valuestring);
        	}
        	
			if ((statics != null) && (statics.configurationCache != null))
				statics.configurationCache.setObject(key, valuestring);
			else
				LogError("statics or configurationCache are null: key=" + key + " value=" + valuestring);
			
        	return valuestring;
		}
					
        return ERROR;

	}
	
	/**
	 * Language resolves to the active dataset's element and may be null before setLanguage; the
	 * other roots come from the per-instance map.
	 */
	protected GDXMLElement getRoot(final GDConfigurationRoot rootname) {
			
		return (rootname == GDConfigurationRoot.Language) ? languageConfigurations() : roots.get(rootname);
	}

	/**
	 * The text after "@@" is parsed as slash-separated KEY:value pairs with case kept; GR, IT and
	 * ID replace group, item and id, and the lookup recurses on the same root.
	 */
	public String getPointerValue(GDConfigurationRoot rootname, String confGroup, String confItem, String id,
			String fieldName, boolean shouldLog, String ptrValue) {
		if (ptrValue.startsWith(CONFIGURATION_POINTER)) {

			String value = ptrValue.substring(CONFIGURATION_POINTER.length());
			Object valueObj = null;
			String newConfGroup = confGroup;
			String newConfItem = confItem;
			String newId = id;
			String newFieldName = fieldName;
			// With a null default, pairs without a colon are dropped, so only keys given with a
			// value can override anything.
			HashMap<String, Object> ptrParam = keyValueMapFromString(value, true, false, null);
			
			if (ptrParam.get("GR") != null)
				newConfGroup = (String) ptrParam.get("GR");

			if (ptrParam.get("IT") != null)
				newConfItem = (String) ptrParam.get("IT");
			
			if (ptrParam.get("ID") != null)
				newId = (String) ptrParam.get("ID");

			// hack: for forcing the fieldName, add to ptrParam the field name.
			// the "<" and ">" should be replaced if used, with "[" and "]".
			if (ptrParam.get("FN") != null) {
    			// put returns the pointer's own FN value, which becomes the new field name after
    			// "[" and "]" turn into angle brackets; e.g. "FN:[Title]" selects the child
    			// element Title.
    			valueObj = ptrParam.put("FN", fieldName);
    			if (valueObj != null) {
        			String fldValue = (String) valueObj;
    				valueObj = fldValue.replace("[", "<").replace("]", ">");
    				newFieldName = (String) valueObj;
    			} else {
    				newFieldName = "";
    			}				
			}

			// Rejects a pointer that resolves to exactly the same group, item, id and field, which
			// would otherwise recurse forever.
			if ((newConfGroup != null) && newConfGroup.equals(confGroup) &&
				(newConfItem != null) && newConfItem.equals(confItem) &&
				(newId != null) && newId.equals(id) &&
				newFieldName.equals(fieldName)) {

				LogError(
						"Configuration getPointerValue: Circular pointer. confGroup=" + confGroup + " confItem=" + confItem + 
						" id=" + id  + " field=" + fieldName  + " pointer=" + value);
				
				return ERROR;
			}

			return getConfigurationItem(rootname, newConfGroup, newConfItem, newId, newFieldName, shouldLog);
		}

		return ERROR;
}
	
	/**
	 * Like getConfigurationItem but returns the element itself, cached under the %TREE% suffix;
	 * with isNID the element is matched by its nid attribute instead of id.
	 */
	public GDXMLElement getConfigurationNode(final GDConfigurationRoot root,
                                             final String confGroup, final String confItem,
                                             final String id, final boolean isNID, final boolean shouldLog) {

		String rootstring;
		
		GDXMLElement rootElement;
		
		if ((rootElement = getRoot(root)) == null) {
			LogError("Root element " + root + " wasn't found in configurations"
					+ " (Group=" + confGroup + ", Item=" + confItem + ", ID=" + id
					+ ")");
			
			return null;
		}
	
		rootstring = root.toString();
		
		switch(root) {
		
		case Language:
			rootstring = getLanguage();
			break;
		
		case ActiveTheme:
			rootstring = "Theme" + _activeThemeName;
			break;
			
		default:
			break;
		}
		
		

		String key = rootstring + "/" + confGroup + "/" + confItem + "/" + id + "/" + CONFIGURATION_TREE_VALUE;
	
		GDXMLElement object = (GDXMLElement)statics.configurationCache.objectForKey(key);

		if (object != null)
			return object;
		
		GDXMLElement configurationItem =
			getConfigurationNodeFromXML(rootElement, rootstring, confGroup, confItem, id, isNID, shouldLog);

		if (configurationItem != null)
			statics.configurationCache.setObject(key, configurationItem);
		
		return configurationItem;
		
	}
	
	/**
	 * Walks the XML from the root: the group child, then colon-separated item names matched
	 * against colon-separated ids; returns the group itself when no item name is given.
	 */
	GDXMLElement getConfigurationNodeFromXML(GDXMLElement theConfig, String rootstring, String confGroup, String confItem, String id, boolean isNID, boolean shouldLog) {
		
		if (theConfig == null) {
			LogError("Null root element" + " (Group=" + confGroup + ", Item=" + confItem + ", ID=" + id
					+ ")");
			return null;
		} else if (confGroup == null) {
			LogError("Configuration group can't be null");
			return null;
		}
		
		GDXMLElement result = theConfig.childElement(confGroup);
		
		if (result == null) {
			LogError("Configuration group wasn't found"
					+ " (root=" + rootstring + 
					", Group=" + confGroup + ", Item=" + confItem + ", ID=" + id
					+ ")");
					
			return null;
		}
		
		// A group marked cache="1" is indexed by id once per root and group, and
		// getConfigurationItem then serves it from that index instead of walking the XML.
		String cache = result.attribute("cache");
		if ((cache != null) && cache.equals("1")) {
			if (statics.groupsCache.get(rootstring + "/" + confGroup) == null) {
				GDConfigurationGroupCache groupCache = GDConfigurationGroupCache.cacheGroup(sessionContext,
                        result, "id");
                if (groupCache != null)
					statics.groupsCache.put(rootstring + "/" + confGroup, groupCache);
					
			}
		}

		if ((confItem == null) || confItem.isEmpty()) {
			return result;
		}
		
		String[] itemNames = confItem.split(":");
		String[] itemIDs = id.split(":");

		if (!result.hasChildElement(itemNames[0])) {
			if (shouldLog)
				LogError("Configuration element with name '" + itemNames[0] + "' wasn't found"
						+ " (root=" + rootstring + " Group=" + confGroup + ")");
			
			return null;
		}		
		result = result.childElement(itemNames[0]);
		
		// Walk the sibling elements to find the one whose nid is the requested id
		if (isNID) {
			boolean foundChild = false;
			// Only siblings named like the first item segment are checked, and the nid must equal
			// the whole id string.
			while (result != null){
				String nid = result.attribute("nid");
				if (nid != null && nid.equals(id)){
					foundChild = true;
					break;
				} else
					result = result.nextSibling(itemNames[0]);
			}
			if (!foundChild){
				if (shouldLog)
					LogError(
						"Configuration element with name " + confItem + " and nid " + id + " wasn't found"
						+ " (root=" + rootstring + " Group=" + confGroup + ")");
				return null;
			}
			return result;
		}
		
		// Example: item "Screen:Button" with id "Main:OK" finds the Screen sibling whose id is
		// "Main", steps into its first Button child, then moves across Button siblings until one
		// has id "OK".
		int index=0;
		// An empty id segment ends the walk; an empty id string splits to a single empty segment,
		// so nothing is matched and "not found" is logged.
		while (result != null && !itemIDs[index].equals("")) {
			
			if (result.attribute("id").equals(itemIDs[index])) {
				++index;
				if (index < itemNames.length) {
					
					if (!result.hasChildElement(itemNames[index])) {
						if (shouldLog)
						LogError("Configuration element with name '" + itemNames[index] + "' wasn't found"
							+ " (root=" + rootstring + " Group=" + confGroup + ")");
							
						return null;
					}
					result = result.childElement(itemNames[index]);
							
				} else
					return result;
	
			} else
				result = result.nextSibling(itemNames[index]);
		
		}
		
		if (shouldLog)
			LogError("Configuration element with name " + confItem + " and id " + id + " wasn't found"
				+ " (root=" + rootstring + " group=" + confGroup + ")");
		return null;
	}
	
	/**
	 * Keeps the newline escapes expanded by passing removeNewline as true.
	 */
	public String getElementContent(GDXMLElement confElement, String fieldName, boolean shouldLog) {
		return getElementContent(confElement, fieldName, shouldLog, true);
	}

	/**
	 * Reads a field in one of three forms: "<Tag>" for a child element's text, %Content% for the
	 * element's own text, anything else as an attribute name; a missing or empty value gives
	 * ERROR.
	 */
	public String getElementContent(GDXMLElement confElement, String fieldName, boolean shouldLog, boolean removeNewline) {
		if (confElement == null) {
			LogError("getElementContent: Null element (field name " + fieldName + ")");
			return ERROR;
		}
		if ((fieldName == null) || fieldName.isEmpty()) {
			LogError("getElementContent: Empty field name for configuration element " + confElement.name() +  " and id " + confElement.attribute("id"));
			return ERROR;
		}
		
        String valuestring;
        String tagName;

        if (fieldName.charAt(0) == '<') {
            // Element tag name is surrounded by angle brackets
            tagName = fieldName.substring(1, fieldName.length() - 1);
            if (!confElement.hasChildElement(tagName)) {
				if (shouldLog)
				LogError("Configuration sub element for " + confElement.name() + " and id "
                        + confElement.attribute("id") + " with tag " + tagName + " wasn't found");
                
                return ERROR;

            }

            GDXMLElement child = confElement.childElement(tagName);
            valuestring = child.text();

            if ((valuestring == null) || (valuestring.isEmpty())) {
    			if (shouldLog)
                LogError("Configuration node value for " + confElement.name() + " with ID "
                        + confElement.attribute("id") + " with tag " + tagName + " is null");
                
                return ERROR;

            }
        } else {

            if (fieldName.equals(CONFIGURATION_CONTENT_VALUE))
                valuestring = confElement.text();
            else
                valuestring = confElement.attribute(fieldName);

            if ((valuestring == null) || valuestring.isEmpty()) {
    			if (shouldLog) {
                LogError("Configuration value/attribute for " + confElement.name() + " with ID "
                        + confElement.attribute("id") + " with tag " + fieldName + " is null or empty.");
				LogError("confElement = " + confElement);
    			}
                return ERROR;
            }
        }

        // "^s" always becomes a space; "~n" and "~br" expand only when removeNewline is set, e.g.
        // "Hello^sWorld~n" becomes "Hello World" followed by a newline.
        valuestring = valuestring.replace("^s", " ");
        if (removeNewline) {
            valuestring = valuestring.replace("~n", "\n").replace("~br", "<br>");
        }
        return valuestring;
	}
	
	/**
	 * Returns the first element named confItem in the group, without any id filtering, or null
	 * after logging.
	 */
	public GDXMLElement configurationItemNodes(final GDConfigurationRoot root, String confGroup, String confItem, final boolean shouldLog) {

		GDXMLElement rootElement = getRoot(root);
		GDXMLElement ans = null;
	
		if (rootElement == null) {
			LogError("configurationItemNodes: Root element " + root + " wasn't found in configurations"
						+ " (Group=" + confGroup + ", Item=" + confItem + ")");
				
            return null;
		}
	
		rootElement = rootElement.childElement(confGroup);
	   
    	if (rootElement == null) {
			LogError("configurationItemNodes: Configuration group wasn't found"
                        + " (root=" + root + ", Group=" + confGroup + ", Item=" + confItem + ")");
                
            return null;
    	}
	    	
    	ans = rootElement.childElement(confItem);
    	
    	if (ans == null) {
    		LogError("configurationItemNodes: Configuration element with name " + confItem + " wasn't found");
    		return null;
    	}
	    	
    	return ans;
	}
	
	/**
	 * Collects the id attribute of the first confItem element and of each element reached from it
	 * through nextSibling(); any lookup failure gives an empty list.
	 */
	public List<String> getIDsList(final GDConfigurationRoot root, String confGroup, String confItem,
                                   final boolean shouldLog) {

		List<String> ans = new ArrayList();
	
		GDXMLElement rootElement = configurationItemNodes(root, confGroup, confItem, shouldLog);
	    	
    	if (rootElement == null)
    		return ans;

    	String ID;
    	while (rootElement != null) {

    		ID = rootElement.attribute("id");
    		if (ID != null)
    			ans.add(ID);
    		else {
    			LogError("Element without ID: " + root + "/" + confGroup + "/" + rootElement.name());
    		}
    		rootElement = rootElement.nextSibling();
    	}

	    return ans;
	}
	
	/**
	 * Guards the General root before delegating, so a missing General root is reported with the
	 * full request in the message.
	 */
	public String getGeneralItem(final String confGroup, final String confItem, final String id,
			final String fieldName, final boolean shouldLog) {
		
		if (generalConfigurations() == null) {
	        LogError("General configuration is not set: confGroup=" + confGroup + ", confItem=" + confItem + ", id=" + id + ", field=" + fieldName);
            return ERROR;
		}
		
		return getConfigurationItem(GDConfigurationRoot.General, confGroup, confItem, id, fieldName, shouldLog);
	}
	
	/**
	 * Definitions from the JSON object in statics take precedence, but only when the value is a
	 * String; other value types and absent keys fall back to the XML GeneralDefinitions group.
	 */
	public String getGeneralDefinition(String generalDefinition, final boolean shouldLog) {

		JSONObject generalDefinitions = statics.getGeneralDefinitions();
		
		if (generalDefinitions != null) {
			
			try {
				
				if (generalDefinitions.has(generalDefinition)) {
					Object theObj = generalDefinitions.get(generalDefinition);
					if (theObj instanceof String)
						return (String)theObj;
				}
				
			} catch (JSONException e) {
				LogError(e);
			}
		}

		return getGeneralItem("GeneralDefinitions", "GeneralDefinition", generalDefinition, CONFIGURATION_CONTENT_VALUE, shouldLog);
	}
	
	public String getGeneralDefinition(String generalDefinition) {
		return getGeneralDefinition(generalDefinition, true);
	}
	
	/**
	 * Requires an active language dataset, which exists only after a successful setLanguage.
	 */
	public String getLanguageItem(final String confGroup, final String confItem, final String id,
			final String fieldName, final boolean shouldLog) {
		
		if (languageConfigurations() == null) {
	        LogError("No Language dataset found.");
	        return ERROR;
		}
		
		return getConfigurationItem(GDConfigurationRoot.Language, confGroup, confItem, id, fieldName, shouldLog);
	}
	
	public String getGeneralLanguageDefinition(String id, boolean shouldLog) {
		return getLanguageItem("GeneralDefinitions", "GeneralDefinition", id, CONFIGURATION_CONTENT_VALUE, shouldLog);
	}
	
    public String getGeneralLanguageDefinition(String id) {
    	return getLanguageItem("GeneralDefinitions", "GeneralDefinition", id, CONFIGURATION_CONTENT_VALUE, true);
	}
	
	/**
	 * Strings are the text of String elements in the Strings group, looked up by id.
	 */
	public String getLanguageString(final String stringName, final boolean shouldLog) {
		return getLanguageItem("Strings", "String", stringName, CONFIGURATION_CONTENT_VALUE, shouldLog);
	}

    public String getLanguageString(final String stringName) {
        return getLanguageItem("Strings", "String", stringName, CONFIGURATION_CONTENT_VALUE, true);
	}
	
	/**
	 * Matches the element by its nid attribute and returns all its attributes, or null when not
	 * found.
	 */
	public NamedNodeMap getLanguageItemAttrByNID(final String confGroup, final String confItem, final String id,
			final boolean shouldLog) {
		
		GDXMLElement confElement = getConfigurationNode(GDConfigurationRoot.Language, confGroup, confItem, id, true, shouldLog);
		
		if (confElement == null)
			return null;
		
		return confElement.attributes();
	}

	/**
	 * Resolves a theme color to "r,g,b" or "r,g,b,alpha" text and caches it per key until the
	 * theme changes.
	 */
	public String getColorElementRGB(final String colorKey) {

		if (colorKey == null)
			return null;
		
        String valuestring = statics.colorsCache.objectForKey(colorKey);
        if (valuestring != null)
            return valuestring;

        // Tried without logging first, so only a failure of the "Android_RGB" fallback is logged.
        valuestring = getConfigurationItem(GDConfigurationRoot.ActiveTheme, "ColorPalette", "ColorElement",
                colorKey, "RGB", false);

        if (isError(valuestring) || valuestring.isEmpty()) {
            valuestring = getConfigurationItem(GDConfigurationRoot.ActiveTheme, "ColorPalette", "ColorElement",
                    colorKey, "Android_RGB", true);
            if (isError(valuestring)) {
                LogError("Color element " + colorKey + " wasn't found");
                return null;
            }
        }

        // Hex form "#RRGGBB" with an optional ",alpha" becomes decimal, e.g. "#FF8000,0.5" becomes
        // "255,128,0,0.5"; values already in decimal form are kept as stored.
        if (valuestring.startsWith("#") && (valuestring.length() > 6)) {
            valuestring = valuestring.substring(1);

            String[] halves = valuestring.split(",");
            Integer rn = Integer.valueOf(halves[0].substring(0, 2), 16);
            Integer gn = Integer.valueOf(halves[0].substring(2, 4), 16);
            Integer bn = Integer.valueOf(halves[0].substring(4, 6), 16);
            valuestring = rn + "," + gn + "," + bn;
            if (halves.length > 1)
                valuestring += "," + halves[1];
        }
		
        statics.colorsCache.setObject(colorKey, valuestring);
        
		return valuestring;
	}
	
	/**
	 * Packs the color as an ARGB int with alpha in the top byte; a missing color gives
	 * CONFIGURATION_BAD_COLOR.
	 */
	public int getColorElement(final String colotElmentKey) {

		String colorElementRGB = getColorElementRGB(colotElmentKey);
		if (colorElementRGB == null)
			return CONFIGURATION_BAD_COLOR;
		
		String[] colorvalues = colorElementRGB.split(",");

		int r = Integer.parseInt(colorvalues[0]);
		int g = Integer.parseInt(colorvalues[1]);
		int b = Integer.parseInt(colorvalues[2]);
		int a = 255;
		// Alpha is a fraction; keep it within a single byte
		if (colorvalues.length > 3)
			a = Math.min(255, (int) (256 * Float.parseFloat(colorvalues[3])));

		// int arithmetic wraps, so "255,128,0,0.5" gives alpha 128 and a negative int with the bit
		// pattern 0x80FF8000.
		return (a * 256 * 256 * 256) + (r * 256 * 256) + (g * 256) + b;
	}
	
	/**
	 * Masks off alpha so only six hex digits are printed, e.g. the failure value prints as
	 * "#FFFFFE".
	 */
	public String getColorElementinHEX(String colotElmentKey) {
		
		String colorElementInHex = stringFormat("#%06X", (0xFFFFFF & getColorElement(colotElmentKey)));
		
		return colorElementInHex;
	}
	
	/**
	 * Font names are the text of Font elements in the language's Fonts group, looked up by font
	 * type.
	 */
	public String getLanguageFontName(final String fontType) {
		
		String confFont = getLanguageItem("Fonts", "Font", fontType, CONFIGURATION_CONTENT_VALUE, true);
		if (isError(confFont)) {
			LogError("Font type: " + fontType + " wasn't found");
            return ERROR;
		} else
			return confFont;
	}

	/**
	 * Caches the unscaled size under "language@type@Size" and applies statics.fontScale on every
	 * return, so a scale change takes effect without clearing the cache.
	 */
	public int getLanguageFontSize(final String fontType) {
		String confFontSize;
		
		String dictionaryKey = getLanguage() + "@" + fontType + "@Size";
		confFontSize = (String) statics.fontsCache.objectForKey(dictionaryKey);
		
		if (confFontSize != null)
			return (int) ((double) Integer.parseInt(confFontSize) * statics.fontScale);
		
		confFontSize = getLanguageItem("Fonts", "Font", fontType, "size", true);
		int retFontSize;
		
		if (isError(confFontSize)) {
			LogError("Font type: " + fontType + " wasn't found");
			// A missing size falls back to 12 points, and that fallback is cached like a real
			// value.
			retFontSize = 12;
		} else
			retFontSize = Integer.parseInt(confFontSize);

		statics.fontsCache.setObject(dictionaryKey, String.valueOf(retFontSize));
		
		// The cast truncates: a size of 15 with scale 1.1 returns 16.
		return (int) ((double) retFontSize * statics.fontScale);
	}
	
	public String getApplicationVersion() {
        return "Unimplemented";
	}
	
	/**
	 * Builds version data once from getApplicationVersion split as "version/date" and keeps it in
	 * statics; the maximum allowed date is looked up later, once configurations are ready.
	 */
	public GDVersionData getVersionData() {
		
		GDVersionData ans = statics.versionData;
		
		if (ans == null) {
			
			String[] fullVersion = getApplicationVersion().split("/");
			String version = fullVersion[0];
			String versionDate = null;
			
			if (fullVersion.length > 1)
				versionDate = fullVersion[1];
			
			ans = new GDVersionData(version, versionDate);
			statics.versionData = ans;
		}
		
		if (isConfigurationsReady() && (ans != null) &&
                (ans.maxAllowedDateForVersion == null)) {
	        // The lookup repeats on every call while no date has been found, since the field stays
	        // null.
	        String dateStringByResource = getGeneralItem("AppVersions", "AppVersion",
                    ans.currentVersion, "maxAllowedDate", false);
	        if (!isError(dateStringByResource) && !dateStringByResource.isEmpty())
	        	ans.maxAllowedDateForVersion = dateFromString(dateStringByResource + " 23:59:59", DATE_FORMAT_FULL);
		}
		
		return ans;
	}
	
	public Calendar calendarInstance() {
		return Calendar.getInstance(getTimeZone(), getLocale());
	}
	
	/**
	 * Parses with translateFormat and the session locale; the returned Calendar carries the given
	 * time zone, while the parser reads the text in the session time zone. Returns null on null
	 * input, null locale or a parse failure.
	 */
	public Calendar dateFromString(final String dateString, final String dateFormat, TimeZone timeZone) {

		if (dateString == null)
			return null;
		
		if (getLocale() == null) {
			LogError("dateFromString: null locale");
			return null;
		}

		Calendar ans = calendarInstance();
		
		if (timeZone != null)
			ans.setTimeZone(timeZone);
		
		String modFormat = translateFormat(dateFormat);
		
		StringBuilder newDate = new StringBuilder(dateString);
		
		// Pad a short date up to the format's length: pattern letters become "0",
		// other pattern characters are copied as they are.
		for (int i = newDate.length(); i < modFormat.length(); i++) {
			// Example: a 10-character day string parsed with FULL gains " 00:00:00"; input longer
			// than the format is left as is.
			if (modFormat.substring(i,i+1).matches("[A-Za-z]"))
				newDate.append("0");
			else
				newDate.append(modFormat.charAt(i));	
		}

		String newDateStr = newDate.toString();

		try {

			SimpleDateFormat converter = new SimpleDateFormat(modFormat, getLocale());
			converter.setTimeZone(getTimeZone());

			ans.setTime(converter.parse(newDateStr));
			
		} catch (ParseException e) {
			LogError("Date " + newDateStr + " is not a valid date (format=" + dateFormat + "\n" + e.getMessage());
			ans = null;
		}

		return ans;
	}
	
	public Calendar dateFromString(final String dateString, final String dateFormat) {
		
		return dateFromString(dateString, dateFormat, getTimeZone());
	}
	
	/**
	 * Uses dateFormat directly as a SimpleDateFormat pattern with the JVM default locale; symbolic
	 * names such as "DAY" are not translated here.
	 */
	public static String staticStringFromDate(final Calendar date, final String dateFormat) {
		
		if ((date == null) || (dateFormat == null))
			return null;

		SimpleDateFormat converter = new SimpleDateFormat(dateFormat, Locale.getDefault());

		return converter.format(date.getTime());
	}
	
	
	/**
	 * An explicit dateFormat wins; otherwise the date and time styles are formatted separately and
	 * joined with a space, -1 skips a part, and both -1 gives an empty string. A null timeZone
	 * means the session time zone.
	 */
	public String stringFromDate(final Calendar date, String dateFormat, int dateStyle, int timeStyle, TimeZone timeZone) {

		if ((date == null) || (getLocale() == null))
			return null;
		
		TimeZone displayTZ = timeZone;
		if (displayTZ == null)
			displayTZ = getTimeZone();
		SimpleDateFormat converter;
		if (dateFormat != null) {
			
			converter = new SimpleDateFormat(translateFormat(dateFormat), getLocale());
			converter.setTimeZone(displayTZ);
			return converter.format(date.getTime());
		}
		
		String ans = "";
		
		if (dateStyle != -1) {
			DateFormat dateFormatter = DateFormat.getDateInstance(dateStyle, getLocale());
			converter = (SimpleDateFormat)dateFormatter;
			converter.setTimeZone(displayTZ);
			ans = ans + converter.format(date.getTime());
		}

		if (timeStyle != -1 ) {
			
			DateFormat timeFormatter = DateFormat.getTimeInstance(timeStyle, getLocale());
			converter = (SimpleDateFormat)timeFormatter;
			converter.setTimeZone(displayTZ);
			if (ans.isEmpty() == false)
				ans = ans + " ";
			ans = ans + converter.format(date.getTime());
		}
		
		return ans;
	}

	public String stringFromDate(final Calendar date, String dateFormat, int dateStyle, int timeStyle) {
		return stringFromDate(date, dateFormat, dateStyle, timeStyle, getTimeZone());
	}
	
	public String stringFromDate(final Calendar date, String dateFormat, int dateStyle) {
		return stringFromDate(date, dateFormat, dateStyle, -1);
	}

	public String stringFromDate(final Calendar date, String dateFormat) {
		return stringFromDate(date, dateFormat, -1, -1);
	}
	
	public String stringFromDate(final Date date, String dateFormat) {
		
		if (date == null)
			return null;
		
		// The Calendar is built in the JVM default zone and locale, but formatting still uses the
		// session time zone through the overload below.
		Calendar theDate = Calendar.getInstance();
		theDate.setTime(date);
		
		String ans = stringFromDate(theDate, dateFormat);
		
		return ans;
	}
	
	/**
	 * Short date style only, with no time part.
	 */
	public String stringFromDate(final Calendar date) {
		return stringFromDate(date, null, DateFormat.SHORT, -1);
	}

	public Calendar today() {
        return Calendar.getInstance(getTimeZone(), getLocale());

	}

	/**
	 * Maps the symbolic names to patterns; any other string is returned unchanged and used as a
	 * pattern itself.
	 */
	public static String translateFormat(String origin) {

		String ans = origin;
		
		switch (origin) {
		
		case DATE_FORMAT_DAY:
			ans = "yyyy/MM/dd";
			break;
		
		case DATE_FORMAT_HOUR:
			ans = "HH:mm:ss";
			break;
			
		case DATE_FORMAT_DAYH:
			ans = "yyyy/MM/dd HH";
			break;
			
		case DATE_FORMAT_HOURMIN:
			ans = "HH:mm";
			break;

		case DATE_FORMAT_FULL:
			ans = "yyyy/MM/dd HH:mm:ss";
			break;	
		}
		return ans;
	}
	
	/**
	 * Parses "KEY:value/KEY:value" into a map; e.g. "w:10/h:x" with keys uppercased and isnumeric
	 * gives {W=10.0}, while "h:x" is logged and skipped.
	 */
	public HashMap<String, Object> keyValueMapFromString(final String parameterString, boolean keepKeysCase,
			boolean isnumeric, Object defaultValue) {

		HashMap<String, Object> dictionary = new HashMap<String, Object>();
		
		if ((parameterString == null) || parameterString.isEmpty())
			return dictionary;

		String[] pairs = parameterString.split("/");
		
		for (String pair : pairs) {

			// Only the text before the second colon is used, so "k:a:b" gives "a"; a repeated key
			// keeps the last value.
			String[] keyvalue = pair.split(":");

			// Determine key name
			String keyName;
			keyName = keyvalue[0];

			// Unless the key case is kept, uppercase the key
			if (!keepKeysCase)
				keyName = keyName.toUpperCase();

			// Determine key value
			Object keyValue;
			
			// A pair without a colon takes defaultValue, and a null default leaves the key out
			// altogether.
			if (keyvalue.length > 1)
				keyValue = keyvalue[1];
			else
				keyValue = defaultValue;

			if (keyValue != null) {
				// If numeric is specified, convert the value to a Double
				if (isnumeric) {
					
					try {
						keyValue = Double.valueOf(keyValue.toString());

					} catch (Exception e) {
						LogError("keyValueMapFromString: Error. bad value " + keyValue + " ("
								+ keyValue.getClass().getName() + ") for key " +  keyName + ". " +
                                e.getLocalizedMessage());
						continue;
					}
				}
				dictionary.put(keyName, keyValue);
			}
		}

		return dictionary;
	}
	
	/**
	 * Pretty-prints an element tree with one tab per depth level; nodes other than elements and
	 * text produce no text of their own.
	 */
	public String XML2String(int rootDepth, int depth, final GDXMLElement node) {
		
        if (node == null)
            return null;
        
		StringBuilder textNode = new StringBuilder();
		StringBuilder indents = new StringBuilder();
		boolean nonTextNode = false;

        for(int i=0; i<depth; i++)
            indents.append("\t");


		switch (node.nodeType()) {

		case Node.ELEMENT_NODE:

			textNode.append("\n");
			textNode.append(indents);
			textNode.append("<");
			textNode.append(node.name());

			NamedNodeMap attributeNodes = node.attributes();
			if (attributeNodes != null) {
				for (int i = 0; i < attributeNodes.getLength(); ++i) {
					Attr attr = (Attr) attributeNodes.item(i);
					textNode.append(" ");
					textNode.append(attr.getName());
					textNode.append("=");
					textNode.append("\"");
					textNode.append(attr.getValue());
					textNode.append("\"");
				}
			}

			if (node.hasChildern()) {

				textNode.append(">");

				Iterator<GDXMLElement> children = node.childElements().iterator();

				while (children.hasNext()) {

					GDXMLElement child = children.next();

					if (child.nodeType() != Node.TEXT_NODE) {

						// Text children stay inline; any element child moves the closing tag onto
						// its own indented line.
						nonTextNode = true;
					}
					textNode.append(XML2String(rootDepth, depth + 1, child));
				}

				if (nonTextNode) {
					textNode.append("\n");
					textNode.append(indents);
				}
				textNode.append("</");
				textNode.append(node.name());
				textNode.append(">");

			} else {
				textNode.append(" />");
			}

			break;

		case Node.TEXT_NODE:

			String value = node.value();
			value = value.trim();
			value = value.replace("\n", " ");
			// Each pair of spaces becomes one in a single pass, so four spaces shrink to two
			// rather than one.
			value = value.replace("  ", " ");

			textNode = new StringBuilder(value);
			break;
		}

		// The node at rootDepth gets a blank line after it, separating top-level blocks.
		if (depth == rootDepth) {
			textNode.append("\n\n");
		}

		return textNode.toString();
	}
	
	/**
	 * Resolves a general definition to a server name, expands it to a full URL through the session
	 * preferences, and throws GDException when the definition is missing.
	 */
	public GDWebServiceClient getWebServiceClient(String generalDefinition) throws GDException {

		String definitionValue = getGeneralDefinition(generalDefinition);
		if (isError(definitionValue)) {
			throw new GDException(sessionContext, "Failed loading '" + generalDefinition + "' from configuration file.");
		}

		String fullServerURL = sessionContext.getPreferences().getServerURL(definitionValue);

		return GDWebServiceClient.newInstance(sessionContext, fullServerURL);
	}

	/**
	 * Uses the session context's logging only once configurations are ready; otherwise it writes
	 * straight to the static logger.
	 */
	public static void staticLogInfo(final GDSessionContext context, final String aMessage) {
		
        if (context != null && context.isConfigurationsReady()) {
            context.LogInfo(aMessage);
        } else {
            logger.log(Level.INFO, aMessage);
        }
    }
	
	public void LogInfo(final String aMessage) {
		
		// Prefixes the caller as "Class.method(line): " using getLogMethodCaller.
		String message = getLogMethodCaller() + aMessage;
		logger.info(message);
	}

	public void LogDebug(final String aMessage) {
		
		// Written only when the session is debuggable, at INFO level.
		if (sessionContext.isDebuggable()) {

			String message = getLogMethodCaller() + aMessage;
			logger.info(message);
		}
	}

	/**
	 * Static errors go out at SEVERE level and, while sendLogOnStaticError is set, are also sent
	 * as an "Error" event.
	 */
	public static void staticLogError(final GDSessionContext context, final String errorMessage, final Exception error) {
		
		String aMessage = errorMessage;

		if (error != null)			
			aMessage += " error " + error.getClass().getName() + ": " + error.getMessage();

		logger.severe(aMessage);
		
		if (sendLogOnStaticError)
			GDLogger.doLogEvent(context, "Error", aMessage, null);
	}

	public static void staticLogError(final GDSessionContext context, final String aMessage) {
		
		staticLogError(context, aMessage, null);
	}
	
	/**
	 * SEVERE log entry only, with no caller prefix and no event.
	 */
	public static void LogErrorWithoutSend(final String aMessage) {

		logger.severe(aMessage);

	}

	/**
	 * Instance errors are logged at WARNING level; sendToServer also sends them as an "Error"
	 * event.
	 */
	public void LogError(final String aMessage, final boolean sendToServer, final boolean addMethodCaller) {

		String message = aMessage;
	
		if (addMethodCaller)
			message = getLogMethodCaller() + message;
		
		logger.warning(message);
	
		if (sendToServer)
			sendLogEvent("Error", message);
		
	}

	protected void sendLogEvent(String key, String value) {
		GDLogger.doLogEvent(sessionContext, key, value, null);
	}


	public void LogError(final String aMessage) {
		
		LogError(aMessage, true, true);
	}

	public void LogError(final String aMessage, final Exception error) {
		
		// Appends the exception's class name and message, then goes through the sending,
		// caller-prefixed LogError.
		String message = aMessage + " error " + error.getClass().getName() + ": " + error.getMessage();
		
		LogError(message);
	}
	
	public void LogError(final Exception error) {
		
		String message = "error " + error.getClass().getName() + ": " + error.getMessage();
		
		LogError(message);
	}

	protected String getLogMethodCaller() {
		
		// Returns the first stack frame that follows the logging methods.
		try
	    {
			StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
			boolean foundMethod = false;
	        for (StackTraceElement ste : traceElements)
	        {
	        	String methodName = ste.getMethodName();
	        	
	        	boolean skipMethod =
	        		methodName.equals("LogInfo") ||
		        	methodName.equals("LogError") ||
		        	methodName.equals("LogDebug");
	        	
	        	// Frames before the first LogInfo, LogError or LogDebug frame are skipped, then
	        	// any further Log frames, e.g. LogError(String) calling LogError(String, boolean,
	        	// boolean); the next frame is the real caller. With no Log frame on the stack the
	        	// result is "".
	        	if (foundMethod == false) {
	        		if (skipMethod)
	        			foundMethod = true;
	        		continue;
	        	} else if (skipMethod)
	        		continue;
	
	        	String[] fullClassName = ste.getClassName().split("\\.");
	            String className = fullClassName[fullClassName.length - 1];
	

				return className + "." + methodName + "(" + ste.getLineNumber() + ")" + ": ";
	        }
	        
	    } catch (SecurityException e) {
	    	LogError("error " + e.getClass().getName() + ": " + e.getMessage(), true, true);
	    }
	    
		return "";
	}
	
	/**
	 * With a non-null object, frames up to and including the one named "stackTrace" are skipped,
	 * so output starts at its caller; with null only the first frame is skipped, one
	 * "class.method(line)" per line.
	 */
	public static String staticStackTrace(Object object) {

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        StringBuilder trace = new StringBuilder();
        boolean foundMethod = false;

         for (StackTraceElement ste : stackTrace) {

            if (foundMethod == false) {
            	
            	if ((object != null) && !ste.getMethodName().equals("stackTrace"))
            		continue;

            	foundMethod = true;
				continue;
			}

            trace.append(ste.getClassName());
            trace.append(".");
            trace.append(ste.getMethodName());
            trace.append("(");
            trace.append(ste.getLineNumber());
            trace.append(")\n");
		}
		
		return trace.toString();
	}

	public String stackTrace() {
		
		return staticStackTrace(this);
	}

	/**
	 * True for null and for the exact ERROR string; empty strings are not errors.
	 */
	public static boolean isError(String aString) {
		
		if (aString == null)
			return true;
		else {
			if (aString.equals(ERROR))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * rest lowercases everything after the first letter, so "hELLO" becomes "Hello", while with
	 * rest false it becomes "HELLO".
	 */
	public static String CapitalizeString(String theString, boolean rest) {
		
		if (theString == null)
			return null;
		else if (theString.isEmpty())
			return "";
		else if (theString.length() == 1)
			return theString.substring(0, 1).toUpperCase();
		else if (rest == true)
			return theString.substring(0, 1).toUpperCase() + theString.substring(1).toLowerCase();
		else
			return theString.substring(0, 1).toUpperCase() + theString.substring(1);
	}

	public static String CapitalizeString(String theString) {
		return CapitalizeString(theString, true);
	}
	
    /**
     * Serializes every known dataset with toJSON(null); a GDException stops the loop, is logged,
     * and the entries added so far are returned.
     */
    public JSONArray languagesJSON() {
        JSONArray array = new JSONArray();
        try {
            for (GDLanguageDataset languageDataSet : statics._languageDatasets.values()) {
                array.put(languageDataSet.toJSON(null));
            }
        } catch (GDException e) {
            sessionContext.LogError(e);
        }
        return array;
    }
}
