/*
 * Runs the main date screen: it loads a session, then shows a year, a month and a day description
 * plus a month grid for the dates model's active date, and sends toolbar, menu, grid and
 * child-screen results through one action dispatcher. onCreate binds the views and starts the
 * session load with the activity as its listener; when loading ends with an active session,
 * afterSessionLoaded wires the swipe and dates-model listeners, hides the loader and calls
 * onResume, which fills the views. Before that, onResume returns at its session check. The fields
 * datesModel, displayedDate and the emphasis flag are shared by the swipe, click and redraw paths.
 * First-run helper overlays, a privacy-policy prompt and a repeating check on how long this
 * version may be used are layered on top.
 */
package com.VelleNo.daltalin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.galvivan.androidbase.GDAndroidBasePreferences;
import com.galvivan.androidbase.GDAndroidSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDDialogBuilder;
import com.galvivan.androidbase.GDFeedbackDialog;
import com.galvivan.androidbase.GDFeedbackRankView;
import com.galvivan.androidbase.GDHelperLabel;
import com.galvivan.androidbase.GDHelperView;
import com.galvivan.androidbase.GDLoaderView;
import com.galvivan.androidbase.GDPrivacyAndTermsDialog;
import com.galvivan.androidbase.GDToolbarButton;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDMessageButton;
import com.galvivan.basecomponents.GDSession;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDSessionListener;
import com.galvivan.basecomponents.GDSessionStage;
import com.galvivan.basecomponents.GDSubscription;
import com.galvivan.basecomponents.GDSubscriptionManager;
import com.galvivan.basecomponents.GDTimer;
import com.galvivan.basecomponents.GDVersionData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Session, stage, configuration and subscription callbacks arrive on this activity; those that
 * touch views post their work with runOnUiThread.
 */
