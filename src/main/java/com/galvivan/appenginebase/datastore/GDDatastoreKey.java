/*
 * Holds the kind and name that identify a datastore entity; set fills both together, and both are
 * null until then.
 */
package com.galvivan.appenginebase.datastore;

import com.galvivan.basecomponents.GDSessionContext;

/**
 * Key of a datastore entity: its kind and its name.
 */
public class GDDatastoreKey extends GDDatastoreObject {
	protected String kind;
	protected String name;

	public GDDatastoreKey(GDSessionContext sessionContext) {
		super(sessionContext);
	}

	public void set(String kind, String name) {
		this.kind = kind;
		this.name = name;
	}
}
