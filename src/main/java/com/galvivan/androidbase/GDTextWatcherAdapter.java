/*
 * Forwards each text change of one EditText to a listener, with the view and the whole current
 * text as a String; the before and after callbacks do nothing, so only onTextChanged reaches the
 * listener.
 */
package com.galvivan.androidbase;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Tells the listener the new text of the view on each text change.
 */
public class GDTextWatcherAdapter implements TextWatcher {
    public interface TextWatcherListener {
        void onTextChanged(EditText target, String text);
    }

    private final EditText view;
    private final TextWatcherListener listener;

    public GDTextWatcherAdapter(EditText view, TextWatcherListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // s holds the full new text, not just the changed range, so start, before and count are
        // not passed on.
        listener.onTextChanged(view, s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
