/*
 * Checks the day-quality screen, which loads an asset page in a WebView. When the page reports
 * finished, the activity pushes theme values and the active day's quality items into it as
 * JavaScript URLs. Share then writes a JPEG snapshot into the cache and offers it through a
 * content URI. A custom WebView shadow records every URL passed to loadUrl, which is how the test
 * sees those script calls, and it lets the view take its real layout size. The recorded calls are
 * checked against the dates model's items and the asset HTML, so the page's element ids and script
 * functions must match what the app sends.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.daltalin.basecomponents.GDDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Toolbar Day fills the day-description page with the day's quality items and theme; Share offers an image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = GDDayQualityTest.ShadowPageWebView.class)
public class GDDayQualityTest {

    /**
     * Robolectric's WebView, keeping every URL handed to it. As a device's WebView it takes the frame its layout
     * gives it (Robolectric's has no engine to do so) and reports a page no taller than the view.
     */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Robolectric injects the WebView this shadow stands for.
         */
        @RealObject
        WebView view;
        /**
         * Every URL loaded, in order; the test clears it before page-finished so only the calls
         * made after that remain.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // Recording first, then delegating, keeps ShadowWebView's own last-loaded URL, which
            // the test also reads.
            urls.add(url);
            super.loadUrl(url, headers);
        }

        @ForType(View.class)
        interface ViewReflector {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Forwarding to View.setFrame gives the WebView the width and height its layout
            // assigns.
            return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected int getContentHeight() {
            // Content height is in CSS pixels, so view pixels are divided by density. On this
            // xxhdpi screen (density 3), a 2400-pixel view reports 800, a page no taller than the
            // view.
            return (int) (view.getHeight() / view.getResources().getDisplayMetrics().density);
        }
    }

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void dayPageFilledAndShared() throws Exception {
        // restored with no session (the process was gone): the empty screen shows, is left and reopened
        Robolectric.buildActivity(GDDayQualityActivity.class).setup().pause().stop().restart().resume();
        GDMainView main = GDHostStandIn.startApp().get();
        // The day is read before the screen opens; the page must show this day's items.
        GDDateTime day = ((GDDaltaLinSessionContext) main.sessionContext()).getDatesModel().activeGDDate;
        main.findViewById(R.id.tbBottom).findViewWithTag("DayQuality").performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GDMainView.RC_SHOW_DAY_QUALITY, request.requestCode);
        GDDayQualityActivity dayQuality = Robolectric.buildActivity(GDDayQualityActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // the page loads; once it has finished, the app hands it the theme and the day's quality items
        GDDayQualityView page = dayQuality.findViewById(R.id.dayQualityView);
        ShadowPageWebView shadow = Shadow.extract(page);
        // Robolectric's WebView renders nothing, so only the URL handed to it is checked here.
        assertEquals("file:///android_asset/day-description.html", shadow.getLastLoadedUrl());
        String html;
        // The asset is read so the ids and functions named in the calls can be checked against the
        // page itself.
        try (InputStream in = dayQuality.getAssets().open("day-description.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadow.urls.clear();
        // Robolectric never finishes a load on its own, so the test calls the activity's client
        // the way the engine would.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        // All calls are joined into one string so each expected call is a substring search.
        String calls = String.join("\n", shadow.urls);
        assertTrue(calls, calls.contains("document.body.style.backgroundColor = '#FFFFFF'"));
        assertTrue(calls, calls.contains("setStyleVar('--titleRowBackground', '#C5CAE9')"));
        // Only the variable's name is checked, not the size value passed with it.
        assertTrue(calls, calls.contains("setStyleVar('--headerFontSize', '"));
        for (GDDateTime.GDQualityDescriptionItem item : day.dateQualityDescription()) {
            // Each item becomes one script call: image items use addImageElement at 64 by 64. Text
            // items use addElement with newlines turned into <br> and single quotes into &#39;, so
            // the text cannot close the quoted argument. For example, "It's\ngood" becomes
            // It&#39;s<br>good.
            String call = item.image != null ? "addImageElement('" + item.div + "', '" + item.cls + "', '" + item.image + "', 64, 64)"
                    : "addElement('" + item.div + "', '" + item.cls + "', '" + item.content.replace("\n", "<br>").replace("'", "&#39;") + "')";
            assertTrue(call, calls.contains(call));
            // The target div must exist in the page, or the call would have nowhere to add the
            // element.
            assertTrue(html.contains("id=\"" + item.div + "\""));
        }
        // Checks each function's declared parameter list as literal text in the HTML.
        for (String function : new String[]{"setStyleVar(name, value)", "addElement(div, cls, html)", "addImageElement(div, cls, src, w, h)"})
            assertTrue(html.contains("function " + function));

        // Share: a snapshot of the page offered to other apps through the FileProvider; the file goes when they return
        dayQuality.findViewById(R.id.tbBottom).findViewWithTag("Share").performClick();
        // Share starts the send intent for result; returning that result is what removes the file.
        ShadowActivity.IntentForResult share = shadowOf(dayQuality).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("image/jpeg", share.intent.getType());
        // The grant flag lets the receiving app read the content URI.
        assertTrue((share.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Authority plus the cache path and file name the snapshot is written under.
        assertEquals("content://com.VelleNo.daltalin.fileprovider/cache/DaltaLin.jpeg", stream.toString());
        File image = new File(dayQuality.getCacheDir(), "DaltaLin.jpeg");
        // The snapshot is written before the intent goes out and must be non-empty.
        assertTrue(image.length() > 0);
        // A Share event must reach the back end for the account within the time limit.
        assertTrue(GDHostStandIn.runUntil(dayQuality, () -> !backEnd.stub().events("Share", GDHostStandIn.ACCOUNT).isEmpty(), 10));
        shadowOf(dayQuality).receiveResult(share.intent, Activity.RESULT_OK, null);
        // The result's arrival deletes the cached image.
        assertFalse(image.exists());
    }
}
