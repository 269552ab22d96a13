/*
 * A dialog that shows a date picker starting at the dates model's active date, previews the picked
 * date in year, month and day description views, and on confirm writes it back to the model. The
 * flow is: `onCreateDialog` builds and wires the views, `onStart` fills the descriptions, each
 * picker change replaces `activeGDDate` and refreshes them, and the select button calls
 * `onDateSelected` and dismisses. When the active date carries a subscription with an expiration
 * date, the dialog shows that date and may cap the picker at it. An optional helper button
 * overlays explanatory labels on the picker and the select button.
 */
package com.VelleNo.daltalin;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDButton;
import com.galvivan.androidbase.GDDialogBuilder;
import com.galvivan.androidbase.GDHelperButton;
import com.galvivan.androidbase.GDHelperLabel;
import com.galvivan.androidbase.GDHelperView;
import com.galvivan.basecomponents.GDAccount;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDSubscription;
import com.daltalin.basecomponents.GDDateTime;

import java.util.ArrayList;
import java.util.Calendar;

public class GDSelectDateDialogFragment extends DialogFragment implements
        DatePicker.OnDateChangedListener{

    /**
     * Must be set before the dialog is created. `isReady` and all lookups depend on it.
     */
    public void setSessionContext(GDDaltaLinSessionContext gdSessionContext) {
        this.sessionContext = gdSessionContext;
    }

    protected GDDaltaLinSessionContext sessionContext;

    /**
     * Has no null guard, so call it only after `isReady` has passed.
     */
    public GDAndroidConfigurations configurations() {
        return (GDAndroidConfigurations)sessionContext.getConfigurations();
    }

    public boolean isReady(){
        boolean ret = false;
        if (this.sessionContext != null){
            ret = this.sessionContext.isDatesModelReady();
        }
        return ret;
    }

    DatePicker dpDatesWheel;
    GDDayDescriptionView yearDescription;
    GDDayDescriptionView monthDescription;
    GDDayDescriptionView dayDescription;

    protected GDHelperButton btHelper;
    GDButton btSelectDate;
    private GDDatesModel datesModel = null;
    /**
     * The date currently shown. It starts as the model's active date and is replaced on each
     * picker change, but it reaches the model only through `onDateSelected`.
     */
    public GDDateTime activeGDDate = null;
    View dialogView = null;
    GDHelperView helperView = null;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        GDDialogBuilder builder = new GDDialogBuilder(this.sessionContext, getActivity());
        // When the dates model is not ready, the error is logged and the builder's bare dialog is
        // returned.
        if (this.isReady() == false) {
            GDConfigurations.staticLogError(null, "Trying to start dialgo when it is not ready");
            return builder.create();
        }

        try {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            // If inflation fails, the error is logged and the bare dialog is returned, so
            // `dialogView` stays null.
            dialogView = inflater.inflate(R.layout.select_date_dialog, null);
        } catch (Exception e){
            this.sessionContext.LogError(e);
            return builder.create();
        }

        ColorDrawable mainBK = new ColorDrawable(configurations().getColorElement("MainBK"));
        dialogView.setBackground(mainBK);

        builder.setTitle("%SelectDateTitle%");
        builder.setView(dialogView);

        datesModel = sessionContext.getDatesModel();
        activeGDDate = datesModel.activeGDDate;
        Calendar activeDate = activeGDDate.dateTime();

        //build a description of current selection
        LinearLayout descriptionView = dialogView.findViewById(R.id.yearMonthDescription);
        yearDescription = dialogView.findViewById(R.id.yearDescriptionView);
        monthDescription = dialogView.findViewById(R.id.monthDescriptionView);
        dayDescription = dialogView.findViewById(R.id.dayDescriptionView);

        yearDescription.set(this.sessionContext,GDBaseDateTime.GDDateTimeResolutionEnum.Year,"DateDescription","SelectDateDescriptionBK", "YearDescriptionText",false);
        monthDescription.set(this.sessionContext,GDBaseDateTime.GDDateTimeResolutionEnum.Month,"DateDescription","SelectDateDescriptionBK","MonthDescriptionText",false);
        dayDescription.set(this.sessionContext,GDBaseDateTime.GDDateTimeResolutionEnum.Day,"DateDescription","SelectDateDescriptionBK", "DayDescriptionText",false);

        // Only the year and month views are re-added here, in reading order: month before year in
        // right-to-left layouts.
        descriptionView.removeAllViewsInLayout();
        if (GDBaseActivity.shouldReverseToRTL(this.sessionContext)) {
            descriptionView.addView(monthDescription);
            descriptionView.addView(yearDescription);
        } else {
            descriptionView.addView(yearDescription);
            descriptionView.addView(monthDescription);
        }

        dpDatesWheel = dialogView.findViewById(R.id.datePicker);
        int year = activeDate.get(Calendar.YEAR);
        int month = activeDate.get(Calendar.MONTH);
        int day = activeDate.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, matching what `DatePicker` expects. Passing `this`
        // registers `onDateChanged` for later changes.
        dpDatesWheel.init(year, month, day, this);

        ColorDrawable btBK = new ColorDrawable(configurations().getColorElement("ButtonsBK"));
        btSelectDate = dialogView.findViewById(R.id.btn_select_date);
        btSelectDate.setButtonText(this.sessionContext,"%SelectDate%",  "ButtonBold", 2, btBK);

        btSelectDate.setOnClickListener((View v) -> {
            // The picker's current date is handed over, and the model changes only if it differs
            // from the model's active date.
            onDateSelected(activeGDDate.dateTime());
            requireDialog().dismiss();
        });

        TextView tvSubscriptionExpiration = dialogView.findViewById(R.id.currentSubscription);
        GDSubscription valSubscription = this.activeGDDate.subscriptionToValidate;
        // The label and any date limit apply only when the shown date has a subscription with an
        // expiration date; otherwise the label is hidden.
        if (valSubscription != null && valSubscription.subscriptionExpirationDate() != null){
            Calendar today = configurations().today();
            // Without a ready account, the activation is treated as `initial`.
            GDAccount.GDAccountActivation activation = this.sessionContext.isAccountReady() == true ? this.sessionContext.getAccount().getActivation() : GDAccount.GDAccountActivation.initial;
            // The picker is capped at the expiration date unless the activation is `initial` and
            // today is not yet past expiration. For example, an `initial` activation with
            // expiration still ahead leaves the range open, while any other activation, or an
            // expired date, caps it.
            if (activation != GDAccount.GDAccountActivation.initial || today.after( valSubscription.subscriptionExpirationDate())){
                dpDatesWheel.setMaxDate(valSubscription.subscriptionExpirationDate().getTimeInMillis());
            }
            String expDateStr = this.configurations().stringFromDate(valSubscription.subscriptionExpirationDate());
            String title;
            // The label reads either the expiration or the expired text, followed by the formatted
            // date.
            if (valSubscription.isSubscriptionValid()) {
                title = this.configurations().getLanguageString("SubscriptionExpiration") + " " + expDateStr;
            } else {
                title = this.configurations().getLanguageString("SubscriptionExpired") + " " + expDateStr;
            }
            GDBaseActivity.setTextView(this.sessionContext, tvSubscriptionExpiration, title, "SubscriptionText", null, "SubscriptionText");
        } else {
            tvSubscriptionExpiration.setVisibility(View.GONE);
        }

        //helper
        try {
            // The helper button's id is resolved from a resource name. A `GDException` from that
            // lookup is logged and the dialog is still returned without a helper.
            btHelper = dialogView.findViewById(GDDialogBuilder.getDialogResource(this.sessionContext,"RESOURCE_HELPER_BTN"));
            if (btHelper != null) {
                btHelper.setVisibility(View.VISIBLE);
                btHelper.setSessionContext(sessionContext);
                btHelper.activity = getActivity();
                btHelper.setOnClickListener(v -> { showHelper();});
            }
        } catch (GDException e) {
            sessionContext.LogError(e);
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the descriptions once the dialog's views are attached.
        showDate();

    }

    void showDate(){
        if (activeGDDate != null){
            yearDescription.showDate(activeGDDate);
            monthDescription.showDate(activeGDDate);
            dayDescription.showDate(activeGDDate);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The calendar is taken in the configured locale and only year, month and day are set, so
        // the time-of-day fields keep the current time.
        Calendar calendar = Calendar.getInstance(this.configurations().getLocale());
        calendar.set(year, monthOfYear, dayOfMonth);

        try {
            // Builds a day-resolution date carrying the same `subscriptionToValidate`. If this
            // throws, `activeGDDate` keeps its previous value and `showDate` shows that.
            activeGDDate = GDDateTime.dateTime(sessionContext,calendar, GDBaseDateTime.GDDateTimeResolutionEnum.Day, null,false, activeGDDate.subscriptionToValidate);
        } catch (GDException e) {
            sessionContext.LogError(e);
        }

        showDate();
    }

    protected void onDateSelected(Calendar date){
        try {
            // The model is updated only for a non-null date that differs from its active date. If
            // building the new date throws, the model keeps its date.
            if (date != null && datesModel.activeGDDate.isEqualToDate(date) == false) {
                //place the new date
                GDDateTime gdDate = GDDateTime.dateTime(this.sessionContext,date,GDBaseDateTime.GDDateTimeResolutionEnum.Day, null, true, sessionContext.mainAppSubscription);
                datesModel.setActiveDate(gdDate);
            }
        } catch (GDException e){
        }

    }

    /**
     * Shows the helper overlay at most once at a time; `helperView` is cleared by the overlay's
     * listener. It records the "ShowHelper" tag, stops the helper button, then builds one label
     * for the picker and one for the select button.
     */
    protected void showHelper(){
        if(helperView != null){
            return;
        }
        ArrayList helperItems = new ArrayList<>();
        this.sessionContext.getPreferences().checkActivityTag("ShowHelper");
        this.btHelper.stop();

        helperItems.add(new GDHelperLabel(this.sessionContext, this.dpDatesWheel, "HelperForDateWheel", new String[]{"location : center", "verticalDistance : 170"}));
        helperItems.add(new GDHelperLabel(this.sessionContext, this.btSelectDate, "HelperForShowSelectedDate", new String[]{"location : topCenter", "verticalDistance : 70"}));

        // The overlay is created on the UI thread.
        this.requireActivity().runOnUiThread(() -> {
            helperView = new GDHelperView(sessionContext, getActivity(), dialogView, helperItems);
            int dvLoc[] = new int[2];
            dialogView.getLocationOnScreen(dvLoc);
            // The overlay is offset by the dialog view's screen position so labels line up with
            // the targets inside the dialog.
            helperView.rootLayoutShift = new Point(dvLoc[0], dvLoc[1]);
            helperView.listener = () -> {
                helperView = null;
            };
        });
    }

}
