/*
 * A datastore front end. getDatastoreService builds a service class through reflection, and the
 * service then builds keys, entities and queries through reflection as well. getObjectClass is the
 * hook that lets a subclass supply its own concrete types. Reflection failures are logged and
 * turned into null instead of thrown, so each factory method can return null.
 */
package com.galvivan.appenginebase.datastore;

import com.galvivan.basecomponents.GDSessionContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class GDDatastoreService extends GDDatastoreObject {

    public static GDDatastoreService getDatastoreService(GDSessionContext sessionContext, Class<GDDatastoreService> datastoreService) {
        GDDatastoreService service = null;
        if (datastoreService == null) {
            return null;
        }
        try {
            // The class must declare its own constructor taking exactly one GDSessionContext. If
            // it does not, NoSuchMethodException is logged and null is returned.
            Constructor<?> constructor = datastoreService.getDeclaredConstructor(GDSessionContext.class);
            service = (GDDatastoreService) constructor.newInstance(sessionContext);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                 | NoSuchMethodException | SecurityException | InvocationTargetException e) {
            sessionContext.LogError("Failed instantiating datastore service " + datastoreService.getName() + ": " + "exception " +
                    e.getClass().getName() + " - " + e.getMessage());
            return null;
        }
        return service;
    }

    public GDDatastoreService(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    private GDDatastoreObject createClass(Class<?> parentClass) {
        GDDatastoreObject object = null;
        // getObjectClass maps the requested base type to the class to build; by default it returns
        // that type unchanged. The class it returns must be a GDDatastoreObject and must fit the
        // caller's cast, or an uncaught ClassCastException follows.
        Class<?> objectClass = getObjectClass(parentClass);

        // When getObjectClass returns null, this returns null without logging anything.
        if (objectClass != null) {
            try {
                Constructor<?> constructor = objectClass.getDeclaredConstructor(GDSessionContext.class);
                object = (GDDatastoreObject) constructor.newInstance(sessionContext);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                     | NoSuchMethodException | SecurityException | InvocationTargetException e) {
                sessionContext.LogError("Failed creating class " + objectClass.getName() + ":" + " exception " +
                        e.getClass().getName() + " - " + e.getMessage());
                return null;
            }
        }
        return object;
    }

    @SuppressWarnings("unused")
    public GDDatastoreKey createKey(String kind, String name) {
        GDDatastoreKey datastoreKey = (GDDatastoreKey) createClass(GDDatastoreKey.class);
        if (datastoreKey != null) {
            // The kind and name are set only when the key was created.
            datastoreKey.set(kind, name);
        }
        return datastoreKey;
    }

    @SuppressWarnings("unused")
    public GDDatastoreEntity get(GDDatastoreKey key) throws GDDatastoreException {
        // A null key gives null without creating an entity, so the NULL_ENTITY check in entity.set
        // is not reached from here.
        if (key == null) {
            return null;
        }

        GDDatastoreEntity entity = (GDDatastoreEntity) createClass(GDDatastoreEntity.class);
        if (entity != null) {
            // A GDDatastoreException thrown by set() passes straight to the caller.
            entity.set(this, key);
        }
        return entity;
    }

    @SuppressWarnings("unused")
    public void put(GDDatastoreEntity entity) throws GDDatastoreException {
        // A null entity is rejected with NULL_ENTITY; a non-null entity is accepted and nothing
        // else is done with it.
        if (entity == null) {
            throw new GDDatastoreException(sessionContext, GDDatastoreException.GDDatastore_NULL_ENTITY);
        }
    }

    @SuppressWarnings("unused")
    public GDDatastoreQuery query(String kind) {
        // A null or empty kind gives null instead of a query.
        if (kind == null || kind.isEmpty()) {
            return null;
        }

        GDDatastoreQuery query = (GDDatastoreQuery) createClass(GDDatastoreQuery.class);
        if (query != null) {
            query.set(this, kind);
        }
        return query;
    }

    /**
     * Subclasses override this hook to replace the concrete key, entity and query classes that the
     * factory methods build.
     */
    protected Class<?> getObjectClass(Class<?> parentClass) {
        return parentClass;
    }
}
