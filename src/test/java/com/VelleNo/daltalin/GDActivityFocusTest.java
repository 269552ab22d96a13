/*
 * Robolectric test that starts the app on the month screen and drives the activity focus dialog:
 * it switches focus on, picks the second activity, applies it, and checks the title line and the
 * bar heights in the month view. It then checks that the suggestions button starts a mail chooser,
 * switches focus off and checks that the bars vanish, and finally loads a focus table directly.
 * The steps depend on their order, since each opening of the dialog starts from what the previous
 * Apply left.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The focus icon opens the activity focus dialog; Apply shows score bars and the activity's title line. */
@RunWith(RobolectricTestRunner.class)
public class GDActivityFocusTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void applyShowsScoreBarsAndTitle() throws Exception {
        // an earlier run agreed to the terms and saw the helpers
        GDHostStandIn.earlierRun(true);
        // startApp runs after earlierRun, so the app starts past the terms and helpers and shows
        // the month screen.
        GDMainView activity = GDHostStandIn.startApp().get();
        assertTrue(GDHostStandIn.monthScreenShown(activity));

        View dialog = openDialog(activity);
        SwitchMaterial toggle = dialog.findViewById(R.id.select_focus_active);
        assertEquals("Show activity focus", toggle.getText().toString());
        // Focus starts switched off with its options hidden; the click on the switch is what shows
        // them.
        assertFalse(toggle.isChecked());
        assertEquals(View.GONE, dialog.findViewById(R.id.select_focus_layout).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.select_focus_layout).getVisibility());
        Spinner spinner = dialog.findViewById(R.id.select_focus_spinner);
        assertEquals(4, spinner.getCount());
        // Index 1 is the entry the later asserts expect as Meetings.
        spinner.setSelection(1);
        // The condition never holds, so the call takes the full 0.2 seconds, giving the
        // description time to follow the selection.
        GDHostStandIn.runUntil(activity, () -> false, 0.2);
        assertEquals("Meeting people and making deals.", ((TextView) dialog.findViewById(R.id.select_focus_description)).getText().toString());
        List<String> texts = GDHostStandIn.texts(dialog);
        assertTrue(texts.toString(), texts.contains("Write to us") && texts.contains("Apply") && texts.contains("Meetings"));

        dialog.findViewById(R.id.btn_select_focus).performClick();
        GDHostStandIn.runUntil(activity, () -> false, 0.5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityFocusTitleAndLegend).getVisibility());
        assertEquals("Activity focus: Meetings", ((TextView) activity.findViewById(R.id.tvActivityFocusTitle)).getText().toString());
        // a bar in each scored cell, the taller the better the score (1 best, 3 least)
        List<GDDayInMonthView> scored = new ArrayList<>();
        collectCells(activity.findViewById(R.id.month_view), scored);
        assertFalse(scored.isEmpty());
        // Index 0 is unused; min starts high and max at 0, so the first height of each score sets
        // both, and activityFocus, taken as 1 to 3, indexes the arrays directly.
        int[] min = {0, 9999, 9999, 9999}, max = new int[4];
        for (GDDayInMonthView cell : scored) {
            int height = cell.activityView.getLayoutParams().height;
            // Every shown bar must have a positive fixed height.
            assertTrue(height > 0);
            min[cell.activityFocus] = Math.min(min[cell.activityFocus], height);
            max[cell.activityFocus] = Math.max(max[cell.activityFocus], height);
        }
        // For every pair of scores i < j, the tallest bar of the worse score j must be lower than
        // the shortest bar of the better score i, e.g. every score-3 bar lower than every score-2
        // bar; a score with no cells keeps min 9999 and max 0 and passes.
        for (int i = 1; i < 3; i++)
            for (int j = i + 1; j <= 3; j++)
                assertTrue(max[j] < min[i]);

        // Write to us: a mail to the contact address
        openDialog(activity).findViewById(R.id.select_focus_suggestions_button).performClick();
        // The button starts a chooser that wraps an ACTION_SEND intent, whose first recipient is
        // checked.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // switched off: no title line, no bars
        dialog = openDialog(activity);
        ((SwitchMaterial) dialog.findViewById(R.id.select_focus_active)).performClick();
        // The earlier Apply left the switch on, so the single click above turns it off before
        // Apply.
        dialog.findViewById(R.id.btn_select_focus).performClick();
        GDHostStandIn.runUntil(activity, () -> false, 0.5);
        assertEquals(View.GONE, activity.findViewById(R.id.activityFocusTitleAndLegend).getVisibility());
        scored.clear();
        collectCells(activity.findViewById(R.id.month_view), scored);
        // collectCells keeps only visible bars, so an empty list means every bar is hidden.
        assertTrue(scored.isEmpty());

        // a table whose second activity has no combinations: the others load, sorted by id
        GDActivityFocus focus = new GDActivityFocus(activity.sessionContext());
        // The keys arrive out of id order and N has no combinations array; only two types load,
        // and A, with the lowest id, comes first although it is given last.
        focus.load(new JSONObject("{\"B\":{\"id\":2,\"combinations\":[]},\"N\":{\"id\":3},\"A\":{\"id\":1,\"combinations\":[]}}"));
        assertEquals("A", focus.activityTypes().get(0).activity);
        assertEquals(2, focus.activityTypes().size());
    }

    static View openDialog(GDMainView activity) {
        activity.findViewById(R.id.ivSelectFocus).performClick();
        // Waits up to 5 seconds for the dialog fragment, found by its tag, to be added.
        GDHostStandIn.runUntil(activity, () -> activity.getSupportFragmentManager().findFragmentByTag("selectActivityFocus") != null, 5);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("selectActivityFocus");
        assertNotNull(fragment);
        assertTrue(fragment.getDialog().isShowing());
        // The decor view is the dialog window's root, so findViewById on it reaches every view in
        // the dialog.
        return fragment.getDialog().getWindow().getDecorView();
    }

    /** The cells whose activity bar shows. */
    static void collectCells(View view, List<GDDayInMonthView> scored) {
        // A cell counts only when its bar view is visible; the walk still descends into every
        // ViewGroup, whatever it holds.
        if (view instanceof GDDayInMonthView && ((GDDayInMonthView) view).activityView.getVisibility() == View.VISIBLE)
            scored.add((GDDayInMonthView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectCells(((ViewGroup) view).getChildAt(i), scored);
    }
}
