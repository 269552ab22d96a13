/*
 * Calls the datastore base through a service made from the GDDatastoreService class itself, and
 * checks its key, get, put and query paths, including the null and empty inputs.
 */
package com.galvivan.appenginebase.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galvivan.basecomponents.GDSessionContext;

import org.junit.Test;

/** The datastore base through the service class a caller hands in. */
public class GDDatastoreServiceTest {

    @Test
    public void keysEntitiesAndQueriesComeFromTheHandedInService() throws Exception {
        // The class handed in decides which service is made; here it is the base class.
        GDDatastoreService service = GDDatastoreService.getDatastoreService(new GDSessionContext(), GDDatastoreService.class);

        GDDatastoreKey key = service.createKey("Account", "user@localhost");
        assertEquals("Account", key.kind);
        assertEquals("user@localhost", key.name);
        GDDatastoreEntity entity = service.get(key);
        assertSame(key, entity.key);
        // get on a null key gives null rather than throwing.
        assertNull(service.get(null));
        service.put(entity);
        try {
            service.put(null);
            fail("put(null) must be refused");
        } catch (GDDatastoreException e) {
            // put of null throws a GDDatastoreException carrying the null-entity code.
            assertEquals(GDDatastoreException.GDDatastore_NULL_ENTITY, e.errorCode);
        }
        GDDatastoreQuery query = service.query("Account");
        assertEquals("Account", query.kind);
        assertSame(service, query.datastoreService);
        // An empty kind yields no query.
        assertNull(service.query(""));
    }
}
