package com.galvivan.androidbase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvivan.basecomponents.GDTimer;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

/**
 * Builds one menu row: an optional icon, an indent spacer, a title with an optional summary line
 * and an optional switch, with an optional divider below. The main constructor stores the
 * settings, creates the vertical outer layout with a horizontal content row and divider, then
 * calls setAndAddViews, which rebuilds the row's children from the fields and adds them in reverse
 * for right-to-left. Plain rows run the action on click with true; toggle rows run it when the
 * switch changes, with the new value. setSummary and hideSummary change the summary line on the UI
 * thread, and setSummary can schedule hideSummary through a single revert timer.
 */
public class GDMenuItem extends LinearLayout
{
    @SuppressWarnings("WeakerAccess")
    protected GDAndroidSessionContext sessionContext;

    /**
     * A null group is reported as "" by getGroup.
     */
    protected String group = null;
    @SuppressWarnings("WeakerAccess")
    public String title = null;
    protected String summary = null;
    /**
     * -1 means no icon; the row then gets one extra indent step in its place.
     */
    public int imageResource;
    protected GDMenuItemActionListener action = null;

    protected LinearLayout titleLayout;
    protected TextView tvTitle;
    protected TextView tvSummary;

    protected boolean toggle;
    protected boolean toggleValue = false;
    protected int indent;

    protected LinearLayout contentLayout;
    protected boolean addDivider;
    protected GDTimer revertTimer = null;

    /**
     * This constructor sets no session context, so setAndAddViews and the helpers below cannot be
     * used on such an item.
     */
    public GDMenuItem(Context context)
    {
        super(context);
    }

