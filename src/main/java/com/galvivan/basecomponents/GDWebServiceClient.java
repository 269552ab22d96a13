/*
 * A request goes through newInstance or webServiceClient, then addParam, setListener and one of
 * the execute methods. Every execute path ends in executeSync(int), which builds the URL or body
 * from the parameters, sends it over HttpURLConnection and turns the status into a response. The
 * parameter map and listener belong to the client instance, so reusing a client for another
 * request carries the earlier parameters along. executeASync differs only through callThread,
 * which here runs the task in place.
 */
package com.galvivan.basecomponents;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP client of the app's web services. Parameters go as a UTF-8 query string (Get) or as a
 * UTF-8 form body (Post); a parameter whose value is null is left out. The reply becomes a
 * GDWebServiceResponse, and a failed request an error response, so the listener is called exactly
 * once per request. The cacheLifeTimeInSeconds arguments are always 0: nothing is cached.
 */
public class GDWebServiceClient extends GDBase {
    public enum GDMethodEnum {
        Get,
        Post
    }

    /**
     * Post unless changed; the method decides whether the parameters go in the URL or in the body.
     */
    public GDMethodEnum method = GDMethodEnum.Post;
    public boolean ignoreContentErrors = false;     // the word "ERROR" in a reply body does not make it an error
    protected GDWebServiceClientListener listener = null;
    private String url = null;
    private boolean addAuthenticationHeader = true; // no credential is defined, so no header is sent
    /**
     * Insertion order fixes the parameter order in the query; adding a key again replaces its
     * value in place.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public GDWebServiceClient(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    /**
     * Made through the session's factory, so a platform's subclass is used.
     */
    public static GDWebServiceClient newInstance(GDSessionContext sessionContext, String url) throws GDException {
        // createNewInstance picks the class to build from the session, and the URL is set
        // afterwards, so subclasses need no URL constructor.
        GDWebServiceClient client = (GDWebServiceClient) sessionContext.createNewInstance(GDWebServiceClient.class);
        client.url = url;
        return client;
    }

    /**
     * The client of the URL that the general definition names. Throws a no-network GDException
     * when checkNetwork is asked and there is no network.
     */
    public static GDWebServiceClient webServiceClient(GDSessionContext sessionContext, String generalDefinitionKey, boolean checkNetwork) throws GDException {
        if (checkNetwork && !checkNetwork(sessionContext))
            throw new GDException(sessionContext, GDException.NO_NETWORK_ERROR, GDException.NO_NETWORK_CODE);
        // The network check comes first, so with no network the configurations are not read.
        return sessionContext.getConfigurations().getWebServiceClient(generalDefinitionKey);
    }

    /**
     * Pure Java has no way to ask for the network state, so it is taken as available.
     */
    public static boolean checkNetwork(GDSessionContext sessionContext) {
        return true;
    }

    public boolean checkNetwork() {
        return checkNetwork(sessionContext);
    }

    /**
     * True when the URL answers with a 2xx status.
     */
    public static boolean checkURL(GDSessionContext sessionContext, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division maps codes 200 through 299 to 2, so 204 passes while 304 or 404
            // fail; any exception, such as a malformed URL or an unreachable host, gives false.
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            return false;
        } finally {
            // Disconnect runs on every path; when openConnection itself fails, connection stays
            // null and nothing is disconnected.
            if (connection != null)
                connection.disconnect();
        }
    }

    public void setListener(GDWebServiceClientListener listener) { this.listener = listener; }
    public void setAddAuthenticationHeader(boolean addAuthenticationHeader) { this.addAuthenticationHeader = addAuthenticationHeader; }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * The parameters URL-encoded as "key=value&..." (null values left out).
     */
    public String paramsToString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value drops the whole pair, key included; an empty string still sends "key=".
            if (param.getValue() == null)
                continue;
            if (result.length() > 0)
                result.append('&');
            // URLEncoder uses form encoding: with a set to "x y" and b to "&", the result is
            // a=x+y&b=%26.
            result.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                  .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    public GDWebServiceResponse errorResponse(String error) {
        // The message is wrapped in a GDException and no body is given, so the response reads as a
        // failure.
        return new GDWebServiceResponse(new GDException(sessionContext, error), null);
    }

    /**
     * Runs the request on the calling thread.
     */
    public GDWebServiceResponse executeSync(int cacheLifeTimeInSeconds) {
        HttpURLConnection connection = null;
        try {
            String query = paramsToString();
            boolean get = (method == GDMethodEnum.Get);
            // For Get the query is joined with & when the URL already has a query part, else with
            // ?: "/api?x=1" plus "a=2" gives "/api?x=1&a=2"; an empty query leaves the URL as is.
            String target = (get && !query.isEmpty()) ? url + (url.contains("?") ? "&" : "?") + query : url;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(get ? "GET" : "POST");
            if (!get) {
                // Output must be enabled before getOutputStream, and the body is written and
                // closed before getResponseCode reads the reply.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    // An empty query still sends a Post, with an empty body.
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Only a 2xx reply is read from the input stream; other codes read the error stream,
            // which may be null and then reads as an empty string.
            if (code / 100 == 2)
                return new GDWebServiceResponse(sessionContext, read(connection.getInputStream()), connection.getContentType(), null, ignoreContentErrors);
            // No body is passed with the error: a body would make the response count as a success.
            return new GDWebServiceResponse(sessionContext, null, null,
                    "HTTP " + code + " " + connection.getResponseMessage() + ": " + read(connection.getErrorStream()), ignoreContentErrors);
        } catch (Exception e) {
            // Every exception, from a bad URL to a read failure, becomes an error response holding
            // the exception's class and message, so executeSync never throws.
            return errorResponse(e.getClass().getName() + ": " + e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Runs the request on the calling thread and gives the response to the listener there.
     */
    public GDWebServiceResponse executeSync(int cacheLifeTimeInSeconds, GDWebServiceClientListener listener) {
        GDWebServiceResponse response = executeSync(cacheLifeTimeInSeconds);
        // A null listener is allowed; the response is still returned.
        if (listener != null)
            listener.webServiceResponse(response);
        return response;
    }

    /**
     * Runs the request through callThread and gives the response to the listener set before.
     */
    public void executeASync(int cacheLifeTimeInSeconds) {
        // The listener is captured before the task is handed on, so a later setListener does not
        // redirect this request.
        final GDWebServiceClientListener requestListener = listener;
        callThread(() -> executeSync(cacheLifeTimeInSeconds, requestListener));
    }

    public void executeASync(int cacheLifeTimeInSeconds, GDWebServiceClientListener listener) {
        // Replaces the client's listener, so later executeASync calls without a listener use this
        // one too.
        this.listener = listener;
        executeASync(cacheLifeTimeInSeconds);
    }

    /**
     * Runs the task in place; platforms override it to run it on another thread.
     */
    protected void callThread(Runnable task) {
        if (task != null)
            task.run();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        // try-with-resources closes the stream after it has been read whole and decoded as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
