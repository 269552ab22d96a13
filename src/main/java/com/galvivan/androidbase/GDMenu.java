package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDOnCompletionHandler;

import java.util.ArrayList;

/**
 * Side menu laid out as a horizontal row: a scrolling column of items beside a transparent filler
 * that closes the menu when tapped. setMenu stores the context and completion handler, colours the
 * panel and fills it from buildMenuItems, which subclasses override; toggleState opens the menu
 * only after that. openMenu sizes the panel, orders panel and filler by reading direction, shows
 * itself and has every item rebuild its row. closeMenu hides the menu and reports the chosen item
 * and submenu to the handler as a two-element array.
 */
public class GDMenu extends LinearLayout
{
    protected GDAndroidSessionContext sessionContext;

    protected LinearLayout layoutContent;
    protected ScrollView svContent;
    View vFiller;
    protected ArrayList<GDMenuItem> menuItems;

    private boolean isSet = false;

    @SuppressWarnings("WeakerAccess")
    public GDMenu(Context context, AttributeSet attrs)
    {
        // The children are built here but attached only in openMenu.
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(Color.TRANSPARENT);

        svContent = new ScrollView(getContext());
        layoutContent = new LinearLayout(getContext());
        layoutContent.setOrientation(VERTICAL);
        svContent.addView(layoutContent);

        vFiller = new View(getContext());
        // Zero width with weight 1 lets the filler take all the width the panel leaves.
        vFiller.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        vFiller.setBackgroundColor(Color.TRANSPARENT);
        // Tapping outside reports a null item, so the handler receives {null, null}.
        vFiller.setOnClickListener(v -> closeMenu(null));
    }

    protected @NonNull
    ArrayList<GDMenuItem> buildMenuItems()
    {
        // Default is an empty list; subclasses return their own items.
        return new ArrayList<>();
    }

    protected GDOnCompletionHandler actionHandler = null;

    /**
     * Panel width in dp, converted to pixels each time openMenu runs.
     */
    public int width = 250;

    public void setMenu(
            @NonNull GDAndroidSessionContext sessionContext,
            String color,
            GDOnCompletionHandler actionHandler)
    {
        this.sessionContext = sessionContext;
        this.actionHandler = actionHandler;

        if (color != null)
        {
            svContent.setBackgroundColor(sessionContext.configurations().getColorElement(color));
        }
        else
            svContent.setBackgroundColor(Color.TRANSPARENT);

        buildMenu();

        this.isSet = true;
    }

    public void buildMenu()
    {
        // Rebuilding replaces both the list and the child views, so items from an earlier build
        // are dropped.
        menuItems = buildMenuItems();
        layoutContent.removeAllViews();
        for (GDMenuItem menuItem : menuItems)
            layoutContent.addView(menuItem);
    }

    public boolean isOpen()
    {
        return getVisibility()==VISIBLE;
    }

    public void toggleState()
    {
        if (isOpen())
            closeMenu(null);
        else
        {
            if (isSet)
                openMenu();
            else
                GDConfigurations.staticLogError(null,"Trying to open menu before set was called. Stacktrace: "+GDConfigurations.staticStackTrace(this));
        }
    }

    public void openMenu()
    {
        //setup panel width to use RTL
        svContent.setLayoutParams(new LinearLayout.LayoutParams(sessionContext.convertDPtoP(width), LayoutParams.MATCH_PARENT));
        // FrameLayout params because a ScrollView is a FrameLayout and lays out its child that
        // way.
        layoutContent.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Clearing first lets repeated opens add the same two views again, which would throw if
        // they still had this parent.
        removeAllViews();
        // For right-to-left the filler comes first, so the panel sits on the opposite edge.
        if(!GDBaseActivity.shouldReverseToRTL(sessionContext))
        {
            addView(svContent);
            addView(vFiller);
        }
        else
        {
            addView(vFiller);
            addView(svContent);
        }
        setVisibility(View.VISIBLE);

        // Each item rebuilds its row, so a reading direction changed since it was made is applied.
        for (GDMenuItem menuItem : menuItems)
            menuItem.setAndAddViews();
    }

    public void closeMenu(String item)
    {
        closeMenu(item,null);
    }

    public void closeMenu(String item, String submenu)
    {
        // The menu is hidden before the handler runs, so isOpen is already false inside it.
        setVisibility(View.GONE);

        if (actionHandler != null)
            actionHandler.onCompletion(new String[]{item,submenu});
    }

    /**
     * Items with no group match an empty groupName, because getGroup returns "" for null.
     */
    public ArrayList<GDMenuItem> getGroupItems(String groupName)
    {
        ArrayList<GDMenuItem> groupItems = new ArrayList<>();
        for (GDMenuItem menuItem:menuItems)
            if (menuItem.getGroup().equals(groupName))
                groupItems.add(menuItem);

        return groupItems;
    }

    @SuppressWarnings("SameParameterValue")
    public void setGroupVisibility(String groupName, boolean visibility)
    {
        // Uses the item's boolean overload: false makes matching items GONE, so they take no
        // space.
        for (GDMenuItem menuItem:menuItems)
            if (menuItem.getGroup().equals(groupName))
                menuItem.setVisibility(visibility);
    }
}
