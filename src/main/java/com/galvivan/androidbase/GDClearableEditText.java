/*
 * Text field that shows a tap-to-clear icon in its left or right compound-drawable slot while it
 * is focused and holds text. In init the view registers itself as its own touch, focus and
 * text-watcher listener. The overridden setters store any outside listeners, which are called
 * after its own handling. Tapping inside the icon's area empties the text and notifies the
 * ClearableEditTextListener, which also receives every text change.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

public class GDClearableEditText extends AppCompatEditText implements View.OnTouchListener,View.OnFocusChangeListener,GDTextWatcherAdapter.TextWatcherListener {

    /**
     * idx is the position of the slot in getCompoundDrawables: 0 is left, 2 is right.
     */
    public enum Location
    {
        LEFT(0), RIGHT(2);

        final int idx;

        Location(int idx) {
            this.idx = idx;
        }
    }


    public interface ClearableEditTextListener {
        public void didClearText();
        public void onTextChanged(GDClearableEditText target);
    }

    private ClearableEditTextListener listener;
    private Location loc;
    private Drawable clearIcon;
    private View.OnTouchListener touchListener;
    private OnFocusChangeListener focusChangeListener;

    public GDClearableEditText(final Context context) {
        super(context);
        loc = Location.RIGHT;
        init();
    }

    public GDClearableEditText(final Context context, final AttributeSet set) {
        super(context, set);
        loc = Location.RIGHT;
        init();
    }

    public GDClearableEditText(final Context context, final AttributeSet set, final int defStyle) {
        super(context, set, defStyle);
        loc = Location.RIGHT;
        init();
    }

    public void setListener(ClearableEditTextListener listener) {
        this.listener = listener;
    }

    /**
     * Re-reads the icon from the slot of the new side.
     */
    public void setIconLocation(final Location loc) {
        this.loc = loc;
        this.initIcon();
    }

    /**
     * Stores the caller's listener instead of replacing this view's own, so onTouch can handle the
     * clear icon first and then pass the event on.
     */
    @Override
    public void setOnTouchListener(final OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setOnFocusChangeListener(final OnFocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Only a visible icon can be tapped; with the slot empty, the event goes straight to the
        // outer listener.
        if (getDisplayedDrawable() != null) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // The hit area spans the icon plus the padding on its side, measured from the view
            // edge inward. Example: width 300, right padding 10 and an icon 40 wide give x from
            // 250 to 300 on the right side.
            final int left = loc == Location.LEFT ? 0 : getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
            final int right = loc == Location.LEFT ? getPaddingLeft() + clearIcon.getIntrinsicWidth() : getWidth();

            final boolean tappedX = x >= left && x <= right && y >= 0 && y <= (getBottom() - getTop());
            if (tappedX) {
                // The whole gesture inside the icon is consumed, but clearing happens only on
                // ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                return true;
            }
        }
        // Events outside the icon return false unless an outer listener exists and consumes them.
        return (touchListener != null) && touchListener.onTouch(view, event);
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // On gaining focus, the icon shows only if there is text; losing focus always hides it.
        if (hasFocus) {
            setClearIconVisible(!getText().toString().isEmpty());
        } else {
            setClearIconVisible(false);
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void onTextChanged(EditText target, String text) {
        // While the field is unfocused, the icon stays hidden even if text is set from code.
        if (isFocused()) {
            setClearIconVisible(!text.isEmpty());
        }
        if (listener != null) {
            listener.onTextChanged(this);
        }
    }

    /**
     * Any outside change to the drawables re-reads the icon, so a drawable placed in loc's slot
     * becomes the clear icon.
     */
    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        initIcon();
    }

    private void init() {

        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(new GDTextWatcherAdapter(this, this));
        initIcon();
        setClearIconVisible(false);
    }

    /**
     * loc is checked for null because this also runs from setCompoundDrawables, not only after a
     * constructor has set loc. If the slot is empty, the platform's presence_offline drawable is
     * used instead.
     */
    private void initIcon() {
        clearIcon = null;
        if (loc!=null)
            clearIcon = getCompoundDrawables()[loc.idx];
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), android.R.drawable.presence_offline, null);
        }
        // Bounds must be set explicitly because setCompoundDrawables does not size its drawables.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The minimum height (top padding + icon height + bottom padding) keeps the icon from
        // being clipped.
        int minHeight = getPaddingTop() + clearIcon.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < minHeight) {
            setMinimumHeight(minHeight);
        }
    }

    private Drawable getDisplayedDrawable() {
        return loc!=null ? getCompoundDrawables()[loc.idx] : null;
    }

    /**
     * Changes only loc's slot, only when visibility actually changes, and keeps the other three
     * drawables. It calls super so the override above does not re-run initIcon.
     */
    private void setClearIconVisible(boolean visible) {
        Drawable[] cd = getCompoundDrawables();
        boolean wasVisible = getDisplayedDrawable() != null;

        if (visible != wasVisible) {
            Drawable x = visible ? clearIcon : null;
            super.setCompoundDrawables(
                    loc==Location.LEFT ? x : cd[0],
                    cd[1],
                    loc==Location.RIGHT ? x : cd[2],
                    cd[3]);
        }
    }
}
