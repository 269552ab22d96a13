/*
 * Sends GDWebServiceClient requests to a local HttpServer on a free port and checks what arrives
 * and what comes back. "/echo" returns the method and the parameters exactly as received, in a
 * JSON object. "/fail" returns "broken": with a query it is labelled JSON and given 200, without
 * one it is plain with 503. Each call gives one response to the callback, and the tests read the
 * collected list right after the calls.
 */
package com.galvivan.basecomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GDWebServiceClientTest {
    private HttpServer server;
    private String base;
    private final GDSessionContext context = new GDSessionContext();
    private final ArrayList<GDWebServiceResponse> responses = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        context.setFactory(new GDFactory());
        // Port 0 lets the system choose a free port; base is read from the bound address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with the method and the parameters as they arrived (query for GET, body for POST).
        server.createContext("/echo", exchange -> {
            // For GET the raw query is echoed; for POST, the content type and the body, so both
            // the encoding and where the parameters went can be compared.
            String received = exchange.getRequestMethod() + " " + ("GET".equals(exchange.getRequestMethod())
                    ? exchange.getRequestURI().getRawQuery()
                    : exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = ("{\"received\":\"" + received + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/fail", exchange -> {
            byte[] body = "broken".getBytes(StandardCharsets.UTF_8);
            // "?json": a reply labelled JSON that does not parse
            if (exchange.getRequestURI().getQuery() != null)
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() != null ? 200 : 503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Every request carries the same three parameters, so the expected encodings are the same for
     * GET and POST.
     */
    private GDWebServiceClient client(String url, GDWebServiceClient.GDMethodEnum method) throws GDException {
        GDWebServiceClient client = GDWebServiceClient.newInstance(context, url);
        client.method = method;
        // The space becomes "+" and the ampersand "%26": "a b&c" arrives as a+b%26c.
        client.addParam("name", "a b&c");
        // A null value is left out: "missing" never appears in what the server receives.
        client.addParam("missing", null);
        // U+05E2 is sent as its two UTF-8 bytes, %D7%A2.
        client.addParam("lang", "\u05e2");
        return client;
    }

    @Test
    public void getAndPostParametersArriveAndJsonRepliesSucceed() throws Exception {
        client(base + "/echo", GDWebServiceClient.GDMethodEnum.Get).executeASync(0, responses::add);
        client(base + "/echo", GDWebServiceClient.GDMethodEnum.Post).executeSync(0, responses::add);

        // Read at once after the calls, so both callbacks, the async one included, must have run
        // by then.
        assertEquals(2, responses.size());
        assertTrue(responses.get(0).isSuccess());
        assertEquals("GET name=a+b%26c&lang=%D7%A2", responses.get(0).json().getString("received"));
        assertTrue(responses.get(1).isSuccess());
        // The POST reply is compared as the raw content, which shows the form content type with
        // its UTF-8 charset.
        assertEquals("{\"received\":\"POST application/x-www-form-urlencoded; charset=UTF-8 name=a+b%26c&lang=%D7%A2\"}",
                responses.get(1).content());
    }

    @Test
    public void failedRequestsGiveOneErrorResponse() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket is closed before use, leaving a port with nothing listening, which gives
            // a connection failure.
            closedPort = socket.getLocalPort();
        }
        client(base + "/fail", GDWebServiceClient.GDMethodEnum.Post).executeASync(0, responses::add);
        client("http://127.0.0.1:" + closedPort + "/echo", GDWebServiceClient.GDMethodEnum.Get).executeASync(0, responses::add);
        client(base + "/fail?json", GDWebServiceClient.GDMethodEnum.Post).executeASync(0, responses::add);

        // Three failing calls give exactly three responses: one each, with none repeated.
        assertEquals(3, responses.size());
        assertFalse(responses.get(0).isSuccess());
        // A non-success status gives an error whose message starts with "HTTP 503".
        assertTrue(responses.get(0).error().getMessage().startsWith("HTTP 503"));
        assertFalse(responses.get(1).isSuccess());
        assertTrue(responses.get(1).error().getMessage().contains("ConnectException"));
        // A 200 reply labelled JSON whose body does not parse also counts as a failure.
        assertFalse(responses.get(2).isSuccess());
    }
}
