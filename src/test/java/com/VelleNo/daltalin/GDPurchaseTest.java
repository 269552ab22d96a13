package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.VelleNo.daltalin.stubs.GDBackEndStub;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.galvivan.androidbase.GDAndroidInAppPurchase;
import com.galvivan.androidbase.GDToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 10: with billing unavailable Purchase tells RenewNoProducts and the app stays unpaid; a purchase
 * the store hands the app is verified by the subscriptions service, which extends Dates once per token.
 */
@RunWith(RobolectricTestRunner.class)
public class GDPurchaseTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    GDBackEndStub backEnd;
    GDMainView activity;

    @Before
    public void startBackEnd() throws Exception {
        backEnd = GDBackEndStub.start(GDBackEndStub.PORT, folder.getRoot().toPath().resolve("records.json"));
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    /** The message on top, as the user sees it, after waiting for one to show; null when none does. */
    AlertDialog message() {
        AlertDialog[] top = new AlertDialog[1];
        GDHostStandIn.runUntil(activity, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing())
                    top[0] = (AlertDialog) d;
            return top[0] != null;
        }, 5);
        return top[0];
    }

    String pressFirstButton() {
        AlertDialog dialog = message();
        String texts = GDHostStandIn.texts(dialog.getWindow().getDecorView()).toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return texts;
    }

    LocalDate backEndExpiry() {
        Matcher m = Pattern.compile("\"Dates\",\"DateExpiration\":\"([\\d/\\\\]+)\"").matcher(backEnd.account(GDHostStandIn.ACCOUNT).get("subscriptions"));
        assertTrue(m.find());
        return LocalDate.parse(m.group(1).replace("\\", ""), DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    @Test
    public void purchaseIsVerifiedByTheBackEndOncePerToken() throws Exception {
        activity = GDHostStandIn.startApp().get();
        GDDaltaLinSessionContext context = (GDDaltaLinSessionContext) activity.sessionContext();
        // first run: the privacy terms (Agree), then the trial and release-notes messages
        while (message() != null)
            pressFirstButton();
        LocalDate trial = backEndExpiry();
        String status = context.getDatesModel().subscriptionStatus();

        activity.<GDToolbar>findViewById(R.id.tbBottom).buttons.get(0).performClick();
        assertTrue(pressFirstButton().contains("The store is not available now, so nothing can be bought."));
        assertEquals(trial, backEndExpiry());
        assertEquals(status, context.getDatesModel().subscriptionStatus());

        // the store's callback: a finished purchase of the month product (31 days), then the same token again
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1234\",\"packageName\":\"com.VelleNo.daltalin\",\"productId\":\"dates_month\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", "signature");
        GDAndroidInAppPurchase store = (GDAndroidInAppPurchase) context.inAppPurchaseManager();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        for (int i = 0; i < 2; i++) {
            store.onPurchasesUpdated(ok, Collections.singletonList(purchase));
            assertTrue(pressFirstButton().contains("Your Dates subscription now runs until"));
            while (message() != null)
                pressFirstButton();
            assertEquals(trial.plusDays(31), backEndExpiry());
        }

        activity.findViewById(R.id.ivMenu).performClick();
        assertTrue(GDHostStandIn.texts(activity.findViewById(R.id.menuLayout)).contains(
                "Subscription valid until " + trial.plusDays(31).format(DateTimeFormatter.ofPattern("M/d/yy"))));
    }
}
