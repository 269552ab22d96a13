/*
 * Holds one language's configuration DataSet element and loads it from the configurations service,
 * from a local or packaged XML file, from plain text, or from an element handed in directly.
 * doLoad and set choose the loading path by source, and each path ends in setXML, which checks the
 * DataSet language, records the element, version and debug flag, and clears the configurations
 * cache. Datasource loads run one at a time per dataset under a semaphore, fetch XML
 * asynchronously, save a local copy and report back through completion handlers. A dataset already
 * loaded from the datasource is returned at once and reloaded when a version check finds a
 * different version. toJSON exports the loaded element either as JSON groups or as raw XML.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Contains active or requested language dataset -  all the configurations in specific language
 * It caches everything loaded from the server or the assets
 *
 */
public class GDLanguageDataset extends GDBase implements Comparable<GDLanguageDataset>{
	public enum GDLanguageDatasetSource { documentSource, fileSource, dataSource, otherLanguage;
		/**
		 * A null, empty or unknown name yields the default instead of throwing; for example,
		 * "staging" with default dataSource gives dataSource, because the IllegalArgumentException
		 * is caught.
		 */
		public static GDLanguageDatasetSource valueOf(String st, GDLanguageDatasetSource defaultValue) {
			GDLanguageDatasetSource value;
			if (st == null || st.isEmpty())
				value = defaultValue;
			else try {
					value = valueOf(st);
			} catch (IllegalArgumentException ignored) {
				value = defaultValue;
			}
			return value;
		} }
	public enum GDLanguageDatasetEnvironment {prod, dev, test;
		/**
		 * Same fallback rule as the source lookup: null, empty or unrecognised names, such as
		 * "staging", return the given default.
		 */
		public static GDLanguageDatasetEnvironment valueOf(String st, GDLanguageDatasetEnvironment defaultValue) {
			GDLanguageDatasetEnvironment value;
			if (st == null || st.isEmpty())
				value = defaultValue;
			else try {
				value = valueOf(st);
			} catch (IllegalArgumentException ignored) {
				value = defaultValue;
			}
			return value;
		}}
	protected String application = "Unknown";
	protected String language;
	protected String languageCode;
	/**
	 * Selects the loading path in doLoad and set; a null source makes toJSON throw, because it
	 * calls toString on it.
	 */
	protected GDLanguageDatasetSource source;
	protected String id = "Unknown";
	
