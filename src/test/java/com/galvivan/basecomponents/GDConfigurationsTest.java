/*
 * Runs a local HTTP configuration service and drives GDConfigurations against it. A request
 * without "action=" in its body is answered with the shipped Configurations.xml relabelled 1.10.
 * Any other request, the dataset request, gets JSON whose XML does not parse. English is set
 * first, so a node can be found; the switch to Hebrew must report a GDException and leave English.
 * An update from version 1.9 must then take 1.10.
 */
package com.galvivan.basecomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.VelleNo.daltalin.GDDaltaLinFactory;
import com.VelleNo.daltalin.GDDaltaLinSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Select language: a language whose dataset fails to load still reports back, with the failure;
 * language nodes are found; a configuration update of version 1.10 replaces version 1.9.
 */
@RunWith(RobolectricTestRunner.class)
public class GDConfigurationsTest {

    @Test
    public void failedDatasetLoadCompletesTheLanguageChange() throws Exception {
        // a configuration service that answers the dataset request with a dataset that does not parse,
        // and the update request (no action) with the configuration of version 1.10
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/configurations", exchange -> {
            boolean update = !new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("action=");
            // Reads the source asset by a path relative to the working directory, so the test must
            // run from the module folder.
            byte[] body = (update ? Files.readString(Path.of("src/main/assets/Configurations.xml")).replace("<Configurations version=\"1.0\"", "<Configurations version=\"1.10\"")
                    : "{\"XML\":\"<Configurations><DataSet\",\"version\":\"2\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", update ? "text/xml" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GDBaseActivity activity = Robolectric.buildActivity(GDBaseActivity.class).create().get();
            GDDaltaLinSessionContext sc = new GDDaltaLinSessionContext(activity, "Good Days Selection");
            sc.setFactory(new GDDaltaLinFactory());
            GDConfigurations conf = (GDConfigurations) sc.createNewInstance(GDConfigurations.class);
            conf.loadConfigurations(true, result -> {});
            // Preferences are set after the configurations load and before any language change.
            sc.setPreferences((GDBasePreferences) sc.createNewInstance(GDBasePreferences.class));
            conf.setLanguage("English", true, true, result -> {});
            assertNotNull(conf.getConfigurationNode(GDConfigurations.GDConfigurationRoot.Language, "Strings", "String", "About", false, true));

            CompletableFuture<Object> reported = new CompletableFuture<>();
            // The callback completes the future with whatever the language change reports, so the
            // wait below ends on either success or failure.
            conf.setLanguage("Hebrew", true, true, reported::complete);
            assertTrue(reported.get(20, TimeUnit.SECONDS) instanceof GDException);
            // The failed change keeps the language that was set before it.
            assertEquals("English", conf.getLanguage());

            conf.getStatics().configurationsVersion = "1.9";
            conf.getStatics().updateConfigurations(sc);
            // The update is taken although, as plain text, "1.10" sorts before "1.9".
            assertEquals("1.10", conf.getStatics().configurationsVersion);
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
