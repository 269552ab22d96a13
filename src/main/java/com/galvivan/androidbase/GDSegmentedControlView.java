/*
 * Builds a horizontal row of buttons, one per segment reported by a GDSegmentedControlListener,
 * and keeps at most one of them highlighted as selected. setSegments must run first. It creates
 * the buttons, gives each a layered background whose first layer onClick later swaps between the
 * selected and plain shapes, and asks the listener for each label and width. A click, or
 * setSelectedSegment, repaints every button and reports the chosen segment id through
 * onSegmentSelected. In right-to-left layouts, segment ids are mirrored against their position in
 * the row, so segment 0 sits at the right end.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GDSegmentedControlView
        extends LinearLayout
        implements View.OnClickListener
{
    /**
     * Id given to layer 0 of each button background, so onClick can replace just that layer
     * through setDrawableByLayerId.
     */
    protected static final int BACKGROUND_LAYER_ID = 99;

    protected GDAndroidSessionContext sessionContext;

    private ArrayList<Button> buttonList = null;
    GDSegmentedControlListener listener = null;
    int selectBkColor;
    int borderSize;
    boolean frameUnselected;
    /**
     * Segment id of the last reported selection; it stays -1 until a click selects an activated
     * button.
     */
    private int selectedSegment = -1;

    public GDSegmentedControlView(Context context)
    {
        super(context);
    }

    public GDSegmentedControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GDSegmentedControlView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    protected GDAndroidConfigurations configurations() { return sessionContext.configurations(); }


    public void setSegments( GDAndroidSessionContext sessionContext, int selectedButtonBKColor,
                             int borderSize, boolean frameUnselected, GDSegmentedControlListener listener)
    {
        this.sessionContext = sessionContext;
        this.listener = listener;
        this.selectBkColor = selectedButtonBKColor;
        this.borderSize = borderSize;
        this.frameUnselected = frameUnselected;

        // With no listener, nothing is rebuilt: the earlier row of buttons and its count are left
        // as they were.
        if ( listener == null) return;

        setOrientation( HORIZONTAL);

        buttonList = new ArrayList<>();
        removeAllViews();

        for ( int x = 0 ; x < numberOfSegments() ; x++)
        {
            // Under right-to-left, position x gets id n - x - 1. With 3 segments, the leftmost
            // button is id 2 and the rightmost is id 0.
            int id = getDirectedIndex( x);
            Button button = new Button( getContext());


            button.setOnClickListener( this);
            button.setGravity( Gravity.CENTER);
            button.setPadding( sessionContext.convertDPtoP(6.0),
                    0,
                    sessionContext.convertDPtoP(6.0),
                    0);
            button.setId( id);

            Drawable[] layers = getBackgroundDrawableLayers();

            LayerDrawable layerDrawable = new LayerDrawable( layers);
            // Only layer 0 is tagged, so a subclass adding layers in getBackgroundDrawableLayers
            // must put the swappable background first.
            layerDrawable.setId(0, BACKGROUND_LAYER_ID);
            button.setBackground( layerDrawable);

            if (listener != null)
                listener.onCreate( id, button);
            else
                button.setText( String.valueOf( id));

            buttonList.add( button);
            addView( button);
        }

        for ( Button button: buttonList)
        {
            int width = (listener != null)
                    ? listener.setWidth( button.getId())
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT, so a listener returning it
            // gets WRAP_CONTENT. Any other value, such as a width in pixels, is passed on
            // unchanged.
            if ( width == -1) width = ViewGroup.LayoutParams.WRAP_CONTENT;
            LayoutParams params = new LinearLayout.LayoutParams(
                    width,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            button.setLayoutParams( params);
        }

        // Buttons start activated, since onClick highlights the clicked button only when it is
        // activated.
        setActivated( true);
        invalidate();
    }

    protected GradientDrawable shapeSelectedBk()
    {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius( 8f); // radius in pixels
        gradientDrawable.setColor( selectBkColor);
        // The border uses the fill colour, so the selected shape shows as one solid block.
        gradientDrawable.setStroke(borderSize, selectBkColor);
        return gradientDrawable;
    }

    protected GradientDrawable shapeRegularBk()
    {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius( 8f); // radius in pixels
        gradientDrawable.setColor( Color.TRANSPARENT);

        // Unselected buttons are outlined in the selection colour only when frameUnselected is
        // set; otherwise the stroke width is 0.
        if ( frameUnselected)
            gradientDrawable.setStroke(borderSize, selectBkColor);
        else
            gradientDrawable.setStroke( 0, selectBkColor);
        return gradientDrawable;
    }

    protected Drawable[] getBackgroundDrawableLayers()
    {
        // Subclasses can override this to add layers; setSegments tags element 0 for swapping.
        return new Drawable[] { shapeRegularBk()};
    }


    @Override
    public void onClick( View viewClicked)
    {
        int selectedSegmentId = -1;

        // Every button is repainted on each click, so the previous highlight is cleared. If the
        // clicked button is deactivated, none is highlighted, and selectedSegment and the listener
        // are left alone. The loop relies on numberOfSegments matching the buttons built.
        for ( int x = 0 ; x < numberOfSegments() ; x++)
        {
            Button button = buttonList.get( x);
            LayerDrawable layerDrawable = (LayerDrawable) button.getBackground();

            if (( button == viewClicked) && ( button.isActivated()))
            {
                layerDrawable.setDrawableByLayerId( BACKGROUND_LAYER_ID, shapeSelectedBk());
                button.setTextColor( Color.WHITE);

                selectedSegmentId = button.getId();
            }
            else
            {
                layerDrawable.setDrawableByLayerId( BACKGROUND_LAYER_ID, shapeRegularBk());
                button.setTextColor( Color.BLACK);
            }
            button.invalidate();
        }

        if (( listener != null) && ( selectedSegmentId != -1))
        {
            selectedSegment = selectedSegmentId;
            listener.onSegmentSelected( selectedSegmentId);
        }

        invalidate();
    }

    protected int numberOfSegments()
    {
        // The count comes from the listener when there is one, else from the built buttons, else
        // it is 2 before any button exists.
        if ( listener != null)
            return listener.numberOfSegments();
        else
            // Buttons built with an earlier listener stay, so their count holds.
            return ( buttonList != null) ? buttonList.size() : 2;
    }

    public int getSelectedSegment()
    {
        return selectedSegment;
    }

    public void setSelectedSegment( int segmentId)
    {
        // Bounds are checked against the built buttons, so setSegments must have created them
        // first.
        if (( segmentId < 0) || ( segmentId >= buttonList.size()))
            return;

        // Mirroring is its own inverse, so id s sits at position getDirectedIndex(s). With 3
        // segments under right-to-left, id 0 is found at position 2.
        Button button = buttonList.get( getDirectedIndex( segmentId));

        // Takes the same path as a tap, including the listener callback.
        onClick( button);
    }


    protected int getDirectedIndex( int index)
    {
        if ( GDBaseActivity.shouldReverseToRTL( sessionContext))
            return ( numberOfSegments() - index - 1);
        else
            return index;
    }


    @Override
    public void setActivated(boolean activated)
    {
        super.setActivated(activated);

        // buttonList is null until setSegments builds the row, so before that only the view itself
        // changes.
        if (buttonList != null)
        for ( int x=0 ; x < numberOfSegments() ; x++)
            buttonList.get( x).setActivated( activated);
    }

    ////////////////////////////////////////////////////////////
    // Listener Interface

    public interface GDSegmentedControlListener
    {
        /**
         * Width for the button with this id, passed to its layout params; returning -1 gives
         * WRAP_CONTENT.
         */
        int setWidth( int segmentId);
        int numberOfSegments();
        /**
         * Called once for each button as it is built, after its id and click handler are set, so
         * the caller can set its text and look.
         */
        void onCreate( int segmentId, Button button);
        void onSegmentSelected( int segmentId);
    }

}
