/*
 * Wraps a web service reply in a JSON object and settles its status once, in the constructor. The
 * first constructor parses the body as JSON when the content type says so, stores the raw body
 * under content when that key is missing, and then checks an error key, the word ERROR in the body
 * and a status key, in that order. The second constructor builds an error response straight from
 * an exception. Readers go through get, which turns a missing key into null, and the typed
 * accessors cast what it returns.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDWebServiceResponse extends GDBase  {
	public enum GDWebServiceResponseContent {
		content,
		contentID,
		json,
		error,
		info
	}
	public enum GDWebServiceResponseStatus {
		success,
		partial,
		error
	}
	final static String APPLICATION_JSON = "application/json";
	public final static String RESPONSE_CONTENT = "content";
	public final static String RESPONSE_CONTENT_ID = "content_id";
	public final static String RESPONSE_STATUS = "status";
	public final static String RESPONSE_ERROR = "error";
	public final static String RESPONSE_INFO = "info";
	
	public Object userInfo = null;
	
	JSONObject responseJson;
	GDWebServiceResponseStatus status = GDWebServiceResponseStatus.success;
	
	/**
	 * When body is non-empty, a non-null error argument only skips the error and status checks, so
	 * status stays success. The error text is recorded only when body is null or empty.
	 */
	public GDWebServiceResponse(GDSessionContext sessionContext, String body, String contentType, String error, boolean ignoreBodyErrorWord) {
		super(sessionContext);
		responseJson = new JSONObject();
		try {
			if (body != null && !body.isEmpty()) {
				// A substring test, so a header such as "application/json; charset=utf-8" also
				// counts as JSON.
				if (contentType != null && contentType.toLowerCase().contains(APPLICATION_JSON)) {
					// A malformed JSON body throws into the catch below, which makes the response
					// an error.
					responseJson = new JSONObject(body);
				}
				// For a JSON body such as {"a":1}, content() then returns the whole raw text,
				// because that body has no content key of its own.
				if (!responseJson.has(RESPONSE_CONTENT)) {
					responseJson.put(RESPONSE_CONTENT, body);
				}
				if (error == null) {
					if (responseJson.has(RESPONSE_ERROR)) {
						status = GDWebServiceResponseStatus.error;
						// Replaces the error string with a GDException, which is what error()
						// casts to.
						responseJson.put(RESPONSE_ERROR, new GDException(null, responseJson.getString(RESPONSE_ERROR)));
					} else if (body.toUpperCase().contains("ERROR") && !ignoreBodyErrorWord) {  // just in case it didn't fill the error parameter
						status = GDWebServiceResponseStatus.error;
						responseJson.put(RESPONSE_ERROR, new GDException(null, body));
					} else if (responseJson.has(RESPONSE_STATUS)) {
						String statusStr = responseJson.getString(RESPONSE_STATUS);
						if (statusStr != null) {
							// The match ignores case, so "Partial" gives partial, and any other
							// value such as "ok" gives success.
							switch (statusStr.toUpperCase()) {
							case "ERROR":
								status = GDWebServiceResponseStatus.error;
								break;
							case "PARTIAL":
								status = GDWebServiceResponseStatus.partial;
								break;
							default:
								status = GDWebServiceResponseStatus.success;
							}
						}
					}
				}
			} else if (error != null) {
				status = GDWebServiceResponseStatus.error;
				responseJson.put(RESPONSE_ERROR, new GDException(null, error));
			}
		} catch (JSONException e) {
			status = GDWebServiceResponseStatus.error;
			try {
				responseJson.put(RESPONSE_ERROR, new GDException(null, "Bad JSON response: " + e.getMessage()));
			} catch (JSONException ignored) {}
		}
	}

	public GDWebServiceResponse(GDException e, String body) {
		super(e.sessionContext);
		status = GDWebServiceResponseStatus.error;
		try {
			responseJson = new JSONObject();
			// Stores the exception object itself, so error() returns it unchanged.
			responseJson.put(RESPONSE_ERROR, e);
			if (body != null && !body.isEmpty()) {
				responseJson.put(RESPONSE_CONTENT, body);
			}
		} catch (JSONException e1) {
			sessionContext.LogError(e1);
		}
	}

	@Override
	protected GDConfigurations configurations() {
		return sessionContext.getConfigurations();
	}

	/**
	 * json returns the live object, not a copy, while a missing key becomes null through the
	 * caught JSONException.
	 */
	public Object get(GDWebServiceResponseContent what) {
		if (responseJson == null) {
			return null;
		}
		try {
			switch (what) {
			case content:
				return responseJson.get(RESPONSE_CONTENT);
			case contentID:
				return responseJson.get(RESPONSE_CONTENT_ID);
			case json:
				return responseJson;
			case error:
				return responseJson.get(RESPONSE_ERROR);
			case info:
				return responseJson.get(RESPONSE_INFO);
			default:
				return null;
			}
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Reads any key, including ones with no enum value, such as status.
	 */
	public Object get(String key) {
		if (key.isEmpty()) {
			return null;
		}
		try {
			return responseJson.get(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public GDWebServiceResponseStatus status() {
		return status;
	}

	public String content() {
		return (String) get(GDWebServiceResponseContent.content);
	}
	
	public String contentID() {
		return (String) get(GDWebServiceResponseContent.contentID);
	}
	
	public JSONObject json() {
		return (JSONObject) get(GDWebServiceResponseContent.json);
	}

	public GDException error() {
		return (GDException) get(GDWebServiceResponseContent.error);
	}
	
	/**
	 * A partial status also counts as success.
	 */
	public boolean isSuccess() {
		return status != GDWebServiceResponseStatus.error;
	}
	
	/**
	 * The test ignores case, so content holding "not_found" matches.
	 */
	public boolean isNotFound() {
		String content = content();
		return content != null && content.toUpperCase().contains("NOT_FOUND");
	}
	
	public boolean isNoNetwork() {
		GDException webServiceError = error();
		return webServiceError != null && webServiceError.isNoNetwork();
	}
	
	public String toString() {
		return "isSuccess: " + isSuccess() + " response: " + responseJson;
	}
	
	/**
	 * Returns null when info is absent or is not an array, and an empty list for an empty array.
	 * An element that is not an object ends the loop, and the messages built so far are still
	 * returned.
	 */
	public ArrayList<GDInfoMessage> infoMessages() {
		Object infoObject = get(GDWebServiceResponseContent.info);
		if ((infoObject == null) || (!(infoObject instanceof JSONArray))) {
			return null;
		}
		JSONArray infoArray = (JSONArray)infoObject;
		ArrayList<GDInfoMessage> infoMessages = new ArrayList<GDInfoMessage>();
		JSONObject msg;
		try {
			for (int i = 0; i < infoArray.length(); i++) {
				msg = infoArray.getJSONObject(i);
				GDInfoMessage info = new GDInfoMessage(sessionContext, msg);
				if (msg != null) {
					infoMessages.add(info);
				}
			}
		} catch (JSONException e) {
			sessionContext.LogError(e);
		}
		return infoMessages;
	}

}