	public String getApplication() {
		return application;
	}
	public String getLanguage() {
		return language;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public GDXMLDocument xmlDocument;
	protected String XMLVersion;
	protected String XMLAppName;
	public boolean loadedFromOtherLanguage = false;
	/**
	 * Sort key used by compareTo; lower values order first.
	 */
	public int index = 0;

	/**
	 * Only setXML(element, allowOtherLanguage) assigns element, so a dataset counts as loaded only
	 * after a DataSet element has passed its checks.
	 */
	public boolean isLoaded() {return element != null; }

	protected GDLanguageDatasetEnvironment environment;
	protected String version;
	/**
	 * Set only when the server returns a version. Until then every call to
	 * getLanguageDatasetVersion goes to the network.
	 */
	protected Date lastCheckedVersion = null;
	protected boolean isDebug;
	/**
	 * The active DataSet element; replacing it is what makes newly loaded configurations visible
	 * to readers.
	 */
	public GDXMLDocument.GDXMLElement element;
	public boolean isDefault = false;
	/**
	 * One permit, so only one datasource load per dataset runs at a time. It is released inside
	 * the chResult wrapper in loadLanguageFromDataSource, or there before a failure is thrown, so
	 * each load must end in chResult or that throw before the next acquire can return.
	 */
	protected final Semaphore loadLanguageDatasetSemaphore = new Semaphore(1);

	public GDLanguageDataset(GDSessionContext sessionContext) {
		super(sessionContext);
	}

	/**
	 * Builds the instance through the session context's createNewInstance rather than new, then
	 * fills its identity fields; nothing is loaded yet.
	 */
	public static GDLanguageDataset newInstance(GDSessionContext sessionContext, String application, String language,
												String languageCode, GDLanguageDatasetSource source, GDLanguageDatasetEnvironment environment,
												String version) throws GDException {
		GDLanguageDataset item = (GDLanguageDataset)sessionContext.createNewInstance(GDLanguageDataset.class);
		item.set(application, language, languageCode, source, environment, version);
		return(item);
	}

	public void set(String application, String language, String languageCode, GDLanguageDatasetSource source,
					GDLanguageDatasetEnvironment environment, String version) {
		this.application = application;
		this.language = language;
		this.languageCode = languageCode;
		this.source = source;
		this.environment = environment;
		this.version = version;
	}

	/**
	 * Without force, a loaded datasource dataset completes immediately with itself and is then
	 * version-checked in the background, so ch may be called a second time after a reload.
	 */
	public void doLoad(boolean force, GDOnCompletionHandler ch) {
		if (!force) {
			if (isLoaded() && this.source == GDLanguageDatasetSource.dataSource) {
				ch.onCompletion(this); // run the completion handler now, but also check version in background and reload
				getLanguageDatasetVersion( result -> {
					// Perform reload of data set asynchronously
					// but new elements are immediately visible after reload
					if (result != null && !(result instanceof GDException)) {
						// The result may be a Long from the server or the current String version
						// when the check was skipped, so both are compared as text; for example, a
						// Long 42 and a version "42" match and no reload happens.
						String envVersion = result.toString();
						sessionContext.LogInfo("languageDatasets: envVersion=" + envVersion + " languageDataset version=" + this.version);
						sessionContext.addSubStageTimestamp("after check dataset version");

						// A null current version never triggers a reload, and a null or failed
						// check result is ignored.
						if (this.version != null && !this.version.equals(envVersion)) {
							doLoad(true, ch); 
						} 
					}
				});
				return;
			}
			if (isLoaded()) {
				ch.onCompletion(this);
				return;
			}
		}
		// A forced or first load can only fetch from the datasource. Every other source completes
		// with a GDException here, even if it is already loaded.
		if (this.source == GDLanguageDatasetSource.dataSource) {
			try {
				sessionContext.addSubStageTimestamp("before loading dataset");
				sessionContext.LogInfo( "loading language dataset from datasource");
				loadLanguageFromDataSource(ch);
			} catch (GDException e) {
				String message = "Failed loading language dataset from datasource: " + e.getLocalizedMessage();
				// A failed reload keeps the previously loaded data and reports success with it;
				// only a dataset that has never loaded receives the exception.
				if (isLoaded()) {
					sessionContext.LogError( message);
					ch.onCompletion(this);
				} else
					ch.onCompletion(new GDException(sessionContext, message));
			}
		} else
			ch.onCompletion(new GDException(sessionContext, "Language dataset is not loaded: " + this));
	}

	/**
	 * The handler is called before any exception is rethrown, with this dataset when loaded or
	 * null otherwise. Datasource failures are swallowed after that call, while other sources
	 * rethrow.
	 */
	public void set(boolean force, GDXMLDocument.GDXMLElement xmlElement, GDOnCompletionHandler ch) throws GDException {
		try {
			switch (source) {
				case otherLanguage:
					// otherLanguage accepts a DataSet whose Language attribute differs from this
					// dataset's language; documentSource does not.
					setXML(xmlElement, true);
					break;
				case documentSource:
					setXML(xmlElement, false);
					break;
				case fileSource:
				case dataSource:
					// For a datasource dataset only the local copy is read, so the package copy
					// never replaces data that came from the server.
					loadLanguageFromFile(source == GDLanguageDatasetSource.dataSource, force);
					break;
			}
			ch.onCompletion(isLoaded() ? this : null);
		} catch (GDException e) {
			ch.onCompletion(null);
			if (source == GDLanguageDatasetSource.dataSource)
				return;
			else
				throw e;
		}
	}
	
	/**
	 * For example, language "English" maps to ConfigurationsLanguage_English.xml, which is used
	 * both for the local storage name and the package name.
	 */
	protected String languageConfigurationsFilePath() {
		return ("ConfigurationsLanguage_" + this.language + ".xml");
	}

	// Load the language XML from the file.
	protected void loadLanguageFromFile( boolean fromExisting, boolean force) throws GDException {
		GDXMLDocument localDoc = new GDXMLDocument(sessionContext);

		try {
			// A missing or unreadable local file is not an error yet; the package copy may still
			// replace it, and the check below throws only if neither is loaded.
			localDoc.load(configurations().localFile(languageConfigurationsFilePath()));
		} catch (GDException ignored) {}
		// Unless only the local copy is used, take the package copy when forced and loaded, or newer
		if (!fromExisting) {
			GDXMLDocument packageDoc = new GDXMLDocument(sessionContext);
			try {
				packageDoc.load(configurations().packageFile(languageConfigurationsFilePath()));
			} catch (GDException ignored) {}

			// The package copy wins when it is forced and actually loaded, or when configurations
			// judges it newer than the local copy. It is saved to storage before use, so a failed
			// save aborts the load.
			if ((force && packageDoc.isLoaded()) || configurations().isPackageConfigurationNewer(localDoc, packageDoc)) {
				sessionContext.LogInfo("copy language " + this.language + " configurations from package");
				try {
					configurations().saveConfigurationsToStorage(packageDoc, languageConfigurationsFilePath());
					localDoc = packageDoc;
				} catch (GDException e) {
					throw new GDException(sessionContext, "Error opening language " + this.language + " configurations from package: " + e.getMessage());
				}
			}
		}
		if (!localDoc.isLoaded()) {
			throw new GDException(sessionContext, "XML language " + this.language + " file wasn't loaded");
		}

		setXML(localDoc);
	}

	// Load the language information from plain text
	public GDXMLDocument loadLanguageFromText(String xmlPlain) throws GDException {
		// Returns the parsed document so the caller can attach a version and save it.
		GDXMLDocument doc = new GDXMLDocument(sessionContext);

		if (xmlPlain == null || xmlPlain.isEmpty()) {
			throw new GDException(sessionContext, "Failed loading configurations language dataset from text - empty content");
		}
		try {
			doc.load(xmlPlain);
		} catch (GDException e) {
			throw new GDException(sessionContext, "XML language " + this.language + " from text wasn't loaded: " + e.getLocalizedMessage());
		}
		this.setXML(doc);
		sessionContext.LogDebug("Successfully loaded configurations language from text");
		return (doc);
	}

	// Load the language dataset from the configurations service.
	// It creates a GDXMLDocument from the response
	public void loadLanguageFromDataSource(final GDOnCompletionHandler ch) throws GDException {
		
		// Every completion of a datasource load must go through this wrapper, because it returns
		// the single permit before the caller's handler runs.
		GDOnCompletionHandler chResult = result -> {
			loadLanguageDatasetSemaphore.release();
			sessionContext.LogInfo("Released mutex (language " + language + ")");
			if (ch != null)
				ch.onCompletion(result);
		};

		try {
			sessionContext.LogInfo("Acquiring mutex for loading language " + this.language);
			// Blocks until any earlier load on this dataset has released the permit. If
			// interrupted, no permit is held, so nothing is released.
			loadLanguageDatasetSemaphore.acquire();
			sessionContext.LogInfo("Acquired mutex for loading language " + this.language);
		} catch (InterruptedException e) {
			throw new GDException(sessionContext, "Semaphore was interrupted (language " + this.language + "): " + e.getMessage());
		}
		
		GDWebServiceClient w;
		try {
			w = GDWebServiceClient.webServiceClient(sessionContext,"ConfigurationsServiceURL",true);
		} catch (GDException e) {
			// Without network the local copy is used and the package copy is skipped. Completion
			// still goes through chResult so the permit is released; a failure releases it before
			// it is thrown.
			if (e.isNoNetwork()) {
				// Load language from local copy
				try {
					// Without network only the local copy is tried (fromExisting true); the
					// package copy is not consulted.
					loadLanguageFromFile(true, false);
				} catch (GDException fileError) {
					loadLanguageDatasetSemaphore.release();
					throw fileError;
				}
				chResult.onCompletion(this);
				return;
			} else {
				loadLanguageDatasetSemaphore.release();
				throw e;
			}
		}

		w.addParam("application",application);
		w.addParam("language",language);
		w.addParam("environment", environment.toString());
		w.addParam("action","getLanguageDataset");
		w.addParam("output","XML");
	
		sessionContext.LogDebug("Loading language dataset from datasource: application=" + application + ", language=" + language + ", environment=" + environment);
		// The response is handed, through chResult, to processLanguageDatasetFromDataSource, which
		// calls that handler on each of its branches and so releases the permit.
		w.ignoreContentErrors = true;
		w.executeASync(0, response -> processLanguageDatasetFromDataSource(response, chResult));
	}
	
	// Called when the response from the server has been received.
	protected void processLanguageDatasetFromDataSource(GDWebServiceResponse response, final GDOnCompletionHandler ch) {
		// The handler receives this dataset on success, the GDException when the XML cannot be
		// parsed or applied, and null when the request itself failed.
		String xml = null;
		sessionContext.LogInfo("Received response from configuration server: isSuccess=" + response.isSuccess() + " content=" + (response.content() != null ? response.content().length() : null));
		JSONObject result = response.json();
		
		if (response.isSuccess() && result != null) {
			try {
				// XML is read before version, so when the XML key is missing the version is not
				// read either; a null xml then fails in loadLanguageFromText as empty content.
				xml = result.getString("XML");
				version = result.getString("version");
			} catch (JSONException ignored) {};

			sessionContext.LogInfo( "Loading language dataset from configuration server: language=" + language + " environment=" + environment +" version=" + version);
			try {
				GDXMLDocument doc = loadLanguageFromText(xml);
				doc.version = version;
				try {
					// A failed save is only logged: the dataset is already loaded in memory and
					// still completes successfully.
					configurations().saveConfigurationsToStorage(doc,languageConfigurationsFilePath());
				} catch (GDException e) {
					sessionContext.LogError("Failed saving language configurations to local file", e);
				}
				ch.onCompletion(this);
			} catch (GDException e) {
				sessionContext.LogError( "Failed loading language dataset for application " + application + " and language " + language, e);
				ch.onCompletion(e);
			}
		} else {
			sessionContext.LogError( "Failed getting language dataset for application " + application + " and language " + language, response.error());
			ch.onCompletion(null);
		}
	}
	
	// Gets the version of the data set from the datasource as a long.
	public void getLanguageDatasetVersion(GDOnCompletionHandler ch) {
		// if interval is set fetch version timestamp
		if (this.lastCheckedVersion != null && configurations().checkLanguageVersionInterval() > 0) {
			Date now = new Date();
			// Both values are in milliseconds; for example, with an interval of 60000 and a last
			// check 20000 ms ago, the request is skipped and the current version is reported.
			long timePassed = now.getTime() - lastCheckedVersion.getTime();
			if (timePassed < configurations().checkLanguageVersionInterval()) {
				sessionContext.LogDebug("Skipping version check: application=%s, language=%s, environment=%s, timePassed=%d",
						application, language, environment.toString(), timePassed);				
				ch.onCompletion(version);  /// Let's say that the version is still the same
				return;
			}
		}

		GDWebServiceClient w;
		try {
			w = GDWebServiceClient.webServiceClient(sessionContext,"ConfigurationsServiceURL",true);
		} catch (GDException e) {
			ch.onCompletion(e);
			return;
		}

		w.addParam("application",application);
		w.addParam("language",language);
		w.addParam("environment", environment.toString());
		w.addParam("action","getLanguageDatasetVersion");
		
		sessionContext.LogDebug("Get language dataset version from datasource: application=%s, language=%s, environment=%s",
								application, language, environment.toString());

		w.executeASync(0, response -> {
			if (response.isSuccess()) {
				try {
					JSONObject object = new JSONObject(response.content());
					sessionContext.LogDebug("getLanguageDatasetVersion: result=%s", object.toString());
					Long longVersion = null;
					if (object.has("version")) {
						longVersion = object.getLong("version");
					}
					// The throttle timestamp advances only when the server actually returned a
					// version.
					if (longVersion != null) {
						lastCheckedVersion = new Date();
					}
					ch.onCompletion(longVersion);
				} catch (JSONException e) {
					String errorMessage = "getLanguageDatasetVersion bad response: " + response.content()
							+ ". error: " + e;
					// A malformed response is tolerated only when something is already loaded; a
					// dataset that has never loaded gets a GDException instead.
					if (isLoaded()) {
						// Allow to continue with last known version
						sessionContext.LogError(errorMessage + " - fallback to last known version: " + version);
						ch.onCompletion(version);
					} else
						ch.onCompletion(new GDException(sessionContext, errorMessage));
				}
			} else {
				sessionContext.LogError( "Failed getting dataset version", response.error());
				ch.onCompletion(null);
			}
		});
	}

	/**
	 * xmlDocument is assigned before the element is applied, because setXML(element,
	 * allowOtherLanguage) reads xmlDocument.version.
	 */
	public void setXML( GDXMLDocument doc ) throws GDException {
		if (doc == null) {
			throw new GDException(sessionContext, "XML for language " + this.language + " failed to load");
		}

		GDXMLDocument.GDXMLElement element = doc.childElement("DataSet");
		if (element == null) {
			throw new GDException(sessionContext, "Bad language " + this.language + " configuration file - can't find DataSet element");
		}
		xmlDocument = doc;
		setXMLHeader(doc);
		this.setXML(element,false);
	}

	public void setXMLHeader(GDXMLDocument doc) {
		xmlDocument = doc;
		if (doc != null) {
			XMLVersion = doc.attribute("version");
			XMLAppName = doc.attribute("appName");
		}
	}

	/**
	 * Copies the document header from another dataset; a null dataset leaves the current header
	 * unchanged.
	 */
	public void setXMLHeader(GDLanguageDataset languageDataset) {
		if (languageDataset == null) return;
		xmlDocument = languageDataset.xmlDocument;
		XMLVersion = languageDataset.XMLVersion;
		XMLAppName = languageDataset.XMLAppName;
	}

	/**
	 * Precondition: xmlDocument must already be set, since its version is copied here, and
	 * language must be non-null for the comparison.
	 */
	public void setXML( GDXMLDocument.GDXMLElement xmlElement, boolean allowOtherLanguage ) throws GDException {
		if (xmlElement == null) {
			throw new GDException(sessionContext, "XML element for language " + this.language + " is null");
		}

		String lang = xmlElement.attribute("Language");
		if( !this.language.equals(lang) && !allowOtherLanguage) {
			throw new GDException(sessionContext, "Bad language " + this.language + " configuration file - DataSet has other language: " + lang);
		}
		
		String debug = xmlElement.attribute("debug");
		languageCode = xmlElement.attribute("LanguageCode");
			
		this.element = xmlElement;
		this.version = xmlDocument.version;
		isDebug = false;
		if (debug != null) {
			// The comparison ignores case, so "yes" or "Yes" enables debug; a missing attribute or
			// any other value leaves isDebug false.
			isDebug =  debug.toUpperCase().equals("YES");
		}

		// Clears the configurations cache so that values looked up from the previous element are
		// not served after the switch.
		configurations().clearCache();
		sessionContext.LogInfo( "Configurations for language " + this.language + " (source=" + this.source + ", environment=" + this.environment + ") loaded successfully");
	}

	public GDXMLDocument.GDXMLElement getElement() {
		return(this.element);
	}
	
	public String toString() {
		return("lang: " + this.language + ", code: "+this.languageCode + ", source: " + this.source + ", environment: " + environment + ", version: " + version + ", debug: " + isDebug + ", element: " + this.element);
	}
	
	/**
	 * A String argument is compared with the language name, so equals("English") is true for an
	 * English dataset; any other argument uses the inherited equals.
	 */
	public boolean equals(Object object) {
		if (object instanceof String) {
			return(this.language.equals(object));
		} else {
			return(super.equals(object));
		}
	}

	/**
	 * Orders datasets by ascending index; for example, index 2 against index 5 gives -3, so the
	 * first sorts earlier.
	 */
	public int compareTo(GDLanguageDataset another) {
		return index - another.index;
	}

	public JSONObject toJSON(final String format) throws GDException {
		JSONObject json = new JSONObject();
		try {
			json.put("XMLVersion", this.XMLVersion);
			json.put("XMLAppName", this.XMLAppName);
			json.put("language", this.language);
			json.put("languageCode", this.languageCode);
			json.put("source", this.source.toString());
			// String concatenation turns a null environment into the text "null" instead of
			// failing.
			json.put("environment", ""+this.environment);
			json.put("version", this.version);
			json.put("isDebug", this.isDebug);
			if (this.element != null) {

				ArrayList<GDXMLDocument.GDXMLElement> generalDefinitions = this.element.childElements("GeneralDefinitions");
				if (generalDefinitions != null) {
					for ( GDXMLDocument.GDXMLElement e : generalDefinitions) {
						String iValue = e.attribute("id");
						// If several TextDirection definitions exist, the last one read wins.
						if (iValue.equals("TextDirection")) {
							json.put("textDirection", e.text());
						}
					}
				}

				// Prefixing with "" maps a null format to "null", which matches neither case, so
				// only the header fields are returned.
				switch("" + format) {
					case "JSON":
						JSONArray jsonGroups = new JSONArray();
						json.put("confGroups", jsonGroups);
						ArrayList<GDXMLDocument.GDXMLElement> childElements = this.element.childElements();
						for (GDXMLDocument.GDXMLElement e : childElements) {
							String elementName = e.name();
							if (e.isElement()) {
								// Element children become named groups, and a group is added only
								// when it yields at least one item; other node types are added as
								// single entries.
								JSONArray items = processConfGroup(e);
								if (items != null && items.length() > 0) {
									JSONObject group = new JSONObject();
									group.put("name",elementName);
									group.put("items", items);
									jsonGroups.put(group);
								}
							} else {
								JSONObject j = processNonElementNode(e);
								if (j != null)
									jsonGroups.put(j);
							}
						};
						break;
					case "XML":
						json.put("XML", xmlDocument.xmlContent);
						break;
				}

			}
			return(json);
		} catch (JSONException e) {
			throw new GDException(sessionContext, e.getMessage());
		}		
	}

	/**
	 * An attribute group, when present, comes first, followed by one entry per child node. A
	 * JSONException stops processing and returns the items gathered so far.
	 */
	JSONArray processConfGroup(GDXMLDocument.GDXMLElement element) {
		if (element == null) return null;
		JSONArray items = new JSONArray();
		try {
			if (element.isElement()) {
				JSONArray attributes = processAttributes(element);
				if (attributes.length() > 0) {
					JSONObject attrGroup = new JSONObject();
					attrGroup.put("attributes", attributes);
					items.put(attrGroup);
				}
			}
			if (element.nodeType() == Node.TEXT_NODE) {
				String textValue = element.text();
				// A blank text node produces null rather than an empty array, so callers drop it.
				if (textValue == null || textValue.trim().isEmpty()) {
					return(null);
				}
				items.put(textValue.trim());
				return items;
			}
			ArrayList<GDXMLDocument.GDXMLElement> childNodes = element.childElements(false);
			for (GDXMLDocument.GDXMLElement e :childNodes) {
				if (e.isElement()) {
					// regular item
					JSONObject item = processConfItem(e);
					if (item != null)
						items.put(item);
				} else {
					// non element
					JSONObject j = processNonElementNode(e);
					if (j != null)
						items.put(j);
				}
			};
		}
		catch (JSONException ignored) {}
		return items;
	}

	JSONObject processConfItem(GDXMLDocument.GDXMLElement element) {
		if (element == null) return null;
		JSONObject item = null;
		try {
			String elementName = element.name();
			String id = element.attribute("id");
			String nid = element.attribute("nid");

			item = new JSONObject();
			item.put("name",elementName);
			// id and nid are emitted as top-level fields, which is why processAttributes leaves
			// them out of the attributes list.
			item.put("id",id);
			if (nid != null) {
				item.put("nid",nid);
			}

			if (element.hasAttributes()) {
				JSONArray attributes = processAttributes(element);
				if (attributes.length() > 0)
					item.put("attributes", attributes);
			}

			JSONArray values = new JSONArray();
			if (element.hasChildern()) {
				// children
				ArrayList<GDXMLDocument.GDXMLElement> childElements = element.childElements(false);
				for (GDXMLDocument.GDXMLElement cElement : childElements) {
					// Text is trimmed before translateContent, so a leading "^s" still becomes a
					// space; for example, "^sHi" yields " Hi".
					String value = cElement.text().trim();
					JSONObject valueJson = new JSONObject();
					valueJson.put("name",cElement.name());
					// Fix formatting
					value = translateContent(value);
					valueJson.put("value",value);
					values.put(valueJson);
				}
			}
			if (values.length() > 0) {
				JSONObject zeroItem = values.getJSONObject(0);
				// A lone text child collapses to a plain string: an element whose only child is
				// the text Hello~nWorld gets value "Hello\nWorld". Anything else stays an array of
				// name/value objects.
				if (values.length() == 1 && zeroItem.getString("name").equals("#text")) {
					item.put("value",zeroItem.getString("value"));
				} else
					item.put("value",values);
			}
		} catch (JSONException e) {
			sessionContext.LogError(e);
			return null;
		}
		return item;
	}

	JSONObject processNonElementNode(GDXMLDocument.GDXMLElement element) {
		JSONObject item = null;
		// Elements return null here; only text and other non-element nodes produce an entry.
		if (!element.isElement()) {
			String textValue = element.text();
			if (textValue == null)
				return(item);
			// A node is dropped only if removing its tabs and spaces leaves exactly one newline;
			// "\n\t\t" is dropped, but "\n\n" and an all-space node are kept.
			if (element.nodeType() == Node.TEXT_NODE && textValue.replace("\t", "").replace(" ", "").equals("\n")) {
				// Ignore whitespace-only text nodes
				return(null);
			}
			try {
				item = new JSONObject();
				item.put("name",element.name());
				item.put("nodeType",element.nodeType());
				item.put("value",textValue.trim());
				item.put("valueRaw",textValue);
			} catch (JSONException ignored) {
				return(null);
			};
		}
		return(item);
	}

	JSONArray processAttributes(GDXMLDocument.GDXMLElement element) {
		JSONArray attributes = new JSONArray();
		// A null element gives an empty array, not null, so callers can check length directly.
		if (element == null) return(attributes);
		NamedNodeMap nodeMap = element.attributes();
		for (int i = 0; i < nodeMap.getLength(); i++) {
			Node attribute = nodeMap.item(i);
			if (!(attribute.getNodeName().equals("id") || attribute.getNodeName().equals("nid")) ) {
				try {
					JSONObject attributesJson = new JSONObject();
					attributesJson.put("name",attribute.getNodeName());
					attributesJson.put("value",attribute.getNodeValue());
					attributes.put(attributesJson);
				} catch (JSONException ignored) {};
			};
		}
		return(attributes);
	}

	/**
	 * Replaces "^s" with a space, "~n" with a newline and "~br" with "<br>"; for example,
	 * "a~brb^sc" becomes "a<br>b c". A null value is returned unchanged.
	 */
	String translateContent(String value) {
		if (value != null) {
			value = value.replace("^s"," ");
			value = value.replace("~n","\n");
			value = value.replace("~br","<br>");
		}
		return(value);
	}

}
