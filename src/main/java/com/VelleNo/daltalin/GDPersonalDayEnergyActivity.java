/*
 * Screen for one day's personal quality. It sets its layout and title, makes itself the session's
 * current activity, then parses the "dateTime" extra against the "Dates" subscription.
 */
package com.VelleNo.daltalin;

import android.os.Bundle;

import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDSubscription;
import com.daltalin.basecomponents.GDDateTime;

public class GDPersonalDayEnergyActivity extends GDBaseActivity {
    /**
     * Stays null when the intent has no extras or the date fails to parse.
     */
    public GDDateTime dateTime = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_day_energy_view);
        this.setTitle("Personal Day Quality");
        // Messages of the parsing below show on this screen, not on the one that started it.
        this.sessionContext().setActivity(this);
        // Set local variables with passed data
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            String dtStr = extras.getString("dateTime");
            try {
                GDSubscription subscription = this.sessionContext().getSubscriptionManager().getSubscription("Dates");
                this.dateTime = GDDateTime.dateTime(this.sessionContext(), dtStr, null, subscription);
            } catch (GDException e) {
                // On a GDException the user sees a message here and the field is reset to null.
                this.sessionContext().getMessageHandler().showMessage("The date passed is illgeal. report a problem", "Bad date");
                this.dateTime = null;
            }
        }
    }
}