public class GDMainView extends GDBaseActivity
        implements GDSessionListener, GDSession.GDSessionStageListener, GDSession.GDSessionConfigurationsListener,
        GDSubscriptionManager.OnSubscriptionExtendedListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to pick the
     * source tag it hands to performAction with the returned action.
     */
    static final int RC_SHOW_DAY_QUALITY = 112;
    static final int RC_SHOW_HOURS_QUALITY = 113;
    static final int RC_SHOW_WEB_CONTENT = 114;
    /**
     * Subtracted from the display height together with the month view's needed height to get the
     * height left for the day description.
     */
    static final int MIN_FRAME_HEIGHT_NEEDED = 300;
    static final int DEFAULT_DAY_DESCRIPTION_HEIGHT = 75;
    static final int MAX_DAY_DESCRIPTION_HEIGHT = 130;
    /**
     * Arrow images that start INVISIBLE, become VISIBLE only while the SwipeDates helper is built,
     * and are hidden again when a helper is dismissed.
     */
    ImageView ivSwipeHelperLeftRight;
    ImageView ivSwipeHelperUpDown;
    protected ImageView ivSelectFocus;
    TextView tvActivityFocusTitle;
    ConstraintLayout activityFocusTitleAndLegend;
    private GDDayDescriptionView yearDescription;
    private GDDayDescriptionView monthDescription;
    private GDDayDescriptionView dayDescription;
    private GDMonthView vwMonth;
    private GDLoaderView loaderView;
    /**
     * Toggled by clicks on the day description and reset to false whenever the dates model reports
     * setActiveDate; it picks which branch setDayDescriptionHeight takes.
     */
    private Boolean monthViewDayDescriptionEmphasized = false;
    /**
     * Null until afterSessionLoaded reads it from the session context; the swipe handlers and the
     * "Today" action use it.
     */
    private GDDatesModel datesModel = null;
    /**
     * Date drawn by the last showActiveDate call, null before the first one; compared with the
     * active date to tell whether the descriptions need reloading.
     */
    private Calendar displayedDate = null;
    /**
     * Created on the first version check and reused by every later one.
     */
    private GDTimer versionTimer = null;

    /**
     * This requires the session context to be a GDDaltaLinSessionContext, or the cast
     * throws.
     */
    GDDaltaLinSessionContext gdSessionContext() {
        return (GDDaltaLinSessionContext) sessionContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ivSelectFocus = findViewById(R.id.ivSelectFocus);
        if (ivSelectFocus != null) {
            ivSelectFocus.setVisibility(View.VISIBLE);
            ivSelectFocus.setOnClickListener(v -> selectActivityFocusDialog());
        }
        yearDescription = findViewById(R.id.yearDescriptionView);
        monthDescription = findViewById(R.id.monthDescriptionView);
        dayDescription = findViewById(R.id.dayDescriptionView);
        vwMonth = findViewById(R.id.month_view);
        vwMonth.setVisibility(View.VISIBLE);
        ivSwipeHelperLeftRight = findViewById(R.id.swipeHelperLeftRight);
        ivSwipeHelperLeftRight.setVisibility(View.INVISIBLE);
        ivSwipeHelperUpDown = findViewById(R.id.swipeHelperUpDown);
        ivSwipeHelperUpDown.setVisibility(View.INVISIBLE);
        // Registers layout and view ids under string keys before the loader view and any dialog
        // are set up, so components that look them up by key can find them.
        setResources();

        String[] permissions = {android.Manifest.permission.INTERNET};
        // An existing active session is reused; otherwise a new one is created that asks for the
        // INTERNET permission.
        GDDaltaLinSession gdSession = (GDDaltaLinSession) session();
        if (gdSession == null || !gdSession.isActive()) {
            gdSession = new GDDaltaLinSession(this, "Good Days Selection", permissions);
        }

        // Load custom font
        Typeface typeface = Typeface.createFromAsset(
                getResources().getAssets(), "fonts/Heebo-Regular.ttf"
        );
        loaderView = findViewById(R.id.loaderLayout);
        // The loader shows the title with the loaded font at sizes 20 and 16 until the session
        // finishes loading.
        loaderView.setView(sessionContext(), "Good Days Selection", typeface, 20, 16);

        vwMonth.setSessionContext(gdSessionContext());

        activityFocusTitleAndLegend = findViewById(R.id.activityFocusTitleAndLegend);
        activityFocusTitleAndLegend.setVisibility(View.GONE);
        tvActivityFocusTitle = findViewById(R.id.tvActivityFocusTitle);
        GDBaseActivity.setTextView(sessionContext(), tvActivityFocusTitle, "", "MonthDaysHeader", null, "MonthViewDaysHeaderText");
        // Started last, after all views are bound, because the loading callbacks update
        // loaderView; the activity is passed as each of the three listener arguments.
        gdSession.loadSession(this, this, this);
    }

    @Override
    public ArrayList<View> headerViews() throws GDException {
        ArrayList<View> views = super.headerViews();
        // Places the focus selector at index 1, after the first header view from the base class;
        // the base list must hold at least one view or List.add throws.
        views.add(1, ivSelectFocus);
        return views;
    }

    private void setResources() {
        GDDialogBuilder.setDialogResourceID("main_activity_layout", R.id.activityLayout);
        GDDialogBuilder.setDialogResourceID("main_activity_header_layout", R.id.headerLayout);
        GDDialogBuilder.setDialogResourceID("main_activity_menu_layout", R.id.menuLayout);
        GDDialogBuilder.setDialogResourceID("main_activity_menu_image", R.id.ivMenu);
        GDDialogBuilder.setDialogResourceID("main_activity_appname_text", R.id.tvAppName);
        GDDialogBuilder.setDialogResourceID("main_activity_logo", R.id.ivLogo);
        GDDialogBuilder.setDialogResourceID("dialog_title_layout", R.layout.dialog_title);
        GDDialogBuilder.setDialogResourceID("dialog_title_icon", R.id.dialog_title_icon);
        GDDialogBuilder.setDialogResourceID("dialog_title_text", R.id.dialog_title_text);
        GDDialogBuilder.setDialogResourceID("select_product_layout", R.layout.select_product_layout);
        GDDialogBuilder.setDialogResourceID("select_product_item_list", R.id.select_product_item_list);
        GDDialogBuilder.setDialogResourceID("select_product_header_layout", R.layout.select_product_header_layout);
        GDDialogBuilder.setDialogResourceID("select_product_item_layout", R.layout.select_product_item_layout);
        GDDialogBuilder.setDialogResourceID("select_product_item_first_row", R.id.select_product_item_first_row);
        GDDialogBuilder.setDialogResourceID("id_product_layout", R.id.product_layout);
        GDDialogBuilder.setDialogResourceID("id_product_title", R.id.product_title);
        GDDialogBuilder.setDialogResourceID("id_product_price", R.id.product_price);
        GDDialogBuilder.setDialogResourceID("id_product_description", R.id.product_description);
        GDDialogBuilder.setDialogResourceID("id_subscription_name", R.id.subscription_name);
        GDDialogBuilder.setDialogResourceID("LoaderView_TV_AppName", R.id.tv_application_name);
        GDDialogBuilder.setDialogResourceID("LoaderView_TV_LoadingProgress", R.id.tv_loading_progress);
        GDDialogBuilder.setDialogResourceID("LoaderView_TV_CircularProgressBar", R.id.vwCircularProgressBar);
        GDFeedbackDialog.setResources(R.layout.feedback_layout, R.id.vwFeedbackRank, R.id.tvCommentLikeTitle,
                R.id.etCommentLike, R.id.tvCommentImproveTitle, R.id.etCommentImprove);
        GDFeedbackRankView.setResources(R.drawable.rank_star, R.drawable.face_smiley, R.drawable.face_neutral, R.drawable.face_frawny);
        GDDialogBuilder.setDialogResourceID("privacy_terms_layout", R.layout.privacy_terms_layout);
        GDDialogBuilder.setDialogResourceID("privacy_terms_ivLogo", R.id.ivLogo);
        GDDialogBuilder.setDialogResourceID("privacy_terms_tvViewPrivacyPolicy", R.id.tvViewPrivacyPolicy);
        GDDialogBuilder.setDialogResourceID("RESOURCE_BOTTOM_TB", R.id.tbBottom);
        GDDialogBuilder.setDialogResourceID("RESOURCE_HELPER_BTN", R.id.btHelper);
    }

    @Override
    public void onConfigurationsLoaded(GDConfigurations configurations) {
        // Posted to the UI thread because it changes view backgrounds; a GDException is swallowed,
        // leaving the previous backgrounds in place.
        runOnUiThread(() -> {
            try {
                // set the activity background image
                this.setBackground(true);
                loaderView.setBackground();
            } catch (GDException e) {
            }
        });
    }

    @Override
    public void onSessionInitiationStageStarted(GDSession session, GDSessionStage sessionStage, double stageProgress) {
        // Stages without a label are not reported on the loader.
        if (sessionStage.getLabel() != null) {
            this.runOnUiThread(() -> loaderView.setLoadingProgress(sessionStage.tag(), sessionStage.getLabel(), stageProgress));
        }
    }

    @Override
    public void onSessionInitiationStageEnded(GDSession session, GDSessionStage sessionStage) {
        // Only the two tags below are handled; every other stage end is ignored.
        switch (sessionStage.tag()) {
            case "loadProductsInfo":
                // Can't complete actions that are not permitted, e.g. get user purchases
                if (!session.isActive() || sessionStage.getStatus() != GDSession.GDSessionStageStatus.completed || !sessionContext().isSubscriptionManagerReady()) {
                    return;
                }
                // process and update purchases
                subscriptionManager().processPurchases();
                break;
            case "loadAccountData":
                // Runs once account data has loaded, reading entries kept in the older preference
                // file.
                convertSubscriptionsFromPreviousVersion();
                break;
        }
    }

    @Override
    public boolean onSessionInitiationEnded(GDSession session) {
        // The loader is finished and the screen populated only for an active session; otherwise
        // the loader stays up.
        if (sessionContext().getSessionStatus() == GDSessionContext.GDSessionStatus.active) {
            runOnUiThread(() -> {
                loaderView.setLoadingProgress("final", "%LoadingProgressMainActivity%", 1);
                afterSessionLoaded();
            });
        }

        // show the privacy policy dialog after a short delay
        GDTimer.timer(sessionContext(), 3, (timer) -> agreePrivacyPolicy()).start();
        return true;
    }

    /**
     * Runs on the UI thread once loading succeeds. It wires the menu, swipe and dates-model
     * listeners, loads the month view, hides the loader, then calls onResume directly so the view
     * population that method does runs now that the session is active.
     */
    void afterSessionLoaded() {

        // set GDMainMenu delegate to be notified from the menu
        ((GDMainMenu) this.menu).setMenu(sessionContext(), (Object result) -> {
            if (result != null) {
                String[] action = (String[]) result;
                performAction(action[0], action[1]);
            }
        });

        // A right swipe on the year sends YearLeftMove and a left swipe sends YearRightMove; other
        // directions do nothing. datesModel is assigned further down but is only read when a swipe
        // happens.
        yearDescription.setOnTouchListener(new GDSwipeTouchListener(this) {
            @Override
            public void onSwipe(GDSwipeDirection direction) {
                switch (direction) {
                    case right:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.YearLeftMove);
                        break;
                    case left:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.YearRightMove);
                        break;
                }
            }
        });
        // Same mapping as the year view, one month at a time.
        monthDescription.setOnTouchListener(new GDSwipeTouchListener(this) {
            @Override
            public void onSwipe(GDSwipeDirection direction) {
                switch (direction) {
                    case right:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.MonthLeftMove);
                        break;
                    case left:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.MonthRightMove);
                        break;
                }
            }
        });
        // The day view adds touch and click handling to the day-level swipes.
        dayDescription.setOnTouchListener(new GDSwipeTouchListener(this) {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The base listener still sees the event so it can detect gestures; returning
                // false lets the view also process the touch itself.
                super.onTouch(view, motionEvent);
                dayDescription.setDownArrowVisibility();
                return false;
            }

            @Override
            public void onClick(View view) {
                // Each click flips between the emphasized and the computed height, then the view
                // is redrawn.
                monthViewDayDescriptionEmphasized = !monthViewDayDescriptionEmphasized;
                setDayDescriptionHeight();
                dayDescription.invalidate();
            }

            @Override
            public void onSwipe(GDSwipeDirection direction) {
                switch (direction) {
                    case right:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.DayLeftMove);
                        break;
                    case left:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.DayRightMove);
                        break;
                }
            }
        });

        datesModel = gdSessionContext().getDatesModel();
        // Registered under the "MainView" key; only the "setActiveDate" action is acted on,
        // clearing emphasis and redrawing everything on the UI thread.
        datesModel.setListener("MainView", (action) -> {
            this.runOnUiThread(() -> {
                if (((String) action).equals("setActiveDate")) {
                    this.monthViewDayDescriptionEmphasized = false;
                    this.showActiveDate(true, true);
                }
            });
        });
        // A non-null result from the month view is turned into an action name with toString and
        // dispatched with no options.
        vwMonth.loadViewContent((Object data) -> {
            if (data != null) {
                performAction(data.toString());
            }
        });

        loaderView.hide();

        onResume();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Before the session is active there is nothing to show, so nothing below runs.
        if (session() == null || !session().isActive()) {
            return;
        }
        // The subscription-extension listener is attached only once the manager is ready.
        if (sessionContext().isSubscriptionManagerReady()) {
            this.subscriptionManager().setOnSubscriptionExtendedListener(this);
        }

        LinearLayout yearMonthLayout = findViewById(R.id.yearMonthLayout);
        // Clearing first lets every resume re-add the same two views; adding a view that still has
        // a parent throws. Right-to-left layouts put month before year.
        yearMonthLayout.removeAllViewsInLayout();
        if (shouldReverseToRTL()) {
            yearMonthLayout.addView(monthDescription);
            yearMonthLayout.addView(yearDescription);
        } else {
            yearMonthLayout.addView(yearDescription);
            yearMonthLayout.addView(monthDescription);
        }
        // Height is 50 dp scaled by the font scale and converted to pixels, applied only once
        // configurations are ready.
        if (sessionContext().isConfigurationsReady()) {
            ViewGroup.LayoutParams p = yearMonthLayout.getLayoutParams();
            p.height = sessionContext().convertDPtoP(adjustByFontScale(50));
            yearMonthLayout.setLayoutParams(p);
        }

        // Each description is bound to its date resolution and style keys; only the day view gets
        // true for the final flag.
        yearDescription.set(gdSessionContext(), GDBaseDateTime.GDDateTimeResolutionEnum.Year,
                "DateDescription", "YearMonthDescriptionBK", "YearDescriptionText", false);
        monthDescription.set(gdSessionContext(), GDBaseDateTime.GDDateTimeResolutionEnum.Month,
                "DateDescription", "YearMonthDescriptionBK", "MonthDescriptionText", false);
        dayDescription.set(gdSessionContext(), GDBaseDateTime.GDDateTimeResolutionEnum.Day,
                "DateDescription", "DayDescriptionBK", "DayDescriptionText", true);
        // The month view is refreshed before the dates are redrawn below.
        if (vwMonth != null) {
            vwMonth.onResume();
        }

        // Forces a full redraw of the descriptions and month view.
        this.showActiveDate(true, true);
        checkVersionValidForDate();
        // Presents any messages queued with the session's message handler.
        sessionContext().getMessageHandler().presentMessages();

        // if it's the first time the app runs we want to display the helpers
        this.helpers();

        // Query purchases for account to initialize entitlement
        sessionContext().getSubscriptionManager().queryPurchases(null);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // The dates model is reactivated only if it is ready; otherwise nothing happens on
        // restart.
        if (gdSessionContext().isDatesModelReady()) {
            gdSessionContext().datesModel.reactivate(null);
        }
    }

    //
    // Helper
    //

    private final String[] helperScenarios = new String[]{"WelcomeActivity", "DatesView", "SwipeDates", "ShowToolbar"};

    /**
     * Index of the next scenario for the "All" helper; wraps to 0 after the last of the four.
     */
    private int helperCycle = 0;

    /**
     * Shows at most one scenario per call: the first tag, in array order, for which
     * checkActivityTag returns true, after a 0.5 delay. Dismissing it hides the arrows and calls
     * helpers() again, so scenarios chain one per dismissal; when no tag qualifies,
     * highlightHelper(false) runs instead.
     */
    protected void helpers() {
        GDHelperView.GDHelperViewListener callback = () -> {
            // view was dismissed by the user, hide arrows if shown
            ivSwipeHelperLeftRight.setVisibility(View.INVISIBLE);
            ivSwipeHelperUpDown.setVisibility(View.INVISIBLE);
            helpers();
        };
        GDPreferences preferences = (GDPreferences) sessionContext().getPreferences();
        // if it's the first time the app runs then our preferences will say that we have a new activity
        // whose tag is on the list helpers to fetch the appropriate helpers
        for (String tag : helperScenarios) {
            if (preferences.checkActivityTag(tag)) {
                showHelperDelayed(tag, callback, 0.5);
                return;
            }
        }
        // last helper scenario
        this.highlightHelper(false);
    }

    //
    // GDMonthViewDelegate methods
    //

    public void doubleClickOnDay() {
        GDPreferences preferences = (GDPreferences) sessionContext().getPreferences();
        if (preferences.doubleClickOnDayAction == GDPreferences.GDDoubleClickOnDayActionEnum.showHoursQuality) {
            showHoursQuality();
        } else if (preferences.doubleClickOnDayAction == GDPreferences.GDDoubleClickOnDayActionEnum.showDayQuality) {
            showDayQuality();
        }
    }

    /**
     * When the version's maximum allowed date is before today, a blocking message whose goodbye
     * button ends the app is shown and the session is marked closed; a null maximum date skips
     * this part.
     */
    void checkVersionValidForDate() {
        GDVersionData versionData = configurations().getVersionData();
        if (versionData.maxAllowedDateForVersion != null &&
                versionData.maxAllowedDateForVersion.before(configurations().today())) {
            ArrayList<GDMessageButton> buttons = GDMessageButton.buttonsWithGoodbye(sessionContext(), () -> {
                finishAffinity();
                System.exit(0);
            });
            sessionContext().getMessageHandler().showMessage("%VersionTooOld%", "%VersionTooOldTitle%", buttons, true);
            sessionContext().setSessionStatus(GDSessionContext.GDSessionStatus.closed);
        }
        // The check re-arms itself with 24 * 60 * 60 = 86400 each time it runs. Every call,
        // including the one in each onResume, restarts the one timer, so a single chain runs.
        if (versionTimer == null)
            versionTimer = GDTimer.timer(sessionContext(), 24 * 60 * 60, (t) -> checkVersionValidForDate());
        versionTimer.start();
    }

    /**
     * Does nothing until the dates model is ready. Descriptions reload when forced or when the
     * active date differs from displayedDate; the month view reloads only if asked. Example:
     * showActiveDate(false, false) after a day swipe reloads the three descriptions, because the
     * date changed, but leaves the month view alone.
     */
    public void showActiveDate(boolean reloadYearMonthDayDescription, boolean reloadMonthView) {
        if (!gdSessionContext().isDatesModelReady()) return;
        boolean needToReloadDayDescription = (displayedDate == null || !datesModel.activeGDDate.isEqualToDate(displayedDate));
        if (reloadYearMonthDayDescription || needToReloadDayDescription) {
            yearDescription.showDate(datesModel.activeGDDate);
            monthDescription.showDate(datesModel.activeGDDate);
            dayDescription.showDate(datesModel.activeGDDate);
        }
        if (vwMonth != null && reloadMonthView) {
            vwMonth.showActiveDate(reloadYearMonthDayDescription);
        }
        // Height is recomputed on every call, since the month view's needed height may change with
        // the date.
        this.setDayDescriptionHeight();
        // Recorded last so the next call compares against what was actually drawn.
        displayedDate = datesModel.activeGDDate.dateTime();
    }


    /**
     * Emphasized mode uses fixed values with no height limit; otherwise the limit is the space
     * left. Example: a 1920 pixel display and a month view needing 1000 leave 1920 - 300 - 1000 =
     * 620. A month view taller than the display minus 300 gives a negative value, passed on
     * unchanged.
     */
    public void setDayDescriptionHeight() {
        if (monthViewDayDescriptionEmphasized) {
            dayDescription.setDescriptionHeight(3.0, 10.0, null, 1.1);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int monthViewContentHeight = vwMonth.heightNeeded();
            int remainingHeight = size.y - MIN_FRAME_HEIGHT_NEEDED - monthViewContentHeight;
            dayDescription.setDescriptionHeight(3.0, 3.0, remainingHeight, 1.1);
        }
        // Resets the scroll position after each resize.
        dayDescription.scrollToTop();
    }


    public void showDayQuality() {
        // show day quality
        startActivityForResult(new Intent(this, GDDayQualityActivity.class), RC_SHOW_DAY_QUALITY);
    }

    public void showHoursQuality() {
        // show hour table
        startActivityForResult(new Intent(this, GDDailyViewActivity.class), RC_SHOW_HOURS_QUALITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case RC_SHOW_DAY_QUALITY:
                performAction(data.getAction(), "dayQualityView");
                break;
            case RC_SHOW_HOURS_QUALITY:
                performAction(data.getAction(), "hourView");
                break;
            case RC_SHOW_WEB_CONTENT:
                performAction(data.getAction(), "webContent");
                break;
        }
    }
    //
    // Helper methods
    //

    protected void agreePrivacyPolicy() {
        if (sessionContext().isPreferencesReady() &&
                ((GDAndroidBasePreferences) sessionContext().getPreferences()).agreePrivacyPolicy()) {
            // user agreed to the policy
            return;
        }
        String privacyPolicyURL = sessionContext().getLanguageGeneralDefinition("PrivacyPolicyURL", true);
        if (GDConfigurations.isError(privacyPolicyURL)) {
            // can't present dialog
            return;
        }
        GDPrivacyAndTermsDialog dialog = new GDPrivacyAndTermsDialog();
        GDAndroidSessionContext context = sessionContext();
        dialog.set(context, (Object action) -> {
            switch ((String) action) {
                case "agree":
                    ((GDAndroidBasePreferences) sessionContext().getPreferences()).setAgreePrivacyPolicy(true);
                    break;
                case "decline":
                    ArrayList<GDMessageButton> buttons = GDMessageButton.buttonsWithGoodbye(sessionContext(), this::finish);
                    sessionContext().getMessageHandler().showMessage("%PolicyDeclined%", "%PolicyDeclinedTitle%", buttons, true);
                    break;
                case "viewPrivacyPolicy":
                    this.performAction("PrivacyPolicy", "NO_TOOLBAR");
                    break;
            }
        });
        // Shown on the context activity's UI thread; a destroyed fragment manager or any other
        // failure is logged and the activity is finished.
        context.getActivity().runOnUiThread(() -> {
            try {
                FragmentManager fragmentManager = context.getActivity().getSupportFragmentManager();
                if (fragmentManager.isDestroyed()) {
                    throw new GDException(sessionContext(), "No fragment manager or it is destoryed");
                }
                dialog.show(fragmentManager, "AgreeToPrivacyPolicy");
            } catch (Exception e) {
                sessionContext().LogError("Failed to show 'AgreeToPrivacyPolicy' dialog");
                this.finish();
            }
        });
    }

    /**
     * Shorthand that dispatches with no options.
     */
    protected void performAction(String action) {
        performAction(action, null);
    }

    /**
     * Central dispatcher for toolbar, menu, month-view and child-screen actions. A null action
     * returns at once and an unknown name matches no case and does nothing. Options are used only
     * by PrivacyPolicy, as the web screen's options, and by GuidingVideos, as the URL fragment.
     */
    protected void performAction(String action, String options) {
        if (action == null) return;
        GDSelectDateDialogFragment selectDateFragment;
        String urlName, shareUrl, shareTitle;
        switch (action) {
            case "SelectDate":
                selectDateFragment = new GDSelectDateDialogFragment();
                selectDateFragment.setSessionContext(gdSessionContext());
                // The date picker is shown only if the fragment reports it is ready.
                if (selectDateFragment.isReady()) {
                    selectDateFragment.show(getSupportFragmentManager(), "selectDate");
                }
                break;
            case "Today":
                // Passes null as the new active date; the dates model's listener then triggers the
                // redraw.
                datesModel.setActiveDate(null);
                break;
            case "HoursQuality":
                showHoursQuality();
                break;
            case "DayQuality":
                showDayQuality();
                break;
            case "Helper":
                showHelper();
                break;
            case "About":
                showWebContent("AboutURL", null, null, null);
                break;
            case "FollowUs":
                showWebContent("FollowUsURL", null, null, null);
                break;
            case "PrivacyPolicy":
                showWebContent("PrivacyPolicyURL", null, null, options);
                break;
            case "ReleaseNotes":
                session().showReleaseNotes();
                break;
            case "ShareApplication":
                // The share link is read from configuration, resolved through the preferences'
                // server URL, and sent as plain text through a chooser titled with the localized
                // name.
                urlName = "AppStoreShareLink";
                String link = configurations().getGeneralDefinition(urlName);
                shareUrl = sessionContext().getPreferences().getServerURL(link);
                shareTitle = sessionContext().getLanguageString("ShareApplication");
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
                startActivity(Intent.createChooser(shareIntent, shareTitle));
                break;
            case "Feedback":
                openFeedbackDialog();
                break;
            case "ContactUs":
                contactMail();
                break;
            case "Purchase":
                // Requests renewal of the "Dates" subscription.
                sessionContext().getSubscriptionManager().renewSubscription(new String[]{"Dates"});
                break;
            case "GuidingVideos":
                showWebContent("GuidingVideosURL", null, options, null);
                break;
            case "SetLanguage":
                // refresh
                onResume();
                break;
        }
    }

    /**
     * Looks up a localized URL by key, drops one trailing slash, then appends "?query" and "#tag"
     * when given. Example: "docs/" with query "a=1" and tag "t" becomes "docs?a=1#t". A missing
     * URL is logged and nothing opens. The options extra may be null.
     */
    public void showWebContent(String urlName, String query, String tag, String options) {
        String urlLink = sessionContext().getLanguageGeneralDefinition(urlName, false);
        if (GDConfigurations.isError(urlLink)) {
            sessionContext().LogError("showWebContent: can't find url from '" + urlName + "'");
            return;
        }
        if (urlLink.endsWith("/")) {
            urlLink = urlLink.substring(0, urlLink.length() - 1);
        }
        if (query != null) {
            urlLink += "?" + query;
        }
        if (tag != null) {
            urlLink = urlLink + "#" + tag;
        }
        Intent intent = new Intent(this, GDWebContentActivity.class);
        intent.putExtra("url", urlLink);
        intent.putExtra("options", options);
        startActivityForResult(intent, RC_SHOW_WEB_CONTENT);
    }

    @Override
    protected ArrayList<GDToolbarButton> populateToolbar() {
        ArrayList<GDToolbarButton> tbActions = super.populateToolbar();
        tbBottom.backgroundColor = "MainToolbarBK";
        tbActions.add(new GDToolbarButton(sessionContext(), "Purchase", "%Purchase%",
                R.drawable.shopping_cart, (Object t) -> performAction("Purchase")));
        tbActions.add(new GDToolbarButton(sessionContext(), "HoursQuality", "%Hours%",
                R.drawable.light10_device_access_time, (Object t) -> performAction("HoursQuality")));
        tbActions.add(new GDToolbarButton(sessionContext(), "DayQuality", "%Day%",
                R.drawable.light4_collections_view_as_list, (Object t) -> performAction("DayQuality")));
        tbActions.add(new GDToolbarButton(sessionContext(), "Today", "%Today%",
                R.drawable.today, (Object t) -> performAction("Today")));
        tbActions.add(new GDToolbarButton(sessionContext(), "SelectDate", "%Date%",
                R.drawable.light4_collections_go_to_today, (Object t) -> performAction("SelectDate")));
        return tbActions;
    }

    @Override
    protected boolean showHelper(String label) {
        if (label == null) {
            return showHelper(null, () -> {
                // view was dismissed by the user, hide arrow icons if shown
                ivSwipeHelperLeftRight.setVisibility(View.INVISIBLE);
                ivSwipeHelperUpDown.setVisibility(View.INVISIBLE);
            });

        } else {
            return super.showHelper(label);
        }
    }

    /**
     * In this derived class, we can use this method to provide some on-the-fly modifications of the
     * helper labels before they are presented. We take opportunity of the 'All' scenario and to set it
     * according to view state.
     *
     * @param label is the viewController-triggered label describing the helper scenario.
     * @return ArrayList of GDHelperLabels: the labels that we customized for the current viewController.
     */
    @Override
    protected ArrayList<GDHelperLabel> buildHelperLabels(String label) {
        // label must be non-null, since equals is called on it; a label with no case below returns
        // only the base labels.
        ArrayList<GDHelperLabel> labels = super.buildHelperLabels(label);

        // this method can check which labels are requested, or a specific label and customize params
        if (label.equals("All")) {
            // make complete cycle of helpers
            label = helperScenarios[helperCycle];
            helperCycle = ++helperCycle % helperScenarios.length;
        }

        switch (label) {
            case "WelcomeActivity":
                labels.add(new GDHelperLabel(sessionContext(), vwMonth, "HelperForInitialDate",
                        new String[]{"location : center", "arrow : hide", "anchorTo : center"}));
                labels.add(new GDHelperLabel(sessionContext(), btHelper, "HelperForHelper",
                        new String[]{"direction : match", "location : bottomCenter", "anchorTo : center", "verticalDistance : 240"}));
                labels.add(new GDHelperLabel(sessionContext(), ivSelectFocus, "HelperForSelectFocus",
                        new String[]{"direction : match", "location : bottomEnd", "anchorTo : center", "verticalDistance : 380"}));
                labels.add(new GDHelperLabel(sessionContext(), ivMenuButton, "HelperForMenu",
                        new String[]{"direction : match", "location : bottomEnd", "anchorTo : center", "verticalDistance : 240"}));
                break;
            case "DatesView":
                labels.add(new GDHelperLabel(sessionContext(), vwMonth, "HelperForActiveDate",
                        new String[]{"tag : ActiveDate", "direction : match", "location : bottomStart", "anchorTo : center", "verticalDistance : 60"}));
                labels.add(new GDHelperLabel(sessionContext(), yearDescription, "HelperForYearDescription",
                        new String[]{"direction : match", "location : bottomCenter", "verticalDistance : 60"}));
                labels.add(new GDHelperLabel(sessionContext(), monthDescription, "HelperForMonthDescription",
                        new String[]{"direction : match", "location : bottomCenter", "verticalDistance : 60"}));
                labels.add(new GDHelperLabel(sessionContext(), dayDescription, "HelperForDayDescription",
                        new String[]{"direction : match", "location : topStart", "verticalDistance : 60"}));
                break;
            case "SwipeDates":
                // we need to make the helpers arrows visible
                runOnUiThread(() -> {
                    ivSwipeHelperLeftRight.setVisibility(View.VISIBLE);
                    ivSwipeHelperUpDown.setVisibility(View.VISIBLE);
                });
                labels.add(new GDHelperLabel(sessionContext(), ivSwipeHelperLeftRight, "HelperForSwipePrevDay",
                        new String[]{"direction : match", "location : topStart", "verticalDistance : -70", "arrow : hide"}));
                labels.add(new GDHelperLabel(sessionContext(), ivSwipeHelperLeftRight, "HelperForSwipeNextDay",
                        new String[]{"direction : match", "location : topEnd", "verticalDistance : -70", "arrow : hide"}));
                labels.add(new GDHelperLabel(sessionContext(), ivSwipeHelperUpDown, "HelperForSwipePrevMonth",
                        new String[]{"location : topEnd", "horizontalDistance : -100", "verticalDistance : 40",
                                "arrow : hide"}));
                labels.add(new GDHelperLabel(sessionContext(), ivSwipeHelperUpDown, "HelperForSwipeNextMonth",
                        new String[]{"location : bottomEnd", "horizontalDistance : -100", "verticalDistance : 40",
                                "arrow : hide"}));
                break;
            case "ShowToolbar":
                labels.add(new GDHelperLabel(sessionContext(), tbBottom, "HelperForPurchase",
                        new String[]{"tag : Purchase", "direction : match", "location : topCenter",
                                "verticalDistance : 800", "horizontalDistance : 50"}));
                labels.add(new GDHelperLabel(sessionContext(), tbBottom, "HelperForHoursQuality",
                        new String[]{"tag : HoursQuality", "direction : match", "location : topCenter",
                                "verticalDistance : 620", "horizontalDistance : -50"}));
                labels.add(new GDHelperLabel(sessionContext(), tbBottom, "HelperForDayQuality",
                        new String[]{"tag : DayQuality", "direction : match", "location : topCenter",
                                "verticalDistance : 440", "horizontalDistance : -100"}));
                labels.add(new GDHelperLabel(sessionContext(), tbBottom, "HelperForToday",
                        new String[]{"tag : Today", "direction : match", "location : topCenter",
                                "verticalDistance : 250", "horizontalDistance : -100"}));
                labels.add(new GDHelperLabel(sessionContext(), tbBottom, "HelperForSelectDate",
                        new String[]{"tag : SelectDate", "direction : match", "location : topCenter",
                                "verticalDistance : 60"}));
                break;

        }
        return labels;
    }

    // Collects the account ids and subscription ids stored by the previous version and logs them.
    private void convertSubscriptionsFromPreviousVersion() {
        // Reads every entry of the private "DaltaLin" preference file and returns at once if it
        // has none.
        SharedPreferences oldPreferences =
                getSharedPreferences("DaltaLin", MODE_PRIVATE);
        Map<String, String> subscriptionData = new HashMap<>();
        Map<String, ?> oldEntries = oldPreferences.getAll();
        if (oldEntries == null || oldEntries.isEmpty()) return;
        for (String key : oldEntries.keySet()) {
            // Keys without the subscription-data prefix are skipped.
            if (!key.startsWith("GalviVanSubscriptionData/")) continue;
            // Only the second path segment is used as the account id. For example,
            // "GalviVanSubscriptionData/abc" yields "abc".
            String accountId = key.split("/")[1];
            String datesSubscriptionId = oldPreferences.getString(key, null);
            // Entries with an empty account id or subscription id are skipped and not logged.
            if (accountId == null || accountId.isEmpty() || datesSubscriptionId == null || datesSubscriptionId.isEmpty()) {
                continue;
            }
            subscriptionData.put(accountId, datesSubscriptionId);
            sessionContext().LogInfo("previous account " + accountId + ": " + datesSubscriptionId);
        }
    }


    //
    // Send mail
    //

    protected void contactMail() {
        // The recipient address comes from configuration, and a missing user name is shown as "?".
        String emailConfiguration = "ContactMail";
        String recipients = configurations().getGeneralDefinition(emailConfiguration);

        String userName = sessionContext().getUserInfo().fullName();
        if (userName == null) {
            userName = "?";
        }
        String textBody = sessionContext().getLanguageString("ContactUsBody");
        // When the localized body is missing, a fixed English prompt is used instead.
        if (GDConfigurations.isError(textBody)) {
            textBody = "Tell us what's on your mind";
        }
        // Appends the user's name and account id so the message can be matched to an account.
        textBody += ":\n\n\nUser details: name " + userName + " and account id " + sessionContext().accountID();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipients});
        emailIntent.putExtra(Intent.EXTRA_TEXT, textBody);
        try {
            sessionContext().LogInfo("Starting contact mail activity: " + recipients);
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            sessionContext().logEvent("sendMail", "Successfuly sent contact mail");
        } catch (android.content.ActivityNotFoundException ex) {
            sessionContext().showMessage("There is no email client installed.", "Send mail");
        }
    }


    @Override
    public void onSubscriptionExtended(GDSubscription subscription, boolean extended) {
    }


    //
    // select activity focus
    //

    void selectActivityFocusDialog() {
        // The dialog opens only if the fragment reports it is ready. A "Suggestions" string opens
        // the contact mail, and any other string does nothing. Any non-string result means the
        // focus may have changed: the title and legend are shown or hidden by activityFocusActive,
        // and the dates are redrawn.
        GDSelectActivityFocusDialogFragment selectFocusFragment = new GDSelectActivityFocusDialogFragment();
        selectFocusFragment.setSessionContext(gdSessionContext());
        if (selectFocusFragment.isReady()) {
            selectFocusFragment.onCompletionHandler = action -> {
                if (action instanceof String) {
                    switch ((String) action) {
                        case "Suggestions":
                            contactMail();
                            break;
                    }
                } else {
                    if (gdSessionContext().activityFocusActive) {
                        tvActivityFocusTitle.setText(String.format("%s: %s", sessionContext().getLanguageString("ActivityFocus"),
                                gdSessionContext().selectedActivityFocusTitle()));
                        activityFocusTitleAndLegend.setVisibility(View.VISIBLE);
                    } else {
                        activityFocusTitleAndLegend.setVisibility(View.GONE);
                    }
                    this.showActiveDate(true, true);
                }
            };
            selectFocusFragment.show(getSupportFragmentManager(), "selectActivityFocus");
        }
    }

}
