/*
 * A dialog for turning "activity focus" on or off and choosing one activity type from a spinner.
 * The session context must be set before the dialog is created; otherwise a bare dialog is
 * returned. The dialog reads `activityFocusActive` and `selectedActivityFocus` from that context
 * to set its initial state. The Apply button writes both fields back through `handleSelection`,
 * then reports the new flag to `onCompletionHandler`. The suggestions button closes the dialog
 * without changing anything and reports the string "Suggestions" instead.
 */
package com.VelleNo.daltalin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDButton;
import com.galvivan.androidbase.GDDialogBuilder;
import com.galvivan.basecomponents.GDOnCompletionHandler;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

public class GDSelectActivityFocusDialogFragment extends DialogFragment {
    /**
     * Call this before the dialog is shown, because `onCreateDialog` reads every colour, string
     * and list from this context.
     */
    public void setSessionContext(GDDaltaLinSessionContext gdSessionContext) {
        this.sessionContext = gdSessionContext;
    }

    protected GDDaltaLinSessionContext sessionContext;

    /**
     * Returns null when no session context was set. `onCreateDialog` calls it only after `isReady`
     * has confirmed the context exists.
     */
    public GDAndroidConfigurations configurations() {
        GDAndroidConfigurations configurations = null;
        if (sessionContext != null){
            configurations = (GDAndroidConfigurations)sessionContext.getConfigurations();
        }
        return configurations;
    }

    /**
     * True only when a session context is set and its `activityFocus` reports ready. A missing
     * context gives false instead of reaching `activityFocus`.
     */
    public boolean isReady(){
        boolean ret = false;
        if (this.sessionContext != null){
            ret = this.sessionContext.activityFocus.isReady();
        }
        return ret;
    }

    View dialogView = null;
    ConstraintLayout layoutSelectFocus;
    Spinner spSelectFocus;
    SwitchMaterial selectActivityFocusActive;
    GDButton btSelectFocus;
    TextView tvActivityDescription;
    LinearLayout layoutSuggestions;
    TextView tvSuggestions;
    GDButton btSuggestions;
    /**
     * Set by the caller. It receives either the string "Suggestions" or the Boolean focus flag
     * chosen on Apply.
     */
    GDOnCompletionHandler onCompletionHandler = null;

