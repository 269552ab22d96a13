/*
 * AlertDialog builder that translates its texts through the session's language table and builds a
 * custom title. Layout and view IDs come from a static name-to-ID registry, which other classes
 * fill through setDialogResourceID before any dialog is built. Lookups of missing names log an
 * error and throw. Title, message and button labels that begin with '%' are treated as language
 * keys.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;

import java.util.HashMap;

public class GDDialogBuilder extends AlertDialog.Builder {


    /**
     * Shared by all builders and never cleared; registering a name again replaces its ID.
     */
    private static final HashMap<String,Integer> dialogResourceIDs =  new HashMap<>();

    protected final GDAndroidSessionContext sessionContext;

    protected GDAndroidConfigurations configurations() {
        return sessionContext.configurations();
    }

    public static void setDialogResourceID (String resName, int resID)
    {
        dialogResourceIDs.put(resName,resID);
    }

    /**
     * A null sessionContext always throws. A missing name throws only when mandatory is true;
     * otherwise null is returned.
     */
    public static Integer getDialogResource (GDAndroidSessionContext sessionContext, String resName, boolean mandatory) throws GDException
    {
        if (sessionContext==null) {
            GDConfigurations.staticLogError(null,"GDDialogBuilder.getDialogResource: sessionContext is null");
            throw new GDException(null,"GDDialogBuilder.getDialogResource: sessionContext is null");
        }
        Integer id = dialogResourceIDs.get(resName);
        if ((id==null)&&mandatory) {
            sessionContext.LogError("Dialog resource "+resName+" wasn't found");
            throw new GDException(sessionContext,"Dialog resource "+resName+" wasn't found");
        }
        return id;
    }

    /**
     * Uses a mandatory lookup, so the Integer unboxed here is never null.
     */
    public static int getDialogResource (GDAndroidSessionContext sessionContext, String resName) throws GDException
    {
        return getDialogResource(sessionContext,resName,true);
    }

    public GDDialogBuilder(GDAndroidSessionContext sessionContext,Activity activity) {
        super(activity);
        this.sessionContext = sessionContext;
        // With no session, the builder is left without an icon and sessionContext stays null.
        if (sessionContext==null) {
            GDConfigurations.staticLogError(null,"GDDialogBuilder: sessionContext is null");
            return;
        }

        // A missing dialog_title_icon is logged rather than thrown, so the dialog still builds.
        try {
            this.setIcon(getDialogResource(sessionContext,"dialog_title_icon"));
        } catch (GDException e) {
            sessionContext.LogError(e);
        }
    }


    /**
     * Null becomes "", and text not starting with '%' is returned unchanged. Otherwise it goes
     * through trimFirstAndLast and then getLanguageString, so "%Cancel%" is looked up while "OK"
     * stays "OK".
     */
    String getString (String text) {
        if (text == null) return "";
        return (text.isEmpty() || text.charAt(0) != '%') ? text : configurations().getLanguageString(configurations().trimFirstAndLast(text));
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        if (this.getContext() == null) return this;
        try {
            LinearLayout titleLayout = (LinearLayout) LayoutInflater.from(this.getContext()).inflate(getDialogResource(sessionContext,"dialog_title_layout"), null);
            ImageView icon = titleLayout.findViewById(getDialogResource(sessionContext,"dialog_title_icon"));
            TextView text = titleLayout.findViewById(getDialogResource(sessionContext,"dialog_title_text"));
            // The icon and text views are taken out of the inflated layout and re-added so their
            // order follows the reading direction: text first for right-to-left, icon first
            // otherwise.
            titleLayout.removeAllViewsInLayout();

            if (GDBaseActivity.shouldReverseToRTL(sessionContext)) {
                titleLayout.addView(text);
                titleLayout.addView(icon);
            } else {
                titleLayout.addView(icon);
                titleLayout.addView(text);
            }

            GDBaseActivity.setTextView(sessionContext, text, getString((String) title), "DialogTitle", "%CLEAR%", null);

            setCustomTitle(titleLayout);
        } catch (GDException e) {
            sessionContext.LogError(e);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return super.setMessage(getString((String)message));
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // Button labels get the same '%' language lookup as the title and message.
        return super.setPositiveButton(getString((String)text),listener);
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNeutralButton(getString((String)text),listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(getString((String)text),listener);
    }
}
