/*
 * Holds the app state shared by the session stages and the list adapters: the main subscription
 * and its expiry flag, the activity-focus selection and the dates model. Language changes are
 * wrapped so that a ready dates model is refreshed before the caller's completion handler receives
 * the result. The focus title and description lookups return an empty string when there is no
 * focus or no selection.
 */
package com.VelleNo.daltalin;

import com.galvivan.androidbase.GDAndroidSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.basecomponents.GDOnCompletionHandler;
import com.galvivan.basecomponents.GDSubscription;

public class GDDaltaLinSessionContext extends GDAndroidSessionContext {

    public GDSubscription mainAppSubscription;
    public boolean subscriptionExpired = false;


    /**
     * Set by the activityFocus session stage and null until that stage runs.
     */
    public GDActivityFocus activityFocus = null;
    public Boolean activityFocusActive = false;
    public GDActivityType selectedActivityFocus = null;

    /**
     * Set by the setDates stage; getDatesModel reports it through reportIfNull while it is still
     * null, but returns it either way.
     */
    protected GDDatesModel datesModel = null;


    public GDDaltaLinSessionContext ( GDBaseActivity activity, String title) {
        super(activity, title);
    }

    /**
     * Ready means the model exists and has an active date; the setDates stage fails otherwise.
     */
    public boolean isDatesModelReady() { return (datesModel != null) && (datesModel.activeGDDate != null); }
    public GDDatesModel getDatesModel() {
        reportIfNull(GDDatesModel.class, datesModel);
        return datesModel;
    }

    @Override
    public void setLanguage(String language, boolean useBuiltInIfFailed, boolean shouldUpdateNow, GDOnCompletionHandler onCompletion) {
        // The wrapped callback refreshes the dates model only when it is ready, then forwards the
        // result; a null onCompletion is skipped.
        super.setLanguage(language, useBuiltInIfFailed, shouldUpdateNow, (result) -> {
            if(isDatesModelReady()) {
                datesModel.refresh();
            }
            if (onCompletion != null) {
                onCompletion.onCompletion(result);
            }
        });
    }

    /**
     * Both the focus and a selected type must be set, otherwise the result is an empty string; the
     * same rule applies to the description below.
     */
    public String selectedActivityFocusTitle() {
        String activityFocusTitle = "";
        if ((activityFocus != null) && (selectedActivityFocus != null)) {
            activityFocusTitle = selectedActivityFocus.title;
        }
        return activityFocusTitle;
    }

    public String selectedActivityFocusDescription() {
        String activityFocusDescription = "";
        if ((activityFocus != null) && (selectedActivityFocus != null)) {
            activityFocusDescription = selectedActivityFocus.description;
        }
        return activityFocusDescription;
    }

}
