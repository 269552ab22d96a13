/*
 * Keeps the user's preferences (language, debug mode, language environment, activity tags,
 * environment type and privacy-policy consent), both in fields and in a key/value store. Each
 * setter updates its value and then writes it through the put methods, so loading from the store
 * also writes each loaded value back. The storage methods here are stubs: `contains` is always
 * false and the puts do nothing, so `getPreferencesFromDefaults` loads nothing until a subclass
 * overrides them. Activity tags are kept as one string in which each tag is followed by a single
 * space.
 */
package com.galvivan.basecomponents;

public class GDBasePreferences extends GDBase {
	
	public static final String DEBUG_TAG = "DEBUG";
	
	protected static final String PREF_KEY_LANGUAGE = "selectLanguage";
	protected static final String PREF_KEY_DEBUGMODE = "debugMode";
	protected static final String PREF_KEY_LANGUAGE_ENVIRONMENT = "languageEnvironment";
	protected static final String PREF_KEY_ACTIVITYTAGS = "activityTags";
	protected static final String PREF_KEY_ENVIRONMENTTYPE = "environmentType";
	protected static final String PREF_KEY_PRIVACYPOLICY = "agreePrivacyPolicy";

	public static long checkLanguageVersionInterval;
	/**
	 * Cleared by `getPreferencesFromDefaults` when the store holds the language, debug mode,
	 * language environment or privacy key; activity tags and environment type do not clear it.
	 */
	protected boolean firstRun = true;
	
	private String language = null;
	private String activityTags = null;
	private String environmentType = "";
	private boolean agreePrivacyPolicy = false;
	
	public GDBasePreferences(GDSessionContext aSessionContext) {
		super(aSessionContext);
	}
	/**
	 * Stores the session's current language, which may differ from the `language` field.
	 */
	public void writeLanguagePreferencesToDefaults() {
		putString(PREF_KEY_LANGUAGE, sessionContext.language());
	}
	
	// Subclasses override the following methods to read from the actual preference storage
	protected Boolean getBoolean(String key, boolean defaultValue) { return defaultValue;	}
	/**
	 * The defaults are returned unchanged here, so each stored value is ignored until a subclass
	 * reads real storage.
	 */
	public String		getString(String key, String defaultValue) { return defaultValue; }
	public Long 		getLong(String key, long defaultValue) { return defaultValue; }
	public Float 		getFloat(String key, float defaultValue) { return defaultValue; }
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * A null language still clears the field but is not written to the store.
	 */
	public void setLanguage(String aLanguage) {
		language = aLanguage;
		if (aLanguage != null) {
			putString(PREF_KEY_LANGUAGE,aLanguage);
		}
	}
	
	public boolean getDebugMode() {
		return sessionContext.debugMode;
	}
	
	/**
	 * Stores the session's debug flag as it stands after the update, not the argument itself.
	 */
	public void setDebugMode(boolean aDebugMode) {
		sessionContext.setDebugMode(aDebugMode);
		putBoolean(PREF_KEY_DEBUGMODE, sessionContext.debugMode);
	}
	
	public GDLanguageDataset.GDLanguageDatasetEnvironment getLanguageEnvironment() {
		return GDConfigurationStatics.getConfigurationsLanguageEnvironment();
	}
	
	/**
	 * Languages are reloaded only when the value changes, reloading is not suppressed, and
	 * configurations are ready; `aValue` must be non-null because its `toString` is stored.
	 */
	public void setLanguageEnvironment(GDLanguageDataset.GDLanguageDatasetEnvironment aValue,boolean dontReloadLanguages) {
		boolean reloadLanguages = aValue != GDConfigurationStatics.getConfigurationsLanguageEnvironment();

		if (dontReloadLanguages) {
			reloadLanguages = false;
		}
		GDConfigurationStatics.setConfigurationsLanguageEnvironment(aValue,-1L);
		
		putString(PREF_KEY_LANGUAGE_ENVIRONMENT, aValue.toString());
		if (reloadLanguages && sessionContext.isConfigurationsReady()) {
			sessionContext.configurations.reloadLangaugesFromDataSource();
		}
	}
	
	public String getActivityTags() {
		
		if (activityTags == null) {
			return "";
		}
		
		return activityTags;
	}
	
	public void setActivityTags(String value) {
		activityTags	= value;
		
		putString(PREF_KEY_ACTIVITYTAGS, value);
	}
	
	public String getEnvironmentType() {
		if (environmentType == null) {
			return "";
		}
		
		return environmentType;
	}
	
	public void setEnvironmentType(String value) {
		environmentType = value;
		
		putString(PREF_KEY_ENVIRONMENTTYPE, value);
	}
	
	public boolean getAgreePrivacyPolicy() {
		return agreePrivacyPolicy;
	}
	
	public void setAgreePrivacyPolicy(boolean value) {
		agreePrivacyPolicy = value;
		
		putBoolean(PREF_KEY_PRIVACYPOLICY, value);
	}
	
	protected GDConfigurations configurations() {
		return sessionContext.getConfigurations();
	}
	
	public void addParams(GDWebServiceClient client) { }
	
