/*
 * Sends feedback through the main menu's dialog and checks the record the back end stored, then
 * stops the back end and checks the failure message. openFeedback opens the menu, taps Feedback
 * and waits for a shown dialog that holds the rank view. waitForMessage waits for a dialog whose
 * texts include a given sentence. Both return messageShown(), so each relies on the newest dialog
 * being the one wanted.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Feedback: rank and comments from the menu reach the feedback service; FeedbackAdded, or FeedbackAddFailure. */
@RunWith(RobolectricTestRunner.class)
public class GDFeedbackTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void feedbackFromMenuIsStored() {
        GDMainView activity = GDHostStandIn.startApp().get();
        // Clears the first-run overlays so later clicks reach the month screen's controls.
        GDHostStandIn.closeFirstRunOverlays(activity);

        AlertDialog dialog = openFeedback(activity);
        Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(send.isEnabled()); // nothing given yet
        ((ViewGroup) dialog.findViewById(R.id.vwFeedbackRank)).getChildAt(3).performClick();
        assertTrue(send.isEnabled());
        dialog.<EditText>findViewById(R.id.etCommentLike).setText("The day colours");
        dialog.<EditText>findViewById(R.id.etCommentImprove).setText("More hours");
        send.performClick();
        AlertDialog message = waitForMessage(activity, "Thank you for your feedback!");
        // Exactly one stored record: a single send must not store twice.
        assertEquals(1, backEnd.stub().feedbacks().size());
        Map<String, String> feedback = backEnd.stub().feedbacks().get(0);
        assertEquals("4", feedback.get("rank"));
        assertEquals("The day colours", feedback.get("commentLike"));
        assertEquals("More hours", feedback.get("commentImprove"));
        // The account id is added by the app, not typed by the user.
        assertEquals(GDHostStandIn.ACCOUNT, feedback.get("accountID"));
        // Dismissing the thank-you message keeps it from being taken as the newest dialog later.
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the service fails (stopped): the user is told
        backEnd.stop();
        dialog = openFeedback(activity);
        dialog.<EditText>findViewById(R.id.etCommentImprove).setText("Offline");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMessage(activity, "Your feedback could not be sent. Please try again later.");
    }

    static AlertDialog openFeedback(GDMainView activity) {
        activity.findViewById(R.id.ivMenu).performClick();
        GDHostStandIn.click(activity.findViewById(R.id.menuLayout), "Feedback");
        // The rank view marks the feedback dialog apart from any other message.
        assertTrue(GDHostStandIn.runUntil(activity, () -> GDHostStandIn.messageShown() != null
                && GDHostStandIn.messageShown().findViewById(R.id.vwFeedbackRank) != null, 10));
        return GDHostStandIn.messageShown();
    }

    static AlertDialog waitForMessage(GDMainView activity, String text) {
        assertTrue(text, GDHostStandIn.runUntil(activity, () -> GDHostStandIn.messageShown() != null
                && GDHostStandIn.texts(GDHostStandIn.messageShown().getWindow().getDecorView()).contains(text), 20));
        return GDHostStandIn.messageShown();
    }
}
