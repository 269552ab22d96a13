package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvivan.basecomponents.GDException;

import java.util.Locale;

/**
 * Loading screen that shows the app name, a percentage label and a circular progress bar. setView
 * must run first: it stores the session context, finds the three child views through resource
 * names resolved by GDDialogBuilder, styles them and marks the view usable only when no
 * GDException was thrown. setLoadingProgress then moves the bar and label and, once configurations
 * are ready, logs the phase. hide removes the view from layout and shows the support action bar
 * again.
 */
public class GDLoaderView extends ConstraintLayout
{
    protected GDAndroidSessionContext sessionContext;

    protected GDAndroidConfigurations configurations()
    {
        return this.sessionContext.configurations();
    }


    boolean viewIsSet = false;
    TextView tvLoadingProgress;
    GDCircularProgressBar circularProgressBar;

    public GDLoaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setView(final @NonNull GDAndroidSessionContext context, final String appName, final Typeface appNameTypeface, final float appNameFontSize, final float progressFontSize)
    {
        this.sessionContext = context;
        try
        {
            TextView appNameTextView = findViewById(GDDialogBuilder.getDialogResource(context, "LoaderView_TV_AppName"));
            // The app name label is optional; the progress label and bar found next are used
            // directly.
            if (appNameTextView != null)
            {
                appNameTextView.setText(appName);
                if (appNameTypeface != null)
                    appNameTextView.setTypeface(appNameTypeface);
                appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appNameFontSize);
                appNameTextView.setTextColor(Color.WHITE);
            }

            tvLoadingProgress = findViewById(GDDialogBuilder.getDialogResource(context, "LoaderView_TV_LoadingProgress"));
            if (appNameTypeface != null)
                tvLoadingProgress.setTypeface(appNameTypeface);
            tvLoadingProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, progressFontSize);
            tvLoadingProgress.setTextColor(Color.BLACK);

            circularProgressBar = findViewById(GDDialogBuilder.getDialogResource(context, "LoaderView_TV_CircularProgressBar"));
            // The bar is given 100 dp converted to pixels and white.
            circularProgressBar.set(context, context.convertDPtoP(100), Color.WHITE);
            this.viewIsSet = true;
        }
        catch (GDException e)
        {
            context.LogError("Failed setting loader view: " + e.getLocalizedMessage());
            this.viewIsSet = false;
        }
    }

    public void setBackground()
    {
        setBackgroundColor(sessionContext.color("LoaderBK", Color.TRANSPARENT));
    }

    public void setLoadingProgress(String service, String phase, double progress)
    {
        // A null service or an unset view makes the call a no-op, so progress reported before
        // setView succeeds is dropped.
        if (service == null)
            return;

        if (!viewIsSet)
            return;

        // progress is a fraction: 0.42 gives the text "42" and the bar 42.0; the int cast
        // truncates, so 0.999 shows 99.
        String progressText = String.format(Locale.getDefault(), "%d", (int) (progress * 100));
        circularProgressBar.setProgressValue((float) (progress * 100));

        // Phase text is resolved and logged only after configurations are ready; the percentage
        // label below is updated either way.
        if (sessionContext.isConfigurationsReady())
        {
            // Phases wrapped in % are language string keys
            if (phase.startsWith("%"))
                phase = configurations().getLanguageString(configurations().trimFirstAndLast(phase));

            sessionContext.LogInfo("Loading phase: " + service + " (" + phase + " " + progressText + "%)");
        }

        tvLoadingProgress.setText(progressText + "%");
    }

    /**
     * Private and never reassigned, so it stays true and hide shows any action bar that exists.
     */
    private boolean actionBarState = true;
    public void hide()
    {
        setVisibility(GONE);

        // The view's context must be an AppCompatActivity, or the cast throws.
        ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
        if (actionBar != null && actionBarState)
            actionBar.show();
    }
}
