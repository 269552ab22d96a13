/*
 * Shows queued messages as Android AlertDialogs on the session's current Activity, one at a time.
 * presentMessage builds each dialog on the UI thread from a title, optional text, an optional web
 * page and up to three buttons. The shared messageIsPresented flag marks a dialog as showing until
 * it is dismissed. Dismissal clears the flag and calls presentMessages while messages are still
 * waiting. waitAndPresentMessages is empty here, so the dismiss listener drives the queue.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galvivan.basecomponents.GDMessageButton;
import com.galvivan.basecomponents.GDMessageHandler;
import com.galvivan.basecomponents.GDSessionContext;

public class GDAndroidMessageHandler extends GDMessageHandler {

    private final GDAndroidSessionContext sessionContext;

    @Override
    protected GDAndroidConfigurations configurations() {
        // Returns the Android configurations from the session, which setButtons reads for layout
        // direction.
        return sessionContext.configurations();
    }

    public GDAndroidMessageHandler(GDSessionContext sessionContext) {
        super(sessionContext);
        this.sessionContext = (GDAndroidSessionContext)sessionContext;
    }

    @Override
    protected boolean presentMessage(final GDMessage message) {
        // The activity is read once, so the dialog and its dismiss callback stay bound to the
        // activity that was current at call time.
        final Activity messageActivity = sessionContext.getActivity();

        // Set before the UI thread gets to it, so a check made meanwhile sees the message coming.
        messageIsPresented = true;
        messageActivity.runOnUiThread(() -> {
            GDDialogBuilder dialogBuilder = new GDDialogBuilder(sessionContext, messageActivity);

            dialogBuilder.setTitle(message.title());
            setButtons(dialogBuilder, message);

            if (message.message() != null) {
                dialogBuilder.setMessage(message.message());
            }
            // A URL is shown in a WebView that fills a vertical LinearLayout set as the dialog
            // view, alongside any text message.
            if (message.url() != null) {
                WebView messageView = new WebView(messageActivity);
                messageView.loadUrl(message.url());

                LinearLayout linearLayout = new LinearLayout(messageActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                linearLayout.addView(messageView);
                dialogBuilder.setView(linearLayout);
            }


            AlertDialog dialog = dialogBuilder.create();

            // Every dismissal, by a button or otherwise, frees the slot and chains to the next
            // waiting message.
            dialog.setOnDismissListener((dialog1) -> {
                messageIsPresented = false;
                if (countWaitingMessages() > 0) {
                    messageActivity.runOnUiThread(() -> presentMessages());
                }
            });

            try {
                dialog.show();
            }
            // may happen when activity is between states
            catch (Exception e) {
                sessionContext.LogError(e);
            }
        });

        // Always returns true, because the dialog is shown later on the UI thread and a failure
        // there is only logged.
        return true;
    }

    /**
     * Places the message's buttons in order into the positive, neutral and negative slots, and a
     * fourth button ends the loop. With no buttons at all, a single "%Continue%" positive button
     * is added.
     */
    private void setButtons(AlertDialog.Builder dialogBuilder, GDMessage message) {
        int buttonPos = 0;
        if (message != null && message.buttons != null) {
            for (final GDMessageButton iterButton : message.buttons) {
                final GDMessageAction iterAction = iterButton.action();
                // The action runs before the dismiss, so the next queued message appears only
                // after the action.
                DialogInterface.OnClickListener iterButtonListener = (dialog, which) -> {
                    if (iterAction != null) {
                        iterAction.doAction();
                    }
                    dialog.dismiss();
                };


                int realButtonPos;
                // In RTL the order is reversed: the first button (0) goes to the negative slot (2
                // - 0 = 2) and the third to the positive slot (2 - 2 = 0).
                if (configurations().isRTL())
                    realButtonPos = 2 - buttonPos;
                else
                    realButtonPos = buttonPos;


                switch (realButtonPos) {
                    case 0:
                        dialogBuilder.setPositiveButton(iterButton.title(), iterButtonListener);
                        break;
                    case 1:
                        dialogBuilder.setNeutralButton(iterButton.title(), iterButtonListener);
                        break;
                    case 2:
                        dialogBuilder.setNegativeButton(iterButton.title(), iterButtonListener);
                        break;
                    default:
                        // In case there are more than 3 buttons, ignore them..
                        return;
                }

                buttonPos++;
            }
        }

        if (buttonPos == 0) {
            // Set a positive button
            dialogBuilder.setPositiveButton("%Continue%", (dialog, which) -> dialog.dismiss());
        }


    }

    @Override
    protected void waitAndPresentMessages() {
    }
}
