/*
 * Customizes the Android session for this app by installing the app factory, adding two mandatory
 * loading stages and picking up the main subscription after subscriptions load. The session
 * context it builds is a GDDaltaLinSessionContext. The stage callbacks fill that shared context
 * with the activity-focus data and the dates model, which the list adapters read later. Each stage
 * ends by reporting stageCompleted or stageFailed for its own identifier.
 */
package com.VelleNo.daltalin;

import com.galvivan.androidbase.GDAndroidSession;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;

import org.json.JSONException;
import org.json.JSONObject;

public class GDDaltaLinSession extends GDAndroidSession {

    //-------------------------------------------------------------------------------
    // constants
    //-------------------------------------------------------------------------------

    // stage identifiers
    public static final String STAGE_ACTIVITY_FOCUS = "activityFocus";
    public static final String STAGE_SET_DATES = "setDates";

    /**
     * Name looked up in loadSubscriptions; the result is kept on the context as
     * mainAppSubscription.
     */
    public static final String MAIN_APP_SUBSCRIPTION = "Dates";

    /**
     * The cast holds because the constructor always passes a GDDaltaLinSessionContext to
     * super.
     */
    GDDaltaLinSessionContext gdSessionContext() {
        return (GDDaltaLinSessionContext)sessionContext;
    }

     public GDDaltaLinSession(GDBaseActivity activity, String title, String[] stages) {
        // GDAndroidSession customization
        super(new GDDaltaLinSessionContext(activity, title), stages);
     }

    //-------------------------------------------------------------------------------
    // GDSession Customization
    //-------------------------------------------------------------------------------

    @Override
    protected void setFactory() throws GDException {
        sessionContext.setFactory(new GDDaltaLinFactory());
    }

    @Override
    protected void setStages() {
        // Base stages are registered first, and the two stages below are added after them.
        super.setStages();
        // Always creates a fresh activity focus on the context, then loads it from the
        // ActivityFocus definition when there is one. A missing definition or unparsable JSON is
        // logged at most and still completes the stage, leaving the focus constructed but not
        // loaded.
        this.addMandatory( STAGE_ACTIVITY_FOCUS, "%LoadingProgressMainActivity%", () -> {
            gdSessionContext().activityFocus = new GDActivityFocus(sessionContext);
            String activityFocusString = configurations().getGeneralDefinition("ActivityFocus", false);
            if (!GDConfigurations.isError(activityFocusString)) {
                try {
                    JSONObject activityFocusObject = new JSONObject(activityFocusString);
                    gdSessionContext().activityFocus.load(activityFocusObject);
                }
                catch (JSONException ex) {
                    gdSessionContext().LogError("Failed parsing ActivityFocus: " + activityFocusString, ex);
                }
            }
            this.stageCompleted( STAGE_ACTIVITY_FOCUS );
        });
        // Creates the dates model, then fails the stage unless isDatesModelReady confirms it has
        // an active date.
        this.addMandatory( STAGE_SET_DATES, "%LoadingProgressMainActivity%", () -> {
            gdSessionContext().datesModel = new GDDatesModel(gdSessionContext());
            if (gdSessionContext().isDatesModelReady()) {
                this.stageCompleted( STAGE_SET_DATES);
            }
            else {
                this.stageFailed( STAGE_SET_DATES, "DatesModel is not ready");
            }
        });
    }

    @Override
    protected void loadSubscriptions() {
        // The base load runs before the main subscription is read from the manager.
        super.loadSubscriptions();
        gdSessionContext().mainAppSubscription = sessionContext.getSubscriptionManager().getSubscription(MAIN_APP_SUBSCRIPTION);
        // Cleared on every subscription load, not only the first one.
        gdSessionContext().subscriptionExpired = false;
    }

}
