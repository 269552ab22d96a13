/*
 * Android session context that holds the current activity, the application name and a snapshot of
 * display metrics. It turns configuration-named colors and fonts into Android UI values, falling
 * back to caller defaults when configurations are not ready or hold no entry. color and font feed
 * cornerRadiusBackground and setButton. screenSize and isWideScreen classify the metrics captured
 * once at construction.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDSessionContext;

public class GDAndroidSessionContext extends GDSessionContext
{
    /**
     * Buckets screen height in pixels, as computed by screenSize.
     */
    public enum GDScreenSize {
        small,
        medium,
        medium2,
        large
    }

    protected final DisplayMetrics displayMetrics;
    /**
     * Set by GDAndroidSession when initiation ends active; loadSession then skips initiation.
     */
    protected boolean isLoaded = false;
    private GDBaseActivity baseActivity = null;
    private String applicationName = null;

    protected GDAndroidSessionContext (GDBaseActivity activity, String applicationName) {
        setActivity(activity);
        setApplicationName (applicationName);
        this.displayMetrics = new DisplayMetrics ();
        // The activity must be non-null here. The metrics are read once and never refreshed by
        // this class.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public String applicationName() { return applicationName; }

    @Override
    public String applicationLoggerName() { return applicationName; }

    // Configurations manager
    public GDAndroidConfigurations configurations () {
        return (GDAndroidConfigurations) getConfigurations();
    }

    //---------------------
    // Activity and context
    public boolean isActivityReady() {
        return baseActivity != null;
    }

    /**
     * Both accessors pass the field through reportIfNull before returning it, so they may still
     * return null.
     */
    public GDBaseActivity getActivity() { reportIfNull(Activity.class, baseActivity); return baseActivity; }
    public Context getContext() { reportIfNull(Activity.class, baseActivity); return baseActivity; }
    public void setActivity(GDBaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public void runOnUiThread (Runnable runnable) {
        // With no activity set, the runnable is dropped and never run.
        if (this.baseActivity != null)
            this.baseActivity.runOnUiThread(runnable);
    }

    //--------------------------
    // Localizations and strings
    @Override
    public String localeTagName() {
        return "Locale_Android";
    }

    private void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public int convertDPtoP(double dp) {
        double factor = getContext().getResources().getDisplayMetrics().density;
        //add(.5f) so values snap to nearest integer;
        return (int) (dp * factor + .5f);
    }

    public int color (final String elementName, int defaultColor) {
        if (elementName == null)
            return defaultColor;
        // Falls back to the default when the name is null, the configurations are not ready or the
        // entry is the bad-color value.
        int color = isConfigurationsReady() ? configurations.getColorElement (elementName) : GDConfigurations.CONFIGURATION_BAD_COLOR;
        return color != GDConfigurations.CONFIGURATION_BAD_COLOR ? color : defaultColor;
    }

    public GDFont font (final String elementName, GDFont defaultFont) {
        if (elementName == null)
            return defaultFont;
        // Falls back to the default when the name is null, the configurations are not ready or no
        // font exists for the name.
        GDFont font = isConfigurationsReady() ? ((GDAndroidConfigurations)configurations).getLanguageFont(elementName) : defaultFont;
        return font != null ? font : defaultFont;
    }

    //----------------
    // Screen settings
    public GDScreenSize screenSize() {
        int height = displayMetrics.heightPixels;

        // Example: 700 gives small, 720 gives medium, 820 gives medium2 and 1920 gives large. A
        // height of 0 or less also gives large.
        if (height > 0 && height <= 700)
            return GDScreenSize.small;
        if (height > 700 && height <= 800)
            return GDScreenSize.medium;
        if (height > 800 && height <= 850)
            return GDScreenSize.medium2;
        return GDScreenSize.large;
    }

    public boolean isWideScreen() {
        // Strictly greater than 500 pixels, so a width of exactly 500 is not wide.
        return displayMetrics.widthPixels > 500;
    }

    public LinearLayout.LayoutParams layoutParams(int width, int height, float weight, int xMargin, int yMargin) {
        LinearLayout.LayoutParams ret = new LinearLayout.LayoutParams(width, height, weight);
        // xMargin is applied to left and right, yMargin to top and bottom.
        ret.setMargins(xMargin, yMargin, xMargin, yMargin);
        return ret;
    }

    public GradientDrawable cornerRadiusBackground(final String mainColorName, float cornerRadius, String rimColorName, int rimWidth) {
        // GradientDrawable takes an x and y radius for each of four corners, so the one radius is
        // repeated eight times.
        return cornerRadiusBackground(mainColorName, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, rimColorName, rimWidth);
    }

    public GradientDrawable cornerRadiusBackground(final String mainColorName, float[] cornerRadius, String rimColorName, int rimWidth) {
        GradientDrawable gd = new GradientDrawable();
        // Missing colors become transparent; the stroke is added only when a rim color name is
        // given.
        gd.setColor(color(mainColorName, Color.TRANSPARENT));
        gd.setCornerRadii(cornerRadius);
        if (rimColorName != null)
            gd.setStroke(rimWidth, color(rimColorName, Color.TRANSPARENT));
        return gd;
    }


    public void setButton(Button button, boolean active) {
        // Defaults to a 4 dp side margin and a height of 0 passed to the font.
        setButton(button, active, 4, 0);
    }

    public void setButton(Button button, boolean active, int margin, double height) {
        GDFont font = configurations().getLanguageFont("Buttons");
        if (font != null)
            font.apply(this, button, height);
        button.setTextColor(color("ButtonText", Color.WHITE));
        button.setBackgroundColor(color(active ? "ButtonsBK" : "ButtonsDisabledBK", Color.BLACK));
        button.setEnabled(active);
        // The margin is converted from dp to pixels and used for left and right only; top and
        // bottom stay 0.
        button.setLayoutParams(layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f, convertDPtoP(margin), 0));
    }

    @Override
    public String runtimeEnvironment() {
        return "Android";
    }

    @Override
    public void openUrl(String url) {
        // An ACTION_VIEW intent lets the system pick whichever app handles the URL.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        baseActivity.startActivity(i);
    }
}
