/*
 * Runs the Android app's startup as a chain of stages on its own handler thread, then reacts to
 * how that startup ended. The constructor makes the newest instance the shared static session and
 * stops the thread of the one it replaces. loadSession wraps the caller's listeners and posts
 * initiate to that thread, unless the context is already loaded; in that case it calls the
 * listeners at once. setStages adds store, product, purchase and permission stages after the base
 * stages. onSessionInitiationEnded either marks the context loaded and reports success, or shows a
 * failure message with Goodbye and Retry buttons.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDInAppPurchase;
import com.galvivan.basecomponents.GDMessageButton;
import com.galvivan.basecomponents.GDSession;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDSessionListener;
import com.galvivan.basecomponents.GDSessionStage;
import com.galvivan.basecomponents.GDTimer;
import com.galvivan.basecomponents.GDVersionData;

import java.util.ArrayList;

public class GDAndroidSession  extends GDSession
{
    public static final String STAGE_LOAD_PRODUCTS_INFO = "loadProductsInfo";
    public static final String STAGE_QUERY_PURCHASES = "queryPurchases";
    public static final String STAGE_PRIVACY_AND_TERMS = "PrivacyAndTerms";

    /**
     * Passed to initiate both by loadSession and by the Retry button, so a retry gets the same
     * limit as the first attempt.
     */
    static final double SESSION_INITIATE_TIMEOUT = 100.0;
    public static final int privacy_and_term_request_code = 999;
    private static final String STAGE_LOAD_STORE = "startStore";
    private static final String STAGE_GET_PERMISSIONS = "getPermissions";

    /**
     * Static so it outlives replaced sessions: the StartApplication event is logged on the first
     * active ending in the process only, not on later sessions or retries.
     */
    static boolean firstTimeLoaded = true;
    /**
     * Newest constructed session; the constructor overwrites it, so getSession returns null until
     * the first construction.
     */
    private static GDAndroidSession session = null;
    /**
     * Written by the Retry button and by non-active endings; read by the exit timer in the failure
     * branch.
     */
    private boolean retryInitiation;

    private final String[] neededPermissions;

    /**
     * initiate and runStages are both posted to the handler on this thread's looper, so they run
     * one after another, never in parallel.
     */
    protected final HandlerThread sessionThread;
    private final Handler sessionHandler;

    public static GDAndroidSession getSession() {
        return session;
    }

    protected GDAndroidSession(GDAndroidSessionContext sessionContext, String[] neededPermissions) {
        super (sessionContext);
        // The session replaced here runs no more stages, so its thread ends.
        if (session != null)
            session.sessionThread.quitSafely();
        session = this;

        this.neededPermissions = neededPermissions;
        uiDelegate = sessionContext.getActivity();
        // The thread must be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        this.sessionThread = new HandlerThread ("Session thread");
        this.sessionThread.start();
        this.sessionHandler = new Handler (sessionThread.getLooper());
    }

    public GDAndroidSessionContext androidSessionContext () {
        return (GDAndroidSessionContext) sessionContext;
    }

    /**
     * The base listener is replaced by a lambda that routes every ending through
     * onSessionInitiationEnded with the caller's listener. The stage and configuration wrappers
     * let a null listener be passed without checks in the base class.
     */
    public void loadSession(final GDSessionListener listener, final GDSessionStageListener stageListener, final GDSessionConfigurationsListener configurationsListener) {
        setListener(s -> onSessionInitiationEnded (listener));
        setStageListener(new GDSessionStageListener() {
            @Override
            public void onSessionInitiationStageStarted(GDSession session, GDSessionStage stage, double percentage) {
                if (stageListener != null)
                    stageListener.onSessionInitiationStageStarted(session, stage, percentage);
            }

            @Override
            public void onSessionInitiationStageEnded(GDSession session, GDSessionStage stage) {
                if (stageListener != null)
                    stageListener.onSessionInitiationStageEnded(session, stage);
            }
        });
        setConfigurationsListener(factory -> { if (configurationsListener != null) configurationsListener.onConfigurationsLoaded(factory); });

        // isLoaded is set by an earlier active ending on the same context. In that case nothing is
        // initiated, and both listeners run synchronously on the caller's thread with the
        // configurations already held.
        if (!androidSessionContext().isLoaded)
            // Start the session. When ended will call onSessionInitiationEnded
            this.sessionHandler.post(() -> initiate(SESSION_INITIATE_TIMEOUT));
        else {
            if (configurationsListener != null)
                configurationsListener.onConfigurationsLoaded(configurations());
            if (listener != null)
                listener.onSessionInitiationEnded(this);
        }
    }

    public boolean onSessionInitiationEnded (final GDSessionListener listener) {
        // The exit timer below only exits while this flag stays false. A retry that ends active
        // keeps it, so the timer of the failure it retried does not exit the application.
        if (sessionContext.getSessionStatus() != GDSessionContext.GDSessionStatus.active)
            retryInitiation = false;
        // Decides whether the Retry label can be the localized "%Retry%" token or must be the
        // plain English "Retry".
        boolean isLanguageReady = (sessionContext.isConfigurationsReady() && configurations().getActiveLanguageDataSet() != null);
        ArrayList<GDMessageButton> arrButtons = GDMessageButton.buttonsWithGoodbye(sessionContext, this::exitApplication);

        // A closed session gets only the Goodbye button, which exits the application. Every other
        // status gets a Retry button that sets retryInitiation before calling initiate again.
        if (sessionContext.getSessionStatus() != GDSessionContext.GDSessionStatus.closed)
            arrButtons.add(new GDMessageButton (sessionContext, isLanguageReady ? "%Retry%" : "Retry", () -> { retryInitiation = true; initiate(SESSION_INITIATE_TIMEOUT); }));

        String text;
        String title;
        switch (sessionContext.getSessionStatus()) {
            // Marking the context loaded makes later loadSession calls skip initiation.
            case active:
                androidSessionContext().isLoaded = true;

                if (firstTimeLoaded) {
                    sessionContext.logEvent("StartApplication", "");
                    firstTimeLoaded = false;
                }

                // Release notes are shown only for a major or minor version change, not for other
                // change types.
                if (sessionContext.getSubscriptionManager().isNewVersion()) {
                    GDVersionData.GDVersionChangeType versionChangeType = sessionContext.getSubscriptionManager().getNewVersionChangeType();
                    if (versionChangeType == GDVersionData.GDVersionChangeType.major || versionChangeType == GDVersionData.GDVersionChangeType.minor) {
                        showReleaseNotes();
                    }
                }
                if (listener != null)
                    listener.onSessionInitiationEnded(this);
                break;
            // The timeout and noNetwork cases only show a message; the exit timer is armed in the
            // failed/default branch alone.
            case timeout:
                text  = "%SessionStartFailure%";
                title = "%SessionStartFailureTitle%";
                sessionContext.showMessage(text, title, arrButtons);
                break;
            case noNetwork:
                text = "%SessionStartNoNetwork%";
                title = "%SessionStartFailureTitle%";
                sessionContext.showMessage(text, title, arrButtons);
                break;
            case failed:
            default:
                text  = "%SessionStartFailure%";
                title = "%SessionStartFailureTitle%";
                if (sessionContext == null)
                    return false;

                // When the context already has queued messages, no new one is added, but
                // presentMessages below still shows the queued ones.
                if (!sessionContext.hasMessages()) {
                    if (session.getMessageToUser() != null) {
                        String description = "";
                        // The localized prefix is used only for the failed status with a language
                        // data set loaded. Otherwise, for example a default status or missing
                        // language data, the title falls back to English and the text is the user
                        // message alone.
                        if (sessionContext.getSessionStatus() == GDSessionContext.GDSessionStatus.failed && sessionContext.isConfigurationsReady() && configurations().getActiveLanguageDataSet() != null) {
                            description = configurations().getLanguageString("SessionStartFailure");
                            description += configurations().getLanguageString("SessionStartFailureDescription") + " ";
                        }
                        else
                            title = "Error loading Application";
                        text = description + session.getMessageToUser();
                        sessionContext.showMessage(text, title, arrButtons, false);
                    }
                    else {
                        // Without a ready message handler no message is shown, but the error is
                        // still logged.
                        if (sessionContext.isMessageHandlerReady()) {
                            title = sessionContext.isLanguageReady() ? title : "Problem starting the application";
                            text = sessionContext.isLanguageReady() ? text : "Oops. There is a problem loading the application and it can not continue. Please try again soon.";
                            sessionContext.showMessage (text, title, arrButtons, false);
                        }
                        sessionContext.LogError ("Reached onSubscriptionLoaded(false) with no message to the user", true);
                    }
                }

                if (sessionContext.isMessageHandlerReady())
                    sessionContext.getMessageHandler().presentMessages();

                // While a message is on screen, the callback restarts the timer, so exit waits
                // until the message is dismissed. Once nothing is presented, the application exits
                // unless Retry has set retryInitiation.
                GDTimer.timer(sessionContext, 1.0, timer -> {
                    if (sessionContext != null && sessionContext.isMessageHandlerReady() && sessionContext.getMessageHandler().isMessagePresented())
                        timer.start();
                    else if (!retryInitiation)
                        exitApplication();
                }).setRetries(600).start();
        }
        return true;
    }

    public void showReleaseNotes() {
        // Skips the release notes when the "NewVersion" definition is an error value; otherwise
        // fills the %VERSION% placeholder with the current version.
        String message = sessionContext.getLanguageGeneralDefinition("NewVersion", false);
        if (!GDConfigurations.isError(message)) {
            message = message.replace("%VERSION%", configurations().getVersionData().currentVersion);
            sessionContext.showMessage(message, "%NewVersion%");
        }
    }

    @Override
    protected void addNextStage(GDSessionStage stage) {
        super.addNextStage(stage);
        // When no stage run is in progress, a stage added afterwards is started by posting
        // runStages to the session thread.
        if (!runningStages)
            sessionHandler.post(this::runStages);
    }


    @Override
    protected void setStages() {
        // Order matters: base stages first, then the store, product info and purchases stages,
        // which are marked optional, and the mandatory permissions stage last.
        super.setStages();
        // Initiate data
        stages.add(new GDSessionStage(STAGE_LOAD_STORE,         "%LoadingProgressSubscriptions%", this::startStore).setIsOptional(true));
        stages.add(new GDSessionStage(STAGE_LOAD_PRODUCTS_INFO, "%LoadingProgressSubscriptions%", this::loadProductsInfo).setIsOptional(true));
        stages.add(new GDSessionStage(STAGE_QUERY_PURCHASES,    "%LoadingProgressSubscriptions%", () -> {
            // Fails at once without a ready subscription manager or an available store. Otherwise
            // the stage ends from the queryPurchases callback: it fails when that callback
            // receives a GDException and completes on any other object.
            if (!sessionContext.isSubscriptionManagerReady())
                stageFailed(STAGE_QUERY_PURCHASES, "Subscription manager is not ready");
            else if (!sessionContext.getSubscriptionManager().isStoreAvailable())
                stageFailed(STAGE_QUERY_PURCHASES, "Store not available - skipping");
            else sessionContext.getSubscriptionManager().queryPurchases(o -> {
                    if (o instanceof GDException)
                        stageFailed(STAGE_QUERY_PURCHASES, ((GDException) o).getMessage());
                    else stageCompleted(STAGE_QUERY_PURCHASES);
                });
        }).setIsOptional(true).setIgnoreIfCompleted(true));
        addMandatory(STAGE_GET_PERMISSIONS, "%LoadingProgressMainActivity%", this::requestNeededPermissions);
   }

    @Override
    protected void setFactory() throws GDException {
        sessionContext.setFactory(new GDAndroidFactory());
    }

    @Override
    protected void handleNoUserInfo() {
        // Both buttons fail the "loadAccountData" stage. Add Account is inserted first at index 0;
        // it opens the system add-account screen, then fails the stage as well.
        ArrayList<GDMessageButton> arrMessageButtons = GDMessageButton.buttonsWithGoodbye(sessionContext, () -> stageFailed("loadAccountData", "User info is not available"));
        arrMessageButtons.add(0, new GDMessageButton(sessionContext, "%AddAccount%", () -> {
            Intent intent = new Intent (Settings.ACTION_ADD_ACCOUNT);
            ((GDAndroidSessionContext)sessionContext).getActivity().startActivity(intent);
            stageFailed("loadAccountData", "User info is not available");
        }));
        String text = configurations().getLanguageString("NoAccountMessage").replace("%ACCOUNT_TYPE%", "Google");
        sessionContext.showMessage(text, "%NoAccountTitle%", arrMessageButtons, false);
    }

    private void startStore() {
        sessionContext.LogInfo("Loading store...");
        // The listener is set before startStore so that the store's result always has a receiver.
        subscriptionManager().setStoreLoadListener((status, message) -> {
            if (status)
                stageEnded(STAGE_LOAD_STORE, sessionStageResult(GDSessionStageStatus.completed, message));
            else stageFailed(STAGE_LOAD_STORE, message);
        });
        subscriptionManager().startStore();
    }

    private void loadProductsInfo () {
        subscriptionManager().setSubscriptionManagerLoadProductsListener((status, storeStatus, message) -> {
            // A store_unavailable result counts as completed, so a missing store does not fail
            // this stage; other failures do.
            if (status)
                stageEnded(STAGE_LOAD_PRODUCTS_INFO, sessionStageResult(GDSessionStageStatus.completed, message));
            else if (storeStatus == GDInAppPurchase.GDStoreStatus.store_unavailable)
                stageEnded(STAGE_LOAD_PRODUCTS_INFO, sessionStageResult(GDSessionStageStatus.completed, message));
            else stageFailed(STAGE_LOAD_PRODUCTS_INFO, message);
        });
        // The product query runs on a new thread, not on the session thread.
        callThread(() -> subscriptionManager().getSubscriptionProductsInfo());
    }

    private void requestNeededPermissions () {
        // With no permissions to request, the stage completes at once. With no activity, it fails.
        // A refusal fails it with a null message.
        if (neededPermissions == null || neededPermissions.length == 0)
            stageCompleted (STAGE_GET_PERMISSIONS);
        else if (!((GDAndroidSessionContext) sessionContext).isActivityReady())
            stageFailed(STAGE_GET_PERMISSIONS, "Can't request permissions with null activity");
        else ((GDAndroidSessionContext) sessionContext).getActivity().getPermissions(neededPermissions, granted -> {
            if (granted)
                stageCompleted(STAGE_GET_PERMISSIONS);
            else stageFailed(STAGE_GET_PERMISSIONS, null);
        });
    }

    public void returnFromAgreeToPrivacyPolicy () {
        ((GDAndroidBasePreferences)sessionContext.getPreferences()).setAgreePrivacyPolicy(true);
        if (this.timer != null)
            this.timer.start(true);
    }

    @Override
    protected void callThread(Runnable runnable) {
        // A null runnable is ignored; each other call gets a new, unpooled thread.
        if (runnable != null) {
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    protected void exitApplication () {
        Activity activity = androidSessionContext().getActivity();

        // finishAffinity and System.exit run on the activity's UI thread. getActivity reports when
        // no activity is set.
        activity.runOnUiThread(() -> {
            activity.finishAffinity();
            System.exit(0);
        });
    }
}
