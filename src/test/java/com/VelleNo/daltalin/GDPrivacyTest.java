/*
 * Checks the first-run privacy dialog, found through the fragment tagged "AgreeToPrivacyPolicy". A
 * tap on its text starts the web content screen; Decline leads to a PolicyDeclined message whose
 * Goodbye finishes the activity without storing agreement; Agree stores "agreePrivacyPolicy" in
 * the default shared preferences, after which another `agreePrivacyPolicy` call shows no dialog.
 * The steps must run in this order, since each leaves the preference and dialog state the next one
 * needs. The intent captured at the first tap is only turned into a web screen at the very end.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The privacy and terms dialog of the first run: the policy page, Decline, Agree. */
@RunWith(RobolectricTestRunner.class)
public class GDPrivacyTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    static AlertDialog privacyDialog(GDMainView activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AgreeToPrivacyPolicy");
        // Null unless the fragment exists, has a dialog and that dialog is showing; callers read
        // null as no dialog on screen.
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? (AlertDialog) fragment.getDialog() : null;
    }

    @Test
    public void policyPageDeclineAndAgree() {
        GDMainView activity = GDHostStandIn.startApp().get();
        assertTrue(GDHostStandIn.runUntil(activity, () -> privacyDialog(activity) != null, 10));

        // a tap on the text opens the policy page (its toolbar is checked last: that screen takes the session)
        privacyDialog(activity).findViewById(R.id.tvViewPrivacyPolicy).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and built into a screen at the end.
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GDWebContentActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/pages/privacy.html", page.getStringExtra("url"));

        // Decline: PolicyDeclined (after the start's messages), whose Goodbye ends the screen
        privacyDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The expected texts come from the session's language strings, so the checks follow
        // whatever the loaded dataset says.
        String declinedText = activity.sessionContext().getLanguageString("PolicyDeclined");
        AlertDialog declined = GDHostStandIn.message(activity, declinedText);
        assertTrue(GDHostStandIn.texts(declined.getWindow().getDecorView()).contains(declinedText));
        assertEquals(activity.sessionContext().getLanguageString("Goodbye"), declined.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        declined.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(GDHostStandIn.runUntil(activity, activity::isFinishing, 5));
        // Decline leaves the preference false, the same value read when it was never set.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("agreePrivacyPolicy", false));

        // not agreed: the check each start runs asks again; Agree stores it and a later check does not ask
        activity.agreePrivacyPolicy();
        assertTrue(GDHostStandIn.runUntil(activity, () -> privacyDialog(activity) != null, 5));
        privacyDialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(GDHostStandIn.runUntil(activity, () -> PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("agreePrivacyPolicy", false), 5));
        activity.agreePrivacyPolicy();
        // With nothing to wait for, the app simply runs for 0.5 so that a dialog, if one were
        // opened, would be showing before the null check.
        GDHostStandIn.runUntil(activity, () -> false, 0.5);
        assertNull(privacyDialog(activity));

        // the policy page opened by the tap shows no toolbar
        GDWebContentActivity web = Robolectric.buildActivity(GDWebContentActivity.class, page).setup().get();
        assertEquals(View.GONE, web.findViewById(R.id.tbBottom).getVisibility());
    }
}
