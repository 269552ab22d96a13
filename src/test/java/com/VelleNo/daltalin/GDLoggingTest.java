package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.VelleNo.daltalin.stubs.GDBackEndStub;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** Job 17: the events reach the log service with the account, the device and the subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class GDLoggingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    GDBackEndStub backEnd;

    @Before
    public void startBackEnd() throws Exception {
        backEnd = GDBackEndStub.start(GDBackEndStub.PORT, folder.getRoot().toPath().resolve("records.json"));
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    @Test
    public void eventsCarryAccountDeviceAndSubscriptions() {
        GDMainView activity = GDHostStandIn.startApp().get();
        // the start, and an error after it (this host has no store)
        assertTrue(GDHostStandIn.runUntil(activity, () -> !backEnd.events("StartApplication", GDHostStandIn.ACCOUNT).isEmpty()
                && error(backEnd) != null, 20));
        String subscriptions = activity.sessionContext().getSubscriptionManager().toJSON().toString();
        assertTrue(subscriptions, subscriptions.matches(".*\\{\"name\":\"Dates\",\"DateExpiration\":\"[\\d\\\\/]+\"}.*"));
        for (Map<String, String> event : List.of(backEnd.events("StartApplication", GDHostStandIn.ACCOUNT).get(0), error(backEnd))) {
            assertEquals(GDHostStandIn.DEVICE_ID, event.get("deviceID"));
            assertEquals("Android", event.get("deviceEnvironment"));
            assertEquals(subscriptions, event.get("subscriptions"));
            assertEquals("Good Days Selection", event.get("application"));
            assertEquals("2.1.10 (63)", event.get("appVersion"));
            assertEquals("English", event.get("appLanguage"));
            assertTrue(event.get("eventTime"), event.get("eventTime").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
    }

    static Map<String, String> error(GDBackEndStub backEnd) {
        for (Map<String, String> event : backEnd.events("Error", GDHostStandIn.ACCOUNT))
            if (event.get("eventData").contains("Store not available"))
                return event;
        return null;
    }
}
