/*
 * A query for entities of one kind, tied by set() to the service that created it. In this class,
 * prepare() does nothing and iterator() returns null.
 */
package com.galvivan.appenginebase.datastore;

import com.galvivan.basecomponents.GDSessionContext;

import java.util.Iterator;

public class GDDatastoreQuery extends GDDatastoreObject implements Iterable<GDDatastoreEntity> {
	protected GDDatastoreService datastoreService;
	protected String kind;

	@SuppressWarnings("unused")
	public void set(GDDatastoreService datastore, String kind) {
		this.kind = kind;
		this.datastoreService = datastore;
	}

	@Override
	public Iterator<GDDatastoreEntity> iterator() {
		return null;
	}

	public GDDatastoreQuery(GDSessionContext sessionContext) {
		super(sessionContext);
	}

	@SuppressWarnings("unused")
	public void prepare() {
	}
}
