/*
 * A datastore error that carries either a detail message or a numeric code. getMessage maps the
 * two known codes to fixed text and otherwise defers to the parent's message; getLocalizedMessage
 * returns the same text.
 */
package com.galvivan.appenginebase.datastore;

import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDSessionContext;

@SuppressWarnings("unused")
public class GDDatastoreException extends GDException {
	private static final long serialVersionUID = 1861018214696683975L;

	public static final int GDDatastore_NULL_ENTITY = 60000;
	public static final int GDDatastore_ENTITY_NOT_FOUND = 60001;

	public GDDatastoreException(GDSessionContext sessionContext, String detailMessage) {
		super(sessionContext, detailMessage);
	}

	public GDDatastoreException(GDSessionContext sessionContext, int errorCode) {
		// The code constructor passes an empty detail message, so for any other code the text
		// comes from the parent.
		super(sessionContext, "", errorCode);
	}

	@Override
	public String getMessage() {
		return switch (errorCode) {
			case GDDatastore_NULL_ENTITY -> "GDDatastore error - null entity";
			case GDDatastore_ENTITY_NOT_FOUND -> "GDDatastore error - entity not found";
			default -> super.getMessage();
		};
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}
}
