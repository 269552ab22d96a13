/*
 * Turns a JSON object into a titled message and shows it to the user as a dialog. The constructor
 * fills uuid, timestamp, title, message and link in that order. addToMessagesQueue then builds a
 * Continue button and, when the link has a url, a second button that opens it, and passes both to
 * the session context's showMessage. Each button logs the uuid when pressed.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GDInfoMessage {
	protected final GDSessionContext sessionContext;
	protected GDConfigurations configurations() {return sessionContext.getConfigurations(); }
	protected String uuid;
	protected Calendar timestamp;
	protected String title;
	protected String message;
	protected JSONObject link;

	public GDInfoMessage(GDSessionContext sessionContext, JSONObject jsonObjectInfoMessage) {
		this.sessionContext = sessionContext;
		if (jsonObjectInfoMessage == null) {
			return;
		}
		// getString and getJSONObject throw on a missing key, so the first absent key stops
		// parsing and every field after it stays null; the error is only logged.
		try {
			uuid = jsonObjectInfoMessage.getString("uuid");
			final String timestampString = jsonObjectInfoMessage.getString("timestamp");
			if (timestampString != null)
				this.timestamp = configurations().dateFromString(timestampString, "FULL");
			this.title = jsonObjectInfoMessage.getString("title");
			this.message = jsonObjectInfoMessage.getString("message");
			this.link = jsonObjectInfoMessage.getJSONObject("link");
		} catch (JSONException e) {
			sessionContext.LogError("GDInfoMessage: " + e.getLocalizedMessage());
		}
	}

	public String title() {return this.title; }
	public String message() {return this.message; }
	/**
	 * Returns an empty string rather than null when the link or its url is absent, which
	 * addToMessagesQueue relies on when it calls isEmpty.
	 */
	public String linkUrl() {
		String url = "";
		try {
			if (link != null && link.has("url"))
				url = link.getString("url");
		} catch (JSONException ignored) {}
		return url;
	}
	/**
	 * Unlike linkUrl, this returns null when the text is absent, so the caller can substitute its
	 * own default label.
	 */
	public String linkText() {
		String text = null;
		try {
			if (link != null && link.has("text"))
				text = link.getString("text");
		} catch (JSONException ignored) {}
		return text;
	}

	public void addToMessagesQueue() throws GDException {
		ArrayList<GDMessageButton> buttons = new ArrayList<>();
		// Add a button that will continue processing
		buttons.add(new GDMessageButton(sessionContext,"%Continue%",() -> {
			GDLogger.doLogEvent(sessionContext,"ShowInfoMessage", "uuid:" + uuid);
		}));
		// Add a link
		if (!this.linkUrl().isEmpty()) {
			String linkText = this.linkText();
			if (linkText == null)
				linkText = "%PressLink%";
			// The link button logs ShowInfoMessage as well as OpenMessageLink, so either button
			// counts the message as shown.
			buttons.add(new GDMessageButton(sessionContext,linkText,() -> {
				sessionContext.openUrl(this.linkUrl());
				GDLogger.doLogEvent(sessionContext,"ShowInfoMessage", "uuid:" + uuid);
				GDLogger.doLogEvent(sessionContext,"OpenMessageLink", "uuid:" + uuid + " url: " + this.linkUrl());
			}));

		}
		// Show the information to the user
		sessionContext.showMessage(this.message, this.title, buttons, false);
	}
}
