package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.VelleNo.daltalin.stubs.GDBackEndStub;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.galvivan.androidbase.GDAndroidBasePreferences;
import com.galvivan.androidbase.GDHelperButton;
import com.galvivan.androidbase.GDHelperView;
import com.galvivan.androidbase.GDMenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.util.List;

/** Job 7, Select language: Hebrew comes from the config service and turns the screen right-to-left. */
@RunWith(RobolectricTestRunner.class)
public class GDLanguageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path store;
    GDBackEndStub backEnd;

    @Before
    public void startBackEnd() throws Exception {
        store = folder.getRoot().toPath().resolve("records.json");
        backEnd = GDBackEndStub.start(GDBackEndStub.PORT, store);
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    @Test
    public void hebrewFromConfigServiceTurnsScreenRightToLeft() throws Exception {
        GDMainView activity = GDHostStandIn.startApp().get();
        closeFirstRunOverlays(activity);
        GDMainMenu menu = activity.findViewById(R.id.menuLayout);
        View header = activity.findViewById(R.id.headerLayout);
        ViewGroup yearMonth = activity.findViewById(R.id.yearMonthLayout);

        // the back end stopped: the change reports back, the menu closes and English stays
        backEnd.stop();
        chooseLanguage(activity, menu, "Hebrew");
        assertTrue(GDHostStandIn.runUntil(activity, () -> !menu.isOpen(), 20));
        assertEquals("English", activity.configurations().getLanguage());
        assertTrue(GDHostStandIn.texts(activity.findViewById(R.id.tbBottom)).contains("Today"));

        backEnd = GDBackEndStub.start(GDBackEndStub.PORT, store);
        chooseLanguage(activity, menu, "Hebrew");
        assertTrue(GDHostStandIn.runUntil(activity, () -> !menu.isOpen(), 20));
        assertEquals("Hebrew", activity.configurations().getLanguage());
        List<String> texts = GDHostStandIn.texts(activity.findViewById(R.id.tbBottom));
        assertTrue(texts.toString(), texts.contains("היום"));
        assertFalse(texts.toString(), texts.contains("Today"));
        // right-to-left: the header starts with the logo, the month description comes before the year's
        assertEquals(R.id.ivLogo, ((ViewGroup) header).getChildAt(0).getId());
        assertEquals(R.id.monthDescriptionView, yearMonth.getChildAt(0).getId());
        activity.findViewById(R.id.ivMenu).performClick();
        assertTrue(GDHostStandIn.texts(menu).contains("שפה"));
    }

    /** Opens the menu and the Language group, taps the language (by the texts the user sees). */
    static void chooseLanguage(GDMainView activity, GDMainMenu menu, String language) {
        activity.findViewById(R.id.ivMenu).performClick();
        assertTrue(menu.isOpen());
        click(menu, "Language");
        click(menu, language);
        GDHostStandIn.runUntil(activity, () -> false, 0.2);
    }

    /** Taps the visible menu row showing the title. */
    static void click(View view, String title) {
        if (view instanceof GDMenuItem && GDHostStandIn.texts(view).contains(title))
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                click(((ViewGroup) view).getChildAt(i), title);
    }

    /** First run: presses the messages' first button (InitialSubscription, privacy Agree), touches the helper labels away. */
    static void closeFirstRunOverlays(GDMainView activity) {
        GDAndroidBasePreferences preferences = (GDAndroidBasePreferences) activity.sessionContext().getPreferences();
        View[] touched = {null};
        assertTrue(GDHostStandIn.runUntil(activity, () -> {
            boolean shown = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shown = true;
                }
            View helper = helperView(activity.getWindow().getDecorView());
            if (helper != null && helper != touched[0])
                helper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            touched[0] = helper;
            return !shown && helper == null && preferences.agreePrivacyPolicy() && GDHelperButton.isActive();
        }, 30));
    }

    static View helperView(View view) {
        View found = view instanceof GDHelperView ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = helperView(((ViewGroup) view).getChildAt(i));
        return found;
    }
}
