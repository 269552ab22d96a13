/*
 * Opens the side menu, checks the debug entries shown to a DEBUG-tagged account, then taps each
 * regular item. Each item is checked against one of three outcomes from a table: a send chooser
 * checked by a callback, messages answered in order, or a web-content page at a given URL whose
 * loader must stop turning once left. clickItem walks the view tree for the GDMenuItem whose first
 * text starts with the title. answer waits for a dialog holding the text and presses its positive
 * button. Both helpers read the activity field, so it must be set before they run.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.galvivan.androidbase.GDMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/** The side menu opens and closes; each item does what it offers. */
@RunWith(RobolectricTestRunner.class)
public class GDMenuTest {

    /**
     * Prefix of every page URL the menu items are expected to open.
     */
    static final String PAGES = "http://127.0.0.1:18080/pages/";

    // the operator gave this account the DEBUG tag
    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule("{\"accounts\":{\"" + GDHostStandIn.ACCOUNT + "\":{\"tags\":\"DEBUG\"}}}", true);
    /**
     * Set at the start of the test; clickItem and answer pass it to runUntil.
     */
    GDMainView activity;

    @Test
    public void menuItemsDoWhatTheyOffer() {
        // an earlier run agreed to the terms and saw the helpers
        GDHostStandIn.earlierRun(true);
        // earlierRun is called before startApp so the app starts as if terms and helpers were
        // already seen.
        activity = GDHostStandIn.startApp().get();
        assertTrue(GDHostStandIn.monthScreenShown(activity));
        // the first run's messages: the trial, what is new
        answer("Your free Dates trial");
        answer("What is new in version 2.1.10");

        View menu = activity.findViewById(R.id.menuLayout);
        activity.findViewById(R.id.ivMenu).performClick();
        // The menu button toggles: visible after one press, GONE after the next.
        assertEquals(View.VISIBLE, menu.getVisibility());
        List<String> texts = GDHostStandIn.texts(menu);
        // These entries exist only because the rule gave the account the DEBUG tag.
        for (String title : new String[]{"Debug mode", "Dev Server", "Reload Configurations", "Reset activity tags", "Language env: prod"})
            assertTrue(title + " in " + texts, texts.contains(title));
        activity.findViewById(R.id.ivMenu).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        // Each row pairs a title prefix with an expected outcome. A Consumer checks the chooser
        // intent, a String[] lists messages to answer in order, and a String is the URL a
        // web-content activity must load.
        Object[][] items = {
                {"Share the app", (Consumer<Intent>) chooser -> assertEquals(PAGES + "about.html", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT))},
                {"Contact us", (Consumer<Intent>) chooser -> {
                    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    // Only the first recipient is checked.
                    assertEquals("contact@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
                    // a mail app's filter takes it
                    assertTrue(IntentFilter.create(Intent.ACTION_SEND, "text/plain").match(activity.getContentResolver(), mail, false, "mail") >= 0);
                }},
                {"Release notes", new String[]{"What is new in version 2.1.10"}},
                {"Subscription valid until", new String[]{"The store is not available now"}},
                {"User ID", new String[]{"Do you want to sign out?", "You are signed out."}},
                {"Videos", PAGES + "videos.html"},
                {"Follow us", PAGES + "followus.html"},
                {"Privacy policy", PAGES + "privacy.html"},
                {"About", PAGES + "about.html"}};
        // The menu is reopened for every item because each click closes it, as asserted below.
        for (Object[] item : items) {
            activity.findViewById(R.id.ivMenu).performClick();
            List<String> shown = clickItem(menu, (String) item[0]);
            assertNotNull(item[0] + " in " + GDHostStandIn.texts(menu), shown);
            // The User ID item shows its title and the account as two texts, and exactly those
            // two.
            if (item[0].equals("User ID"))
                assertEquals(List.of("User ID", GDHostStandIn.ACCOUNT), shown);
            assertEquals(View.GONE, menu.getVisibility());
            if (item[1] instanceof Consumer) {
                // getNextStartedActivity takes the intent off Robolectric's list, so each item
                // sees only its own.
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
                ((Consumer<Intent>) item[1]).accept(chooser);
            } else if (item[1] instanceof String[]) {
                for (String message : (String[]) item[1])
                    answer(message);
            } else {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(GDWebContentActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(item[1], intent.getStringExtra("url"));
                // The page activity is built from the recorded intent, since Robolectric does not
                // start it.
                ActivityController<GDWebContentActivity> page = Robolectric.buildActivity(GDWebContentActivity.class, intent).setup();
                assertEquals(item[1], shadowOf((WebView) page.get().findViewById(R.id.webContentView)).getLastLoadedUrl());
                // The loader container's first child is the view that rotates.
                View loader = ((ViewGroup) page.get().findViewById(R.id.loaderImage)).getChildAt(0);
                // Destroyed without onPageFinished ever being called, so the page never finished
                // loading.
                page.pause().stop().destroy();
                // left before the page finished loading: its loader stops turning
                GDHostStandIn.runUntil(activity, () -> false, 0.7);
                // The angle is read after the settling run above.
                float angle = loader.getRotation();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                // Exact equality after 200 ms more: any remaining animation would change the
                // angle.
                assertEquals(angle, loader.getRotation(), 0);
            }
            // signed out: no saved account is left for a later failed sign-in to bring back
            if (item[0].equals("User ID"))
                assertNull(activity.sessionContext().getPreferences().getString("UserID", null));
        }

        // a debug item's summary is still there when the menu opens again
        activity.findViewById(R.id.ivMenu).performClick();
        // Clicking the item closes the menu.
        clickItem(menu, "Reset activity tags");
        activity.findViewById(R.id.ivMenu).performClick();
        // The second press reopens the menu, and the summary must still show there.
        activity.findViewById(R.id.ivMenu).performClick();
        assertTrue(GDHostStandIn.texts(menu).contains("Reset done."));
    }

    /** Clicks the shown menu item whose title starts with the text; returns the item's texts. */
    List<String> clickItem(View view, String title) {
        // Texts of the whole subtree with blanks removed, so the first entry is the item's title.
        List<String> texts = GDHostStandIn.texts(view);
        texts.removeIf(String::isBlank);
        // A parent is tested before its children, so the outermost matching GDMenuItem wins.
        // startsWith lets titles with more text after them match, such as "Subscription valid
        // until" followed by a date.
        if (view instanceof GDMenuItem && !texts.isEmpty() && texts.get(0).startsWith(title)) {
            view.performClick();
            // Runs the app briefly so the click's work happens before the caller checks.
            GDHostStandIn.runUntil(activity, () -> false, 0.2);
            return texts;
        }
        // Depth-first over children; the first match returns, and null means no item matched
        // anywhere below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts = clickItem(((ViewGroup) view).getChildAt(i), title);
            if (texts != null)
                return texts;
        }
        return null;
    }

    /** Waits for the message holding the text and presses its first button. */
    void answer(String text) {
        // The wait's result is not asserted; the checks below fail with the text if no such
        // message appeared.
        GDHostStandIn.runUntil(activity, () -> GDHostStandIn.messageShown() != null
                && GDHostStandIn.texts(GDHostStandIn.messageShown().getWindow().getDecorView()).toString().contains(text), 10);
        AlertDialog message = GDHostStandIn.messageShown();
        assertNotNull(text, message);
        List<String> texts = GDHostStandIn.texts(message.getWindow().getDecorView());
        // toString of the list lets the text match part of any entry.
        assertTrue(texts.toString(), texts.toString().contains(text));
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run before the next step looks for a message.
        GDHostStandIn.runUntil(activity, () -> false, 0.2);
    }
}
