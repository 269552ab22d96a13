/*
 * An entity tied to a datastore key. set() rejects a null key by throwing GDDatastoreException
 * with the NULL_ENTITY code; setProperty stores nothing, and getProperty returns null.
 */
package com.galvivan.appenginebase.datastore;

import com.galvivan.basecomponents.GDSessionContext;

public class GDDatastoreEntity extends GDDatastoreObject {
	protected GDDatastoreKey key;

	@SuppressWarnings("unused")
	public void set(GDDatastoreService datastore, GDDatastoreKey key) throws GDDatastoreException {
		// The key is assigned before the check, so a call that fails still leaves the key null.
		this.key = key;

		if (this.key == null) {
			throw new GDDatastoreException(sessionContext, GDDatastoreException.GDDatastore_NULL_ENTITY);
		}
	}

	public GDDatastoreEntity(GDSessionContext sessionContext) {
		super(sessionContext);
	}

	@SuppressWarnings("unused")
	public Object getProperty(String name) {
		return null;
	}

	@SuppressWarnings("unused")
	public void setProperty(String name, Object obj) {
	}
}
