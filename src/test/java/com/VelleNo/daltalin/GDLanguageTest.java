/*
 * Switches the app language through the side menu, first with the back end stopped and then with
 * it running. While stopped, the choice must still close the menu and leave English in place.
 * While running, the configurations must report Hebrew, the bottom toolbar must show Hebrew text,
 * and the header and year/month rows must be reordered for right-to-left. chooseLanguage finds
 * entries by their visible text, so it must be called while the menu shows that text.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Select language: Hebrew comes from the config service and turns the screen right-to-left. */
@RunWith(RobolectricTestRunner.class)
public class GDLanguageTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void hebrewFromConfigServiceTurnsScreenRightToLeft() throws Exception {
        GDMainView activity = GDHostStandIn.startApp().get();
        GDHostStandIn.closeFirstRunOverlays(activity);
        // These references are checked after the switch, so the reorder must happen in these same
        // views.
        GDMainMenu menu = activity.findViewById(R.id.menuLayout);
        View header = activity.findViewById(R.id.headerLayout);
        ViewGroup yearMonth = activity.findViewById(R.id.yearMonthLayout);

        // the back end stopped: the change reports back, the menu closes and English stays
        backEnd.stop();
        chooseLanguage(activity, menu, "Hebrew");
        assertTrue(GDHostStandIn.runUntil(activity, () -> !menu.isOpen(), 20));
        assertEquals("English", activity.configurations().getLanguage());
        // The toolbar still shows the English label.
        assertTrue(GDHostStandIn.texts(activity.findViewById(R.id.tbBottom)).contains("Today"));

        backEnd.start();
        chooseLanguage(activity, menu, "Hebrew");
        assertTrue(GDHostStandIn.runUntil(activity, () -> !menu.isOpen(), 20));
        assertEquals("Hebrew", activity.configurations().getLanguage());
        List<String> texts = GDHostStandIn.texts(activity.findViewById(R.id.tbBottom));
        // The toolbar now shows the Hebrew label and no longer the English one.
        assertTrue(texts.toString(), texts.contains("היום"));
        assertFalse(texts.toString(), texts.contains("Today"));
        // right-to-left: the header starts with the logo, the month description comes before the year's
        assertEquals(R.id.ivLogo, ((ViewGroup) header).getChildAt(0).getId());
        assertEquals(R.id.monthDescriptionView, yearMonth.getChildAt(0).getId());
        activity.findViewById(R.id.ivMenu).performClick();
        // The reopened menu shows its own entries in Hebrew.
        assertTrue(GDHostStandIn.texts(menu).contains("שפה"));
    }

    /** Opens the menu and the Language group, taps the language (by the texts the user sees). */
    static void chooseLanguage(GDMainView activity, GDMainMenu menu, String language) {
        activity.findViewById(R.id.ivMenu).performClick();
        assertTrue(menu.isOpen());
        // The group is found by its English title, which is still shown at this point in both
        // calls.
        GDHostStandIn.click(menu, "Language");
        GDHostStandIn.click(menu, language);
        // A condition that never holds makes runUntil just run the app for the whole limit,
        // letting the tap's work go on.
        GDHostStandIn.runUntil(activity, () -> false, 0.2);
    }
}
