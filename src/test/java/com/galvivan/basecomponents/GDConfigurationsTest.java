package com.galvivan.basecomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.VelleNo.daltalin.GDDaltaLinFactory;
import com.VelleNo.daltalin.GDDaltaLinSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Select language (job 7): a language whose dataset fails to load still reports back, with the failure. */
@RunWith(RobolectricTestRunner.class)
public class GDConfigurationsTest {

    @Test
    public void failedDatasetLoadCompletesTheLanguageChange() throws Exception {
        // a configuration service that answers the dataset request with a dataset that does not parse
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/configurations", exchange -> {
            byte[] body = "{\"XML\":\"<Configurations><DataSet\",\"version\":\"2\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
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
            sc.setPreferences((GDBasePreferences) sc.createNewInstance(GDBasePreferences.class));
            conf.setLanguage("English", true, true, result -> {});

            CompletableFuture<Object> reported = new CompletableFuture<>();
            conf.setLanguage("Hebrew", true, true, reported::complete);
            assertTrue(reported.get(20, TimeUnit.SECONDS) instanceof GDException);
            assertEquals("English", conf.getLanguage());
        } finally {
            server.stop(0);
        }
    }
}