	/**
	 * Keys that are absent leave their fields untouched; each setter called here also writes its
	 * value back to the store.
	 */
	public void getPreferencesFromDefaults() {

		if (contains(PREF_KEY_LANGUAGE)) {
			setLanguage(getString(PREF_KEY_LANGUAGE, GDConfigurations.DEFAULT_LANGUAGE));
			this.firstRun	= false;
		}
		
		if (contains(PREF_KEY_DEBUGMODE)) {
			setDebugMode(getBoolean(PREF_KEY_DEBUGMODE, false));
			this.firstRun	= false;
		}
		
		if (contains(PREF_KEY_LANGUAGE_ENVIRONMENT)) {
			String lang = getString(PREF_KEY_LANGUAGE_ENVIRONMENT, "prod");
			// `valueOf` throws `IllegalArgumentException` for a stored name that matches no
			// constant, and this method does not catch it.
			GDLanguageDataset.GDLanguageDatasetEnvironment l = GDLanguageDataset.GDLanguageDatasetEnvironment.valueOf(lang);
			// Passing true avoids reloading languages while preferences are still loading.
			setLanguageEnvironment(l,true);
			this.firstRun	= false;
		}
		
		if (contains(PREF_KEY_ACTIVITYTAGS)) {
			setActivityTags(getString(PREF_KEY_ACTIVITYTAGS, null));
		}
		
		if (contains(PREF_KEY_ENVIRONMENTTYPE)) {
			setEnvironmentType(getString(PREF_KEY_ENVIRONMENTTYPE, ""));
		}
		
		if (contains(PREF_KEY_PRIVACYPOLICY)) {
			setAgreePrivacyPolicy(getBoolean(PREF_KEY_PRIVACYPOLICY, false));
			this.firstRun	= false;
		}
	}
	
	/**
	 * Writes every preference at once, taking the language and debug mode from the session and not
	 * from this object's fields.
	 */
	public void writePreferencesToDefaults() {
		putString(PREF_KEY_LANGUAGE, sessionContext.language());
		putBoolean(PREF_KEY_DEBUGMODE, getDebugMode());
		putString(PREF_KEY_LANGUAGE_ENVIRONMENT, getLanguageEnvironment().toString());
		putString(PREF_KEY_ACTIVITYTAGS, activityTags);
		putString(PREF_KEY_ENVIRONMENTTYPE, environmentType);
		putBoolean(PREF_KEY_PRIVACYPOLICY, agreePrivacyPolicy);
	}
	
	protected boolean isTagActive(String tag) { // tags are coming from the Tags of the Account
		
		if (sessionContext.isAccountReady()) {
			return sessionContext.getAccount().isTagActive(tag);
		}
		
		return false;
	}
	
	public boolean isDebugTagActive() { // for the account
		return isTagActive(DEBUG_TAG);  		
	}
	
	/**
	 * Debug is active only when the account carries the debug tag and debug mode is also on;
	 * without a ready account it is false.
	 */
	public boolean isDebugActive() {
		if (!isDebugTagActive()) {
			return false;
		}
		
		return getDebugMode();
	}
	
	/**
	 * Example: with tags "a b " and tag "b", " a b " contains " b ", so the result is false; the
	 * leading space keeps "ab" from matching "b".
	 */
	public boolean isNewActivityTag(String tag) {
		
		// Returns true when the tag is not yet recorded. The check looks for the whole tag in the
		// space-terminated list.
		if ((activityTags == null) || ((" " + activityTags).contains(" " + tag + " ") != true)) {
			return true;
		}
		
		return false;
	}
	
	public boolean checkActivityTag(String tag) {
		return addActivityTag(tag);
	}
	
	/**
	 * Returns false for a tag already in the list, so repeated calls add it once.
	 */
	private boolean addActivityTag(String tag) {
		
		if (isNewActivityTag(tag) == false) {
			return false;
		}
		
		if (activityTags == null) {
			setActivityTags("");
		}
		
		// Example: tags "a " plus tag "b" become "a b ", keeping the trailing space that
		// `isNewActivityTag` relies on.
		setActivityTags(activityTags + tag + " ");
		
		return true;
	}
	
	public void resetActivityTags() {
		setActivityTags("");
	}
	
	public boolean removeActivityTag(String tag) {
		
		if ((tag == null) || (tag.isEmpty())) {
			return false;
		}
		
		if (activityTags == null) {
			return false;
		}
		
		String tmp = tag + " ";
		
		// Example: tags "a b " and tag "a" give " a b ", then " b " after the replace, then "b "
		// after dropping the leading space; true is returned even if the tag was absent.
		setActivityTags((" " + activityTags).replace(" " + tmp, " ").substring(1));
		
		return true;
	}
	
	public String getServerURL(String item) {
		
		if (item == null) {
			return null;
		}
		
		String dbPrefix		= "";
		
		// With an empty prefix, every %PREFIX% placeholder is simply removed from the URL.
		return item.replace("%PREFIX%", dbPrefix);
	}
	
	// preferences functions
	// Subclasses override these functions to store preferences in the actual storage
	protected boolean putBoolean(String key, Boolean value) {		
		return true;
	}
	public boolean putString(String key, String value) {
		return true;
	}
	public boolean putLong(String key, Long value) {
		return true;
	}
	public boolean putFloat(String key, Float value) {
		return true;
	}
	/**
	 * Being false here makes every load in `getPreferencesFromDefaults` skip its key.
	 */
	protected boolean contains(String key) {
		return false;
	}
}