    // Summary is optional
    @SuppressWarnings("SameParameterValue")
    public GDMenuItem(@NonNull GDAndroidSessionContext sessionContext,
                      String group,
                      String title,
                      String summary,
                      int indent,
                      int imageResource,
                      boolean enabled,
                      boolean toggle,
                      boolean toggleValue,
                      boolean addDivider,
                      GDMenuItemActionListener action)
    {
        super(sessionContext.getContext());
        this.sessionContext = sessionContext;
        this.group = group;
        this.title = title;
        this.summary = summary;
        this.imageResource = imageResource;
        this.indent = indent;
        this.action = action;

        this.toggle = toggle;
        this.toggleValue = toggleValue;

        this.addDivider = addDivider;

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1));
        setOrientation(LinearLayout.VERTICAL);
        // The boolean overload maps false to GONE, so a disabled item takes no space.
        setVisibility(enabled);

        removeAllViews();

        contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(layoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,1,convertDPtoP(4),convertDPtoP(4)));
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(contentLayout);

        // Toggle rows get no click listener; their action comes only from the switch.
        if (!toggle) this.setOnClickListener(v->
        {
            if (action != null)
                action.doAction(GDMenuItem.this, true);
        });

        if (addDivider)
        {
            View divider = new View(getContext());
            divider.setLayoutParams(layoutParams(LayoutParams.MATCH_PARENT,convertDPtoP(1),0,0,sessionContext.convertDPtoP(2)));
            // Reads the theme's standard list divider drawable; recycle releases the TypedArray
            // once the drawable is taken.
            int[] attrs = {android.R.attr.listDivider};
            TypedArray ta = getContext().obtainStyledAttributes(null, attrs);
            Drawable drawable = ta.getDrawable(0);
            divider.setBackground(drawable);
            ta.recycle();
            addView(divider);
        }

        // GDMenu.openMenu calls setAndAddViews again on every item, so rows built here are rebuilt
        // on each open.
        setAndAddViews();
    }

    @SuppressWarnings("SameParameterValue")
    public GDMenuItem(@NonNull GDAndroidSessionContext sessionContext,
                      String group,
                      String title,
                      int indent,
                      int imageResource,
                      boolean enabled,
                      boolean toggle,
                      boolean toggleValue,
                      boolean addDivider,
                      GDMenuItemActionListener action)
    {
        this(sessionContext, group, title, null, indent, imageResource, enabled, toggle, toggleValue, addDivider, action);
    }

    public GDMenuItem(@NonNull GDAndroidSessionContext sessionContext,
                      String title,
                      int imageResource,
                      GDMenuItemActionListener action)
    {
        // Short form: no group, no indent, enabled, no switch, with a divider.
        this(sessionContext, null, title, 0, imageResource, true, false, false, true, action);
    }

    public GDMenuItem(@NonNull GDAndroidSessionContext sessionContext,
                      String title,
                      int indent,
                      int imageResource,
                      GDMenuItemActionListener action)
    {
        // Same short form with an indent.
        this(sessionContext, null, title, indent, imageResource, true, false, false, true, action);
    }

    public void setAndAddViews()
    {
        // Direction is read on each call, so every rebuild follows the current setting.
        boolean reverseToRTL = GDBaseActivity.shouldReverseToRTL(sessionContext);

        ArrayList<View> views = new ArrayList<>();

        int adjustedIndent = indent;

        // Example: indent 1 with no icon gives adjustedIndent 2 and one 48 dp blank; with an icon
        // it gives a 24 dp icon and a 24 dp blank.
        if (imageResource!= -1)
        {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(imageResource);
            imageView.setColorFilter(sessionContext.color("MenuItemText", Color.WHITE));
            imageView.setLayoutParams(layoutParams(convertDPtoP(24), convertDPtoP(24), 0, 0, 0));
            views.add(imageView);
        }
        else
            adjustedIndent += 1;

        if (adjustedIndent > 0)
        {
            TextView tvIndent = new TextView(getContext());
            tvIndent.setText(" ");
            tvIndent.setLayoutParams(layoutParams(convertDPtoP(24 * adjustedIndent), convertDPtoP(24), 0, 0, 0));
            views.add(tvIndent);
        }

        int titleHeight;

        titleLayout = new LinearLayout(getContext());
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        // 40 dp holds the title and summary lines of 20 dp each; without a summary only the 20 dp
        // title fits.
        titleHeight = (summary==null)? convertDPtoP(20):convertDPtoP(40);
        titleLayout.setLayoutParams(layoutParams(0, titleHeight, 1, 0, 0));
        views.add(titleLayout);

        tvTitle = new TextView(getContext());
        GDBaseActivity.setTextView(sessionContext, tvTitle, title, "MenuItem", null, "MenuItemText",0.2);
        tvTitle.setGravity(sessionContext.configurations().getGravity());
        tvTitle.setLayoutParams(layoutParams(LayoutParams.MATCH_PARENT,convertDPtoP(20),1,convertDPtoP(1),0));


        titleLayout.addView(tvTitle);

        // The summary view is always created so setSummary can show it later; without a summary it
        // is empty, zero height and GONE.
        tvSummary = new TextView(getContext());
        tvSummary.setGravity(sessionContext.configurations().getGravity());

        if (summary!=null)
        {
            GDBaseActivity.setTextView(sessionContext, tvSummary, summary, "MenuItemSummary", null, "MenuItemText", 0.2);
            tvSummary.setLayoutParams(layoutParams(LayoutParams.MATCH_PARENT, convertDPtoP(20), 1, 0, 0));
            tvSummary.setVisibility(View.VISIBLE);
        }
        else
        {
            GDBaseActivity.setTextView(sessionContext, tvSummary, "", "MenuItemSummary", null, "MenuItemText", 0.2);
            tvSummary.setLayoutParams(layoutParams(LayoutParams.MATCH_PARENT, 0, 1, 0, 0));
            tvSummary.setVisibility(View.GONE);
        }

        titleLayout.addView(tvSummary);

        // The switch listener stores the new state in toggleValue, so a rebuild keeps what the
        // user chose.
        if (toggle)
        {
            SwitchMaterial toggleSwitch = new SwitchMaterial(getContext());
            toggleSwitch.setLayoutParams(layoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT,0, 0, 0));
            // The state is set before the listener is attached, so the initial value does not fire
            // the action.
            toggleSwitch.setChecked(toggleValue);
            toggleSwitch.setOnCheckedChangeListener((buttonView, checked) ->
            {
                toggleValue = checked;
                if (action != null)
                    action.doAction(GDMenuItem.this, checked);
            });
            views.add(toggleSwitch);
        }

        // Each call makes new views, so old children are removed and tvTitle and tvSummary now
        // point to the new ones.
        contentLayout.removeAllViews();

        // Views were collected as icon, spacer, title, switch; right-to-left adds them last to
        // first.
        if (!reverseToRTL)
            for (int i = 0; i < views.size(); i++)
                contentLayout.addView(views.get(i));
        else
            for (int i = views.size()-1; i >= 0; i--)
                contentLayout.addView(views.get(i));
    }

    /**
     * Changes the text on the calling thread, unlike setSummary and hideSummary, which post to the
     * UI thread; the field keeps the title for the next rebuild.
     */
    public GDMenuItem setTitle(String title)
    {
        this.title = title;
        tvTitle.setText(title);
        return this;
    }

    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    public GDMenuItem setSummary(String summary, int revertInSeconds)
    {
        // Kept in the field too, so the next setAndAddViews rebuilds the row with it.
        this.summary = summary;
        // View changes are posted to the activity's UI thread, so this may be called from a timer
        // callback or another thread.
        sessionContext.getActivity().runOnUiThread(() -> {
            if (summary != null)
            {
                tvSummary.setText(summary);
                tvSummary.setVisibility(View.VISIBLE);

                titleLayout.setLayoutParams(layoutParams(0, convertDPtoP((40)), 1, 0, 0));
                tvSummary.setLayoutParams(layoutParams(LayoutParams.MATCH_PARENT, convertDPtoP(20), 1, 0, 0));
            }
            else
                hideSummary();
        });

        // A revert still pending from an earlier summary would hide this one early.
        if (revertTimer != null)
            revertTimer.stop();
        // Zero or a negative delay leaves the summary until it is replaced or hidden.
        if (revertInSeconds > 0)
        {
            // hideSummary runs from the timer callback and posts its own view work to the UI
            // thread.
            revertTimer = GDTimer.timer(sessionContext,revertInSeconds, gdTimer -> hideSummary());
            revertTimer.start();
        }
        return this;
    }

    public void hideSummary()
    {
        // Clearing the field makes a later rebuild omit the summary as well.
        summary = null;
        sessionContext.getActivity().runOnUiThread(() -> {

            tvSummary.setText("");
            tvSummary.setVisibility(View.GONE);

            titleLayout.setLayoutParams(layoutParams(0, convertDPtoP(20), 1, 0, 0));
            tvSummary.setLayoutParams(layoutParams(0, convertDPtoP(0), 1, 0, 0));
        });
    }

    public String getGroup()
    {
        // Returns "" for null so callers can compare with equals without a null check.
        return ((group==null)?"":group);
    }

    public void setVisibility(boolean visible)
    {
        setVisibility((visible) ? VISIBLE : GONE);
    }

    /**
     * Pixel conversion and layout params are delegated to the session context, so these need it
     * set.
     */
    protected int convertDPtoP(double dpValue)
    {
        return (sessionContext.convertDPtoP(dpValue));
    }

    protected LinearLayout.LayoutParams layoutParams(int width, int height, float weight, int marginStart, int marginEnd)
    {
        return sessionContext.layoutParams(width, height, weight, marginStart, marginEnd);
    }

    public interface GDMenuItemActionListener
    {
        /**
         * toggleValue is true for a plain row's click and the switch's new state for a toggle row.
         */
        void doAction(GDMenuItem menuItem, boolean toggleValue);
    }

}
