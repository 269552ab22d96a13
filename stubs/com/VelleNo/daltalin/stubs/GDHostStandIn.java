package com.VelleNo.daltalin.stubs;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.VelleNo.daltalin.GDMainView;
import com.VelleNo.daltalin.R;
import com.galvivan.androidbase.GDAndroidBasePreferences;
import com.galvivan.androidbase.GDAndroidUserInfo;
import com.galvivan.androidbase.GDHelperButton;
import com.galvivan.androidbase.GDHelperView;
import com.galvivan.androidbase.GDMenuItem;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the app's host under Robolectric: the device part (an ANDROID_ID, INTERNET granted as at
 * install) and Google's sign-in screen, which answers the sign-in request (request code 111) with the
 * account of the setting "signin.account" (default: this machine's user at localhost). Nothing of the
 * app is replaced: GDMainView is started as the launcher starts it. Also what a user does with the
 * messages and the first run's overlays.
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

    /** The message dialog on top of the screen, or null. */
    public static AlertDialog messageShown() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                top = dialog;
        return top instanceof AlertDialog ? (AlertDialog) top : null;
    }

    /** The message on top after waiting for one to show, or null. */
    public static AlertDialog message(Activity activity) {
        runUntil(activity, () -> messageShown() != null, 5);
        return messageShown();
    }

    /** The message that shows text, once the user has pressed the first button of the ones shown before it. */
    public static AlertDialog message(Activity activity, String text) {
        runUntil(activity, () -> {
            AlertDialog top = messageShown();
            if (top == null || texts(top.getWindow().getDecorView()).contains(text))
                return top != null;
            top.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return false;
        }, 10);
        return messageShown();
    }

    /** Presses the first button of the message that shows; returns its texts. */
    public static String pressFirstButton(Activity activity) {
        AlertDialog dialog = message(activity);
        String texts = texts(dialog.getWindow().getDecorView()).toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return texts;
    }

    /** Presses the first button of each message that shows until none does. */
    public static void closeMessages(Activity activity) {
        while (message(activity) != null)
            pressFirstButton(activity);
    }

    /** First run: presses the messages' first button (InitialSubscription, privacy Agree), touches the helper labels away. */
    public static void closeFirstRunOverlays(GDMainView activity) {
        GDAndroidBasePreferences preferences = (GDAndroidBasePreferences) activity.sessionContext().getPreferences();
        View[] touched = {null};
        assertTrue(runUntil(activity, () -> {
            boolean shown = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shown = true;
                }
            View helper = helperView(activity.getWindow().getDecorView());
            if (helper != null && helper != touched[0])
                helper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            touched[0] = helper;
            return !shown && helper == null && preferences.agreePrivacyPolicy() && GDHelperButton.isActive();
        }, 30));
    }

    static View helperView(View view) {
        View found = view instanceof GDHelperView ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = helperView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** As an earlier run leaves the preferences: the privacy terms agreed, and, with helpersSeen, the helpers seen. */
    public static void earlierRun(boolean helpersSeen) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("agreePrivacyPolicy", true);
        if (helpersSeen)
            editor.putString("activityTags", "WelcomeActivity DatesView SwipeDates ShowToolbar ShowHelper ");
        editor.commit();
    }

    /** Taps the visible menu row showing the title. */
    public static void click(View view, String title) {
        if (view instanceof GDMenuItem && texts(view).contains(title))
            view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                click(((ViewGroup) view).getChildAt(i), title);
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
