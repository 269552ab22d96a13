/*
 * Checks the log events the app sends to the back end. A bare session context must refuse to log.
 * A started app must report StartApplication and a store error, both with the same device,
 * environment, subscription and application fields. Setting the log service URL to NoLogging must
 * then stop logging. The subscription JSON is read from the live session and compared verbatim
 * with each event's field.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDBackEndStub;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.galvivan.basecomponents.GDLogger;
import com.galvivan.basecomponents.GDSessionContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The events reach the log service with the account, the device and the subscriptions; a
 * logger that a session without its class factory fails to make is made later; NoLogging stops the logging.
 */
@RunWith(RobolectricTestRunner.class)
public class GDLoggingTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void eventsCarryAccountDeviceAndSubscriptions() throws Exception {
        // A new GDSessionContext with nothing set up; doLogEvent must return false for it.
        assertFalse(GDLogger.doLogEvent(new GDSessionContext(), "Error", "Session initiate failed: set class factory failed"));
        GDMainView activity = GDHostStandIn.startApp().get();
        // the start, and an error after it (this host has no store)
        assertTrue(GDHostStandIn.runUntil(activity, () -> !backEnd.stub().events("StartApplication", GDHostStandIn.ACCOUNT).isEmpty()
                && error(backEnd.stub()) != null, 20));
        String subscriptions = activity.sessionContext().getSubscriptionManager().toJSON().toString();
        // Requires a Dates entry whose DateExpiration is digits and slashes; the class also allows
        // the backslash of JSON's escaped slash "\/".
        assertTrue(subscriptions, subscriptions.matches(".*\\{\"name\":\"Dates\",\"DateExpiration\":\"[\\d\\\\/]+\"}.*"));
        // Both events must carry identical common fields.
        for (Map<String, String> event : List.of(backEnd.stub().events("StartApplication", GDHostStandIn.ACCOUNT).get(0), error(backEnd.stub()))) {
            assertEquals(GDHostStandIn.DEVICE_ID, event.get("deviceID"));
            assertEquals("Android", event.get("deviceEnvironment"));
            assertEquals(subscriptions, event.get("subscriptions"));
            assertEquals("Good Days Selection", event.get("application"));
            assertEquals("2.1.10 (63)", event.get("appVersion"));
            assertEquals("English", event.get("appLanguage"));
            // Four-digit year, then two-digit month and day, then two-digit hour, minute and
            // second, separated by slashes, a space and colons.
            assertTrue(event.get("eventTime"), event.get("eventTime").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }

        // The live definitions map is changed in place, with no restart.
        activity.configurations().getStatics().getGeneralDefinitions().put("LogServiceURL", "NoLogging");
        // Polls until a call returns false, since the change may not apply on the very next call.
        assertTrue(GDHostStandIn.runUntil(activity, () -> !GDLogger.doLogEvent(activity.sessionContext(), "Share", "x"), 5));
        // It must stay false afterwards, not just once.
        assertFalse(GDLogger.doLogEvent(activity.sessionContext(), "Share", "x"));
    }

    /**
     * Returns the first Error event for the account whose eventData mentions the missing store, or
     * null if none does.
     */
    static Map<String, String> error(GDBackEndStub backEnd) {
        for (Map<String, String> event : backEnd.events("Error", GDHostStandIn.ACCOUNT))
            if (event.get("eventData").contains("Store not available"))
                return event;
        return null;
    }
}