    SpinnerAdapter spinnerAdapter;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.select_focus_dialog, null);

        GDDialogBuilder builder = new GDDialogBuilder(this.sessionContext, getActivity());
        // If the context is not ready, the builder's dialog is returned with no title or view, so
        // none of the session-context lookups below run.
        if (this.isReady() == false){
            return builder.create();
        }
        builder.setTitle("%SelectFocusTitle%");

        builder.setView(dialogView);
        dialogView.setBackgroundColor(this.sessionContext.color("SelectFocusBK", Color.TRANSPARENT));

        layoutSelectFocus = dialogView.findViewById(R.id.select_focus_layout);

        spSelectFocus = dialogView.findViewById(R.id.select_focus_spinner);
        // This one list backs the adapter, the preselection loop and the item-selected listener,
        // so a position means the same entry in all three.
        ArrayList<GDActivityType> activityTypes = sessionContext.activityFocus.activityTypes();
        spinnerAdapter = new GDSelectActivityFocusAdapter(this.getContext(),activityTypes);
        spSelectFocus.setAdapter(spinnerAdapter);
        spSelectFocus.setLayoutDirection(configurations().layoutDirection());

        selectActivityFocusActive = dialogView.findViewById(R.id.select_focus_active);
        selectActivityFocusActive.setText(configurations().getLanguageString("SelectActivityToggle"));
        selectActivityFocusActive.setTextColor(sessionContext.color("SelectFocusText", Color.BLACK));
        selectActivityFocusActive.setLayoutDirection(configurations().layoutDirection());
        selectActivityFocusActive.setChecked(sessionContext.activityFocusActive);

        // Preselects the first entry whose `activity` equals the stored selection's `activity`. If
        // nothing matches, or nothing is stored, the spinner keeps its default position.
        if (sessionContext.selectedActivityFocus != null){
            for (int index = 0; index < activityTypes.size(); index++){
                if (activityTypes.get(index).activity.equals( sessionContext.selectedActivityFocus.activity)){
                    spSelectFocus.setSelection(index);
                    break;
                }
            }
        }

        tvActivityDescription = dialogView.findViewById(R.id.select_focus_description);
        // The description starts with empty text and is filled when the spinner reports a
        // selection.
        GDBaseActivity.setTextView(this.sessionContext, tvActivityDescription,"", "SelectFocusDescription", null, "SelectFocusText");

        tvSuggestions = dialogView.findViewById(R.id.select_focus_suggestions_text);
        GDBaseActivity.setTextView(this.sessionContext, tvSuggestions,"%SelectActivitySuggestions%" , "SelectFocusText", null, "SelectFocusText");

        ColorDrawable btBK = new ColorDrawable(configurations().getColorElement("ButtonsBK"));

        btSuggestions = dialogView.findViewById(R.id.select_focus_suggestions_button);
        btSuggestions.setButtonText(this.sessionContext,"%WriteToUs%", "Buttons", 2, btBK);
        // Dismisses without calling `handleSelection`, so the session context keeps its previous
        // focus state.
        btSuggestions.setOnClickListener(v -> {
            Dialog d = getDialog();
            assert d != null;
            d.dismiss();
            if (onCompletionHandler != null){
                onCompletionHandler.onCompletion("Suggestions");
            }
        });

        layoutSuggestions = dialogView.findViewById(R.id.select_focus_suggestions_layout);
        // Clearing and re-adding sets the reading order. In right-to-left layouts the button comes
        // first and the text second; otherwise the text leads.
        layoutSuggestions.removeAllViews();
        if (GDBaseActivity.shouldReverseToRTL(this.sessionContext) == true) {
            layoutSuggestions.addView(btSuggestions);
            layoutSuggestions.addView(tvSuggestions);
        } else {
            layoutSuggestions.addView(tvSuggestions);
            layoutSuggestions.addView(btSuggestions);
        }

        spSelectFocus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same list as the adapter, so `position` indexes the shown item
                // directly.
                GDActivityType at = activityTypes.get(position);
                tvActivityDescription.setText(at.description);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The spinner section starts visible only if the stored flag was on. Flipping the switch
        // only shows or hides it; the session changes only on Apply.
        layoutSelectFocus.setVisibility( selectActivityFocusActive.isChecked() ? View.VISIBLE : View.GONE);
        selectActivityFocusActive.setOnCheckedChangeListener((v,checked)-> {
            layoutSelectFocus.setVisibility( checked ? View.VISIBLE : View.GONE);
        });

        btSelectFocus = dialogView.findViewById(R.id.btn_select_focus);
        btSelectFocus.setButtonText(this.sessionContext,"%Apply%", "ButtonBold", 2, btBK);

        btSelectFocus.setOnClickListener(v -> {
            // `handleSelection` must run before the handler is called, because the handler
            // receives `sessionContext.activityFocusActive` as it was just written.
            handleSelection();
            Dialog d = getDialog();
            assert d != null;
            d.dismiss();
            if (onCompletionHandler != null){
                onCompletionHandler.onCompletion(sessionContext.activityFocusActive);
            }
        });

        return builder.create();
    }

    /**
     * Copies the switch state into the session. When the switch is on, it stores the spinner's
     * current item, cast to `GDActivityType` because the adapter returns list entries, and logs
     * it. When the switch is off, it clears the selection to null.
     */
    void handleSelection() {
        sessionContext.activityFocusActive = selectActivityFocusActive.isChecked();
        if (sessionContext.activityFocusActive == true) {
            sessionContext.selectedActivityFocus = (GDActivityType)spSelectFocus.getSelectedItem();
            sessionContext.logEvent("ActivityFocus","activity: " + sessionContext.selectedActivityFocus);
        } else {
            sessionContext.selectedActivityFocus = null;
        }
    }

    /**
     * Adapter over the activity-type list. Each item's id is simply its position.
     */
    class GDSelectActivityFocusAdapter extends BaseAdapter{

        Context context;
        ArrayList<GDActivityType> activities;
        public GDSelectActivityFocusAdapter(Context context, ArrayList<GDActivityType> activities){
            this.context = context;
            this.activities = activities;
        }

        public int getCount(){
            return activities.size();
        }

        public Object getItem(int position){
            return activities.get(position);
        }

        public long getItemId(int position){
            return position;
        }

        /**
         * Reuses `convertView` as a `TextView` when one is passed, otherwise creates a new one. It
         * shows the item's title with a minimum height of 25dp converted to pixels.
         */
        public View getView(int position, View convertView, ViewGroup parent){
            TextView textView = (TextView)convertView;

            if (textView == null){
                textView = new TextView(context);
            }

            GDActivityType at = (GDActivityType)getItem(position);
            GDBaseActivity.setTextView(sessionContext, textView, at.title, "SelectFocusText", null, "SelectFocusText");
            textView.setMinHeight(sessionContext.convertDPtoP(25.0));
            return textView;
        }

    }
}
