/*
 * Checks purchases against the back-end rule's record for the test account, from which
 * `backEndExpiry` reads the Dates expiry. With billing unavailable, the first toolbar button only
 * reports that the store is not available, and neither the stored expiry nor the model's status
 * changes. The same purchase is then delivered twice through the purchase manager's update
 * callback: the message shows each time, but the expiry grows by 31 days only once. Last, the menu
 * must show that new expiry.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.galvivan.androidbase.GDAndroidInAppPurchase;
import com.galvivan.androidbase.GDToolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * With billing unavailable Purchase tells RenewNoProducts and the app stays unpaid; a purchase
 * the store hands the app is verified by the subscriptions service, which extends Dates once per token.
 */
@RunWith(RobolectricTestRunner.class)
public class GDPurchaseTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    LocalDate backEndExpiry() {
        // Finds the Dates entry in the stored JSON text; the character class takes digits, slashes
        // and backslashes because the slashes may be escaped in that text.
        Matcher m = Pattern.compile("\"Dates\",\"DateExpiration\":\"([\\d/\\\\]+)\"").matcher(backEnd.stub().account(GDHostStandIn.ACCOUNT).get("subscriptions"));
        assertTrue(m.find());
        // Backslashes are dropped before parsing as yyyy/MM/dd; a missing entry has already failed
        // the assertTrue.
        return LocalDate.parse(m.group(1).replace("\\", ""), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    @Test
    public void purchaseIsVerifiedByTheBackEndOncePerToken() throws Exception {
        GDMainView activity = GDHostStandIn.startApp().get();
        GDDaltaLinSessionContext context = (GDDaltaLinSessionContext) activity.sessionContext();
        // first run: the privacy terms (Agree), then the trial and release-notes messages
        GDHostStandIn.closeMessages(activity);
        // The expiry set by the first run's trial; every later expected date is counted from it.
        LocalDate trial = backEndExpiry();
        String status = context.getDatesModel().subscriptionStatus();

        // The first toolbar button is the purchase entry; the checks below compare the text
        // `pressFirstButton` returns.
        activity.<GDToolbar>findViewById(R.id.tbBottom).buttons.get(0).performClick();
        assertTrue(GDHostStandIn.pressFirstButton(activity).contains("The store is not available now, so nothing can be bought."));
        assertEquals(trial, backEndExpiry());
        assertEquals(status, context.getDatesModel().subscriptionStatus());

        // the store's callback: a finished purchase of the month product (31 days), then the same token again
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1234\",\"packageName\":\"com.VelleNo.daltalin\",\"productId\":\"dates_month\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "signature");
        // The cast gives access to the billing listener, so the test can deliver a purchase the
        // way the store would.
        GDAndroidInAppPurchase store = (GDAndroidInAppPurchase) context.inAppPurchaseManager();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The second pass sends the same token: the message still appears, but the expiry must
        // stay at the trial plus 31 days.
        for (int i = 0; i < 2; i++) {
            store.onPurchasesUpdated(ok, Collections.singletonList(purchase));
            assertTrue(GDHostStandIn.pressFirstButton(activity).contains("Your Dates subscription now runs until"));
            GDHostStandIn.closeMessages(activity);
            assertEquals(trial.plusDays(31), backEndExpiry());
        }

        activity.findViewById(R.id.ivMenu).performClick();
        // The menu writes the date in M/d/yy form, with no leading zeros.
        assertTrue(GDHostStandIn.texts(activity.findViewById(R.id.menuLayout)).contains(
                "Subscription valid until " + trial.plusDays(31).format(DateTimeFormatter.ofPattern("M/d/yy"))));
    }
}
