/*
 * Feedback form shown as a dialog fragment, with a five-step rank row, two clearable comment
 * fields and Send and Cancel buttons. sessionContext is not assigned in this class and must be set
 * before onCreateDialog runs. The IDs registered through setResources and
 * GDFeedbackRankView.setResources must also be in place by then. The rank view and both fields
 * report changes back here, and setActionReadyForSending updates Send from their contents. Send
 * builds one GDFeedbackItem and hands it to a new GDFeedback.
 */
package com.galvivan.androidbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDFeedback;
import com.galvivan.basecomponents.GDFeedbackItem;

public class GDFeedbackDialog extends DialogFragment implements GDFeedbackRankView.OnRankChangeListener, GDClearableEditText.ClearableEditTextListener   {

    private GDFeedbackRankView feedbackRankView;
    GDClearableEditText etCommentLike;
    GDClearableEditText etCommentImprove;
    Button btSendFeedback;
    protected GDAndroidSessionContext sessionContext;
    /**
     * Optional tag copied into each item sent; it stays null unless setRelatedAction is called.
     */
    protected String relatedAction = null;

    /**
     * Passed on to each GDFeedback that sendFeedback creates.
     */
    public GDFeedback.GDFeedbackListener feedbackListener=null;

    public void setRelatedAction (String action) {
        relatedAction = action;
    }

    protected GDAndroidConfigurations configurations() {
        return sessionContext.configurations();
    }


