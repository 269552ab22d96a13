/*
 * Base class for the datastore types; it holds the session context that subclasses use for logging
 * and errors.
 */
package com.galvivan.appenginebase.datastore;

import com.galvivan.basecomponents.GDSessionContext;

public class GDDatastoreObject {
	protected final GDSessionContext sessionContext;
	
	public GDDatastoreObject(GDSessionContext sessionContext) {
		this.sessionContext = sessionContext;
	}
}
