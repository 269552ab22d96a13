/*
 * Builds a modal dialog that asks the user to accept the privacy terms and reports the outcome to
 * onAgreeHandler as one of the strings agree, decline or viewPrivacyPolicy. set must be called
 * before the fragment creates its dialog; without a session, the dialog logs an error and returns
 * a bare dialog. The body layout and its text view are looked up by resource name, and the
 * tap-to-agree text is underlined between two markers. The back key declines once and then clears
 * the handler, so later button presses report nothing.
 */
package com.galvivan.androidbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDOnCompletionHandler;

public class GDPrivacyAndTermsDialog extends DialogFragment {
    protected GDAndroidSessionContext sessionContext;
    protected GDAndroidConfigurations configurations() { return sessionContext.configurations(); }

    protected GDOnCompletionHandler onAgreeHandler = null;

    /**
     * Stores the values that onCreateDialog and the callbacks read later. The handler may be null,
     * in which case every choice is ignored.
     */
    public void set(GDAndroidSessionContext sessionContext, GDOnCompletionHandler onAgreeHandler) {
        this.sessionContext = sessionContext;
        this.onAgreeHandler = onAgreeHandler;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GDDialogBuilder builder = new GDDialogBuilder(sessionContext, getActivity());

        if (sessionContext == null) {
            GDConfigurations.staticLogError(null, "GDPrivacyAndTermsDialog.onCreateDialog: sessionContext is null");
            return builder.create();
        }

        builder.setTitle("%Welcome%");
        builder.setPositiveButton("%AgreeAndContinue%", (DialogInterface dialog, int id) -> {
            if (onAgreeHandler != null)
                onAgreeHandler.onCompletion("agree");
        });

        builder.setNegativeButton("%DeclineAndExit%", (DialogInterface dialog, int id) -> {
            if (onAgreeHandler != null)
                onAgreeHandler.onCompletion("decline");
        });

        // Any failure from here on is logged and skipped, so the dialog is still created with its
        // title and buttons.
        try {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(GDDialogBuilder.getDialogResource(sessionContext, "privacy_terms_layout"), null, false);
            builder.setView(dialogLayout);

            dialogLayout.setBackground(new ColorDrawable(configurations().getColorElement("ModalBK")));
            TextView textView = dialogLayout.findViewById(GDDialogBuilder.getDialogResource(sessionContext, "privacy_terms_tvViewPrivacyPolicy"));

            String tapToAgreeString = configurations().getLanguageString("TapToAgree");
            // For example, with Read %STARTLINK%terms%ENDLINK% now, spanStart is 5 and %ENDLINK%
            // is found at 21. After the adjustment below, the underline covers 5 to 10, which is
            // the word terms in the cleaned string.
            int spanStart = tapToAgreeString.indexOf("%STARTLINK%");
            int spanEnd = tapToAgreeString.indexOf("%ENDLINK%");
            if (spanEnd != -1 && spanStart != -1) spanEnd -= 11;       //	The 11 is the length of %STARTLINK%, removed before the end link

            tapToAgreeString = tapToAgreeString.replace("%STARTLINK%", "");
            tapToAgreeString = tapToAgreeString.replace("%ENDLINK%", "");

            // A missing marker extends the underline to that end of the text, so with no markers
            // the whole string is underlined.
            if (spanStart == -1) spanStart = 0;
            if (spanEnd == -1) spanEnd = tapToAgreeString.length();

            SpannableString content = new SpannableString(tapToAgreeString);
            content.setSpan(new UnderlineSpan(), spanStart, spanEnd, 0);
            GDBaseActivity.setTextView(sessionContext, textView, tapToAgreeString, "TapToAgree", null, null);
            // Set after setTextView so that the underlined spannable is the text left on screen.
            textView.setText(content);

            int padding = sessionContext.convertDPtoP(16.0);
            textView.setPadding(padding, 0, padding,0);

            // Only signals the request: the URL itself is not passed, and nothing is sent when the
            // definition lookup returns an error.
            textView.setOnClickListener((View v) -> {
                String privacyPolicyURL = sessionContext.getLanguageGeneralDefinition("PrivacyPolicyURL",true);
                if (!GDConfigurations.isError(privacyPolicyURL)) {
                    if (onAgreeHandler != null)
                        onAgreeHandler.onCompletion("viewPrivacyPolicy");
                }
            });
        } catch (Exception e) {
            sessionContext.LogError("Resource item wasn't found", e);
        }

        // Acts only on key release, so one back press declines once. Clearing the handler also
        // silences the button callbacks, because they read the field at click time.
        builder.setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> {
            if ((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                if (onAgreeHandler != null) {
                    onAgreeHandler.onCompletion("decline");
                    onAgreeHandler = null;
                }
            }
            return false;       //	Always return false, so the dialog still can be dismissed
        });

        AlertDialog dialog = builder.create();
        // The dialog buttons are only fully set up once the dialog is shown, so their styling
        // waits for onShow.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                sessionContext.setButton(btn, true, 1, 0.2);
                // Horizontal padding drops by 20%, for example from 40 px to 32, while vertical
                // padding is kept.
                btn.setPadding((int)(btn.getPaddingLeft() * 0.8), btn.getPaddingTop(), (int)(btn.getPaddingRight() * 0.8), btn.getPaddingBottom());		//	Make the button smaller...

                btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                sessionContext.setButton(btn, true,  1, 0.2);
                btn.setPadding((int)(btn.getPaddingLeft() * 0.8), btn.getPaddingTop(), (int)(btn.getPaddingRight() * 0.8), btn.getPaddingBottom());		//	Make the button smaller...
            }
        });
        return dialog;
    }
}
