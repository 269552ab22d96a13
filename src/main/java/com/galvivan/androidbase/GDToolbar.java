/*
 * Lays out a horizontal row of GDToolbarButton views and gives the on-screen frame of a button
 * found by its tag, for a helper label to point at. The public size, font, colour and background
 * fields are read only inside set, so they must be changed before it is called.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GDToolbar
    extends LinearLayout
        implements GDHelperLabel.GDHelperLabelInterface
{
    protected GDAndroidSessionContext sessionContext;

    public ArrayList<GDToolbarButton> buttons = new ArrayList<GDToolbarButton>();
    public double imageSize = 25;
    public String buttonTextFont = "ToolbarText";
    public String buttonTextColor = "ToolbarText";
    public String backgroundColor = "%CLEAR%";

    public GDToolbar(Context context, AttributeSet attrs)
    {
        super( context, attrs);
        setOrientation( HORIZONTAL);
        setGravity( Gravity.CENTER_VERTICAL);
    }

    public void set( GDAndroidSessionContext session, ArrayList<GDToolbarButton> buttons)
    {
        sessionContext = session;
        this.buttons = buttons;

        // The background colour name is resolved through the session, with Color.TRANSPARENT as
        // the fallback.
        setBackgroundColor( session.color( backgroundColor, Color.TRANSPARENT));

        // imageSize is in dp and is converted to pixels here, as is the fixed 50 dp button size
        // below.
        int size = sessionContext.convertDPtoP( imageSize);

        int buttonSize = sessionContext.convertDPtoP( 50.0);

        boolean reverse = GDBaseActivity.shouldReverseToRTL( session);

        removeAllViews();

        for ( GDToolbarButton button: buttons)
        {
            button.set( LayoutParams.MATCH_PARENT, buttonSize, size, buttonTextFont, buttonTextColor, backgroundColor);

            // Inserting each button at index 0 reverses the order under right-to-left: buttons A,
            // B, C show as C, B, A from the left.
            if ( reverse)
                addView( button, 0);
            else
                addView( button);
        }
    }

    @Override
    public RectF referenceAnchorFrame( String anchor)
    {
        // Returns null when there is no button list, or when no button's tag equals the anchor.
        if ( buttons == null) return null;

        for ( GDToolbarButton button: buttons)
            if ( button.getTag().equals( anchor))
            {
                int[] location = new int[2];
                button.getLocationOnScreen( location);

                // The frame is in screen coordinates: the button's top-left corner plus its
                // current width and height.
                return new RectF( location[0], location[1], location[0] + button.getWidth(), location[1] + button.getHeight());
            }

        return null;
    }
}
