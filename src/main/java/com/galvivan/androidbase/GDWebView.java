/*
 * A WebView that applies optional JavaScript and zoom settings, passes navigation and
 * page-finished events to a listener, and writes console messages and load errors to the session
 * log. It also provides a bridge: runJavascript loads a javascript: URL that hands the value of an
 * expression to window.android.onData, which passes it to the completion listener. setView must be
 * called first, because it installs the clients, the bridge and the session context that logging
 * needs. Only one completion listener is held, so each runJavascript call replaces the previous
 * one, and overlapping calls deliver their results to the newest listener.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GDWebView extends WebView {
    private GDWebViewListener listener = null;
    private OnJavascriptCompletionListener javascriptCompletionListener = null;
    protected GDAndroidSessionContext sessionContext;

    /**
     * When handleUrlRequest returns true, the listener has taken the navigation and the WebView
     * does not load the URL.
     */
    public interface GDWebViewListener {
        public void webViewDidFinishLoad();
        public boolean handleUrlRequest(WebResourceRequest request);
    }

    public void setListener(GDWebViewListener listener) {
        this.listener = listener;
    }

    public void setJavascriptCompletionListener(OnJavascriptCompletionListener javascriptCompletionListener) {
        this.javascriptCompletionListener = javascriptCompletionListener;
    }

    public GDWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setView(GDAndroidSessionContext sessionContext, boolean enableJavascript, boolean enableZoom) {
        this.sessionContext = sessionContext;

        //Enable Javascript
        final WebSettings webSettings = this.getSettings();
        // The bridge and runJavascript only work when JavaScript is enabled, so with false the
        // completion listener is never reached.
        if (enableJavascript) {
            webSettings.setJavaScriptEnabled(true);
        }
        // DOM storage is turned on whether or not the JavaScript flag is set.
        webSettings.setDomStorageEnabled(true);

        //Enable zoom
        if (enableZoom) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(true);
        }

        // Set custom WebChromeClient for logging
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage.message();
                // Empty console messages are skipped. Others are logged with their script line
                // number, and default handling continues through super.
                if (message != null && !message.isEmpty()) {
                    logMessage("WebView console (line " + consoleMessage.lineNumber() + "): " + message);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // There are three outcomes. The listener can take the navigation (true), it can
                // decline so the default client decides, or, with no listener, false lets the
                // WebView load the URL itself.
                if (listener != null) {
                    if (listener.handleUrlRequest(request)) {
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, request);
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The listener is told only after the default page-finished handling has run.
                if (listener != null) {
                    listener.webViewDidFinishLoad();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // logMessage sends a message to LogError only when it contains ---ERROR---, so
                // these errors go to the info log unless the description contains that marker.
                logMessage("WebView received error: errorCode=" + errorCode + " description=" + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // The page's scripts see this object as window.android. WebView calls @JavascriptInterface
        // methods on a background thread, so the completion listener runs there, not on the UI
        // thread.
        this.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onData(String data) {
                if (javascriptCompletionListener != null) {
                    javascriptCompletionListener.onCompletion(data);
                }
            }
        }, "android");
    }

    public void runJavascript(String javascript, OnJavascriptCompletionListener javascriptCompletionListener) {
        // A null or empty script does nothing and keeps the previous listener.
        if (javascript != null && !javascript.isEmpty()) {
            setJavascriptCompletionListener(javascriptCompletionListener);
            // For example, runJavascript("document.title", l) loads
            // "javascript:window.android.onData(document.title);", which delivers the page title
            // to l.onCompletion.
            this.loadUrl("javascript:window.android.onData(" + javascript + ");");
        }
    }

    public void logMessage(String inMessage) {
        if (inMessage != null && !inMessage.isEmpty()) {
            // Uppercasing first makes the marker check case-insensitive, so ---error--- also
            // counts as an error.
            if (inMessage.toUpperCase().contains("---ERROR---")) {
                sessionContext.LogError(inMessage);
            } else {
                sessionContext.LogInfo(inMessage);
            }
        }
    }

    public interface OnJavascriptCompletionListener {
        public void onCompletion(String results);
    }
}