    /**
     * Registers the layout and view IDs under the names onCreateDialog later looks up. Without it,
     * those lookups throw and the error is logged.
     */
    public static void setResources (int layoutResID, int rankViewResID,int commentLikeTitleID,int commentLikeResID, int commentImproveTitleID, int commentImproveResID) {

        GDDialogBuilder.setDialogResourceID("feedback_layout",layoutResID);
        GDDialogBuilder.setDialogResourceID("vwFeedbackRank",rankViewResID);
        GDDialogBuilder.setDialogResourceID("tvCommentLikeTitle",commentLikeTitleID);
        GDDialogBuilder.setDialogResourceID("etCommentLike",commentLikeResID);
        GDDialogBuilder.setDialogResourceID("tvCommentImproveTitle",commentImproveTitleID);
        GDDialogBuilder.setDialogResourceID("etCommentImprove",commentImproveResID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)  {

        // Use the Builder class for convenient dialog construction
        GDDialogBuilder builder = new GDDialogBuilder(sessionContext,getActivity());
        builder.setTitle("%FeedbackTitle%");


        // Without an activity there is no inflater, so the dialog is built with only its title.
        if (getActivity()==null) return builder.create();

        {
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // A missing resource at any step below is logged and the rest of the setup is skipped.
            // The dialog may then show a partly set-up form with no Send or Cancel buttons.
            try {
                // Inflate and set the layout for the dialog
                View v = inflater.inflate(GDDialogBuilder.getDialogResource(sessionContext,"feedback_layout"), null,false);
                // Pass null as the parent view because its going in the dialog layout
                builder.setView(v);
                v.setBackgroundColor(Color.WHITE);

                feedbackRankView = v.findViewById(GDDialogBuilder.getDialogResource(sessionContext,"vwFeedbackRank"));
                // The rank view calls onRankChange on every tap.
                feedbackRankView.listener = this;
                feedbackRankView.setLayout(sessionContext);

                GDFont labelsFont = configurations().getLanguageFont("FeedbackLabels");

                TextView tvCommentLikeTitle = v.findViewById(GDDialogBuilder.getDialogResource(sessionContext,"tvCommentLikeTitle"));
                GDBaseActivity.setTextView(sessionContext,tvCommentLikeTitle,"%CommentLikeTitle%","DialogText",null,"DialogText");
                tvCommentLikeTitle.setGravity(Gravity.CENTER);

                // The clear icon goes on the left when the configuration is right-to-left, and on
                // the right otherwise.
                GDClearableEditText.Location vwLoc = sessionContext.configurations().isRTL() ? GDClearableEditText.Location.LEFT : GDClearableEditText.Location.RIGHT;
                int internalPadding = sessionContext.convertDPtoP(4.0);
                etCommentLike = v.findViewById(GDDialogBuilder.getDialogResource(sessionContext,"etCommentLike"));
                etCommentLike.setTextColor(Color.BLACK);
                etCommentLike.setGravity(configurations().getGravity());
                etCommentLike.setPadding(internalPadding,0,internalPadding,0);
                etCommentLike.setIconLocation(vwLoc);
                labelsFont.apply(etCommentLike);
                etCommentLike.setListener(this);
                // setText fires onTextChanged here, but setActionReadyForSending returns early
                // because btSendFeedback is still null until the dialog is shown.
                etCommentLike.setText("");
                // Each field gets its own GradientDrawable: a white fill with a 1 dp black border.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.WHITE);
                drawable.setStroke(sessionContext.convertDPtoP(1.0), Color.BLACK);
                etCommentLike.setBackground(drawable);

                TextView tvCommentImproveTitle = v.findViewById(GDDialogBuilder.getDialogResource(sessionContext,"tvCommentImproveTitle"));
                GDBaseActivity.setTextView(sessionContext,tvCommentImproveTitle,"%CommentImproveTitle%","DialogText",null,"DialogText");
                tvCommentImproveTitle.setGravity(Gravity.CENTER);
                etCommentImprove = v.findViewById(GDDialogBuilder.getDialogResource(sessionContext,"etCommentImprove"));
                etCommentImprove.setTextColor(Color.BLACK);
                etCommentImprove.setGravity(configurations().getGravity());
                etCommentImprove.setPadding(internalPadding,0,internalPadding,0);
                etCommentImprove.setIconLocation(vwLoc);
                labelsFont.apply(etCommentImprove);
                etCommentImprove.setListener(this);
                etCommentImprove.setText("");
                GradientDrawable drawable2 = new GradientDrawable();
                drawable2.setColor(Color.WHITE);
                drawable2.setStroke(sessionContext.convertDPtoP(1.0), Color.BLACK);
                etCommentImprove.setBackground(drawable2);

                // Add action buttons
                builder.setPositiveButton("%SendFeedback%", (dialog, id) -> sendFeedback())
                        .setNegativeButton("%Cancel%", (dialog, id) -> {});
            } catch (GDException e) {
                if (sessionContext!=null)
                    sessionContext.LogError(e);
                else
                    GDConfigurations.staticLogError(null,"GDFeedbackDialog: ",e);

            }
        }


        AlertDialog dialog = builder.create();
        // AlertDialog buttons exist only once the dialog is shown, so they are looked up here.
        // Send starts with setButton(...,false) and Cancel with true; later changes to Send come
        // from setActionReadyForSending.
        dialog.setOnShowListener(dialogInterface -> {

            btSendFeedback = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            sessionContext.setButton(btSendFeedback,false);
            Button negB = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            sessionContext.setButton(negB,true);
        });


        return dialog;
    }


    @Override
    public void didClearText() {
        setActionReadyForSending();
    }

    @Override
    public void onTextChanged(GDClearableEditText target) {
        setActionReadyForSending();
    }

    @Override
    public void onRankChange() {
        setActionReadyForSending();
    }

    /**
     * Does nothing until the show listener has stored the Send button. After that, Send gets true
     * when a rank is chosen (rankIndex 0 or more) or either comment is non-empty.
     */
    void setActionReadyForSending() {
        if (btSendFeedback==null) return;

        boolean hasFeedback = (feedbackRankView.rankIndex>=0)||(commentText(etCommentLike).length()>0)||(commentText(etCommentImprove).length()>0);
        sessionContext.setButton(btSendFeedback,hasFeedback);
    }

    /**
     * rankIndex is stored one-based as text, so no rank gives "0" and the third face gives "3".
     * Comments are sent as typed and may be empty.
     */
    public void sendFeedback () {
        GDFeedback feedback = new GDFeedback (sessionContext);
        feedback.listener = feedbackListener;
        GDFeedbackItem feedbackItem = new GDFeedbackItem(sessionContext);
        feedbackItem.rank = String.valueOf(feedbackRankView.rankIndex+1);
        feedbackItem.commentLike = commentText(etCommentLike);
        feedbackItem.commentImprove = commentText(etCommentImprove);
        feedbackItem.relatedAction = this.relatedAction;
        feedback.addFeedback(feedbackItem);
    }

    /**
     * Returns "" when the field has no Editable.
     */
    String commentText (GDClearableEditText text) {
        Editable e = text.getText();
        if (e==null) return "";
        return e.toString();
    }

}
