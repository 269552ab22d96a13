package com.VelleNo.daltalin.stubs;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.VelleNo.daltalin.GDMainView;
import com.VelleNo.daltalin.R;
import com.galvivan.androidbase.GDAndroidUserInfo;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the app's host under Robolectric: the device part (an ANDROID_ID, INTERNET granted as at
 * install) and Google's sign-in screen, which answers the sign-in request (request code 111) with the
 * account of the setting "signin.account" (default: this machine's user at localhost). Nothing of the
 * app is replaced: GDMainView is started as the launcher starts it.
 */
public class GDHostStandIn {

    public static final String ACCOUNT = System.getProperty("signin.account", System.getProperty("user.name") + "@localhost");
    public static final String DEVICE_ID = "0123456789abcdef";

    /** Starts the launcher activity and runs it until the month screen or a message shows. */
    public static ActivityController<GDMainView> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<GDMainView> controller = Robolectric.buildActivity(GDMainView.class).setup();
        GDMainView activity = controller.get();
        runUntil(activity, () -> monthScreenShown(activity) || messageShown() != null, 60);
        return controller;
    }

    /** Runs the main looper (and answers sign-in requests) until the condition holds or the time is up. */
    public static boolean runUntil(Activity activity, BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            answerSignIn(activity);
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** As the sign-in screen does: the chosen account comes back in the result's "googleSignInAccount". */
    static void answerSignIn(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || request.requestCode != GDAndroidUserInfo.RC_GOOGLE_SIGN_IN)
            return;
        shadow.getNextStartedActivityForResult();
        Intent data = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account(ACCOUNT, "com.google")));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    public static boolean monthScreenShown(Activity activity) {
        View loader = activity.findViewById(R.id.loaderLayout);
        ViewGroup month = activity.findViewById(R.id.month_view);
        return loader.getVisibility() != View.VISIBLE && month.getChildCount() > 0;
    }

    /** The message dialog on the screen, or null. */
    public static AlertDialog messageShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
