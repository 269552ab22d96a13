/*
 * Shows a web page in a transparent, zoomable web view with a rotating loader, then hands a
 * toolbar choice back to the activity that started it. onCreate reads the "url" and "options"
 * extras from the launching intent. A url starts the loader and the page load, and the listener
 * stops the loader when loading finishes. The "options" value sets showToolbar, which
 * populateToolbar reads to show or hide the bottom toolbar. Each toolbar button ends the activity
 * through performAction, which returns the button's name as the result intent's action.
 */
package com.VelleNo.daltalin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDRotatingImage;
import com.galvivan.androidbase.GDToolbarButton;
import com.galvivan.androidbase.GDWebView;
import com.galvivan.basecomponents.GDException;

import java.util.ArrayList;

public class GDWebContentActivity extends GDBaseActivity
{
    /**
     * Value of the "options" extra that hides the bottom toolbar.
     */
    public static final String NO_TOOLBAR = "NO_TOOLBAR";
    boolean showToolbar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_content_layout);
        try {
            setBackground(true);
        } catch (GDException ex) {}

        GDWebView webView = findViewById(R.id.webContentView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        // Caching is off, so each visit loads the page from the network again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        GDRotatingImage rotatingImage = findViewById(R.id.loaderImage);

        boolean isRTL = sessionContext().configurations().isRTL();
        GDWebView.GDWebViewListener listener = new GDWebView.GDWebViewListener() {
            @Override
            public void webViewDidFinishLoad() {
                rotatingImage.stopRotation();
            }

            @Override
            public boolean handleUrlRequest(WebResourceRequest request) {
                return false;
            }
        };

        webView.setListener(listener);
        webView.setView(sessionContext(), true, true);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String url = extras.getString("url");
            if (url != null)
            {
                // The loader gets its logo only when a url is present. The last argument is -1 in
                // right-to-left layouts and 1 otherwise.
                rotatingImage.setView(sessionContext(), R.drawable.logo_transparent, isRTL ? -1f : 1f);
                webView.loadUrl(url);
            }

            // equals is called on the constant, so a missing "options" extra gives false rather
            // than a NullPointerException.
            if (NO_TOOLBAR.equals(extras.getString("options")))
            {
                showToolbar = false;
            }
        }
    }

    @Override
    protected ArrayList<GDToolbarButton> populateToolbar() {
        ArrayList<GDToolbarButton> tbButtons = super.populateToolbar();
        tbBottom.backgroundColor = "MainToolbarBK";
        // Reads showToolbar as onCreate set it from the "options" extra. It stays true, so the
        // toolbar is shown, when that extra is absent or differs.
        tbBottom.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        // Each button passes its own name to performAction, so the caller receives "HoursQuality",
        // "DayQuality", "Home" or "SelectDate" as the result action.
        tbButtons.add(new GDToolbarButton(sessionContext(), "HoursQuality", "%Hours%", R.drawable.light10_device_access_time, (v) -> performAction("HoursQuality")));
        tbButtons.add(new GDToolbarButton(sessionContext(), "DayQuality", "%Day%", R.drawable.light4_collections_view_as_list, (v) -> performAction("DayQuality")));
        tbButtons.add(new GDToolbarButton(sessionContext(), "Home", "%Home%", R.drawable.home, (v) -> performAction("Home")));
        tbButtons.add(new GDToolbarButton(sessionContext(), "SelectDate", "%Date%", R.drawable.light4_collections_go_to_today, (v) -> performAction("SelectDate")));
        return tbButtons;
    }

    protected void performAction(String button)
    {
        // The button name becomes the intent's action string and is returned with RESULT_OK.
        // finish then closes the page.
        setResult(RESULT_OK, new Intent(button));
        finish();
    }
}
