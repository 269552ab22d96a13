/*
 * Drives a session's start-up as an ordered list of weighted stages, each run by a work block that
 * reports back through stageEnded or the stageCompleted/stageFailed wrappers. initiate skips
 * stages already completed, queues the first pending one, and runStages drains the queue. Each
 * reported end records the status, adds weight for progress and queues the stage at the next
 * index, so list order is run order. Once the run passes the last pending mandatory stage the
 * session is declared active while optional stages continue; a mandatory failure ends initiation
 * as failed or noNetwork, and an optional timer started after configurations load can end it with
 * a timeout.
 */
package com.galvivan.basecomponents;

import com.galvivan.basecomponents.GDSessionContext.GDSessionStatus;

import java.util.ArrayList;

/**
 * Serves as the subscription manager's load listener during the subscriptions stage; see
 * onSubscriptionLoaded.
 */
public class GDSession implements GDSubscriptionManager.OnSubscriptionLoadListener {

    // region Basic stages
    public static final String STAGE_SET_DEVICE = "setDevice";
    public static final String STAGE_LOAD_CONFIGURATIONS = "loadConfigurations";
    public static final String STAGE_LOAD_SUBSCRIPTIONS = "loadSubscriptions";
    public static final String STAGE_SET_MESSAGE_HANDLER = "setMessageHandler";
    public static final String STAGE_LOAD_PREFERENCES = "loadPreferences";
    public static final String STAGE_GET_GEN_DEFINITIONS = "getGeneralDefinitions";
    public static final String STAGE_GET_USER_INFO = "getUserInfo";
    public static final String STAGE_LOAD_ACCOUNT_DATA = "loadAccountData";
    public static final String STAGE_LOAD_LANGUAGE = "loadLanguage";
    public static final String STAGE_SESSION_ACTIVE = "sessionActive";
    // endregion

    public enum GDSessionStageStatus {
        /**
         * Stage outcome. stageEnded handles completed, failed, noNetwork and waitForRetry
         * specially, and lets the other values pass through to queueing the next stage.
         */
        none, inProgress, completed, failed, noNetwork, waitForRetry,
    }

    /**
     * Plain holder passed to stageEnded; its fields are package-private, so outside code builds
     * one through sessionStageResult.
     */
    public static class GDSessionStageResult {
        GDSessionStageStatus status;
        String message;
    }

    public static GDSessionStageResult sessionStageResult(GDSessionStageStatus status, String message) {
        GDSessionStageResult result = new GDSessionStageResult();
        result.status = status;
        result.message = message;
        return result;
    }

    /**
     * Builds a new completed result with a null message on each call, so a caller may change it
     * without affecting others.
     */
    public GDSessionStageResult GDSessionStageCompleted() {
        return sessionStageResult(GDSessionStageStatus.completed, null);
    }

    /**
     * progress is completedWeight divided by totalWeight at the moment a stage starts, or -1 when
     * the total weight is zero.
     */
    public interface GDSessionStageListener {
        void onSessionInitiationStageStarted(GDSession session, GDSessionStage stage, double progress);
        void onSessionInitiationStageEnded(GDSession session, GDSessionStage stage);
    }

    /**
     * Called from onConfigurationsLoaded whenever configurations are ready on the context at that
     * point.
     */
    public interface GDSessionConfigurationsListener {
        void onConfigurationsLoaded(GDConfigurations configurations);
    }

    /**
     * Run order: stageEnded queues the stage at index + 1 of the one that ended, so position in
     * this list, not insertion time, decides what runs next.
     */
    protected ArrayList<GDSessionStage> stages;
    /**
     * A non-positive value means onConfigurationsLoaded starts no timer.
     */
    private double timeout;
    private String messageToUser;
    /**
     * Reentrancy guard for runStages: a work block that completes synchronously queues its
     * successor, and the loop already running picks it up instead of a nested loop.
     */
    protected boolean runningStages;
    /**
     * Index of the highest pending mandatory stage found by initiate, or -1; runStages resets it
     * to -1 once it passes that index, so the session is declared active only once.
     */
    private int lastMandatoryStage;
    /**
     * Sum of every stage's weight at initiate; completedWeight grows as stages complete or
     * optional ones fail.
     */
    private double totalWeight;
    private double completedWeight;
    private GDSessionListener listener;
    private GDSessionStageListener stageListener;
    private GDSessionConfigurationsListener configurationsListener;
    protected GDSessionContext sessionContext;
    /**
     * Timer created by onConfigurationsLoaded; stopped and cleared by initiationCompleted, and
     * stopped around the user-info load.
     */
    protected GDTimer timer;
    /**
     * Stages waiting to run; filled by initiate and addNextStage, drained by runStages.
     */
    protected GDQueue<GDSessionStage> stagesQueue;
    /**
     * Passed to GDUserInfo.beforeSignIn; the code here only sets it to null.
     */
    protected Object uiDelegate;

    // region Basic object access
    public String getMessageToUser() {
        return messageToUser;
    }
    /**
     * Uses the language string for key only when the language is ready and key is non-null,
     * otherwise defaultString. A null key, as in the noNetwork account case, therefore always
     * gives the default text.
     */
    public void setMessageToUser(String key, String defaultString) {
        if (sessionContext.isLanguageReady() && key!=null)
            messageToUser = sessionContext.configurations.getLanguageString(key);
        else
            messageToUser = defaultString;
    }
    public GDSessionContext getSessionContext() { return sessionContext; }
    public GDFactory factory() { return sessionContext.getFactory(); }
    public GDConfigurations configurations() { return sessionContext.getConfigurations(); }
    public GDBasePreferences preferences() { return sessionContext.getPreferences(); }
    public GDAccount account() { return sessionContext.getAccount(); }
    public GDSubscriptionManager subscriptionManager() { return sessionContext.getSubscriptionManager(); }
    // endregion

    // region Basic init / setup / stage control
    public GDSession(GDSessionContext sessionContext) {
        // A null context returns with only these defaults set. A factory failure marks the context
        // failed and leaves an empty stage list, which initiate reports as failed. Otherwise the
        // base stages are built and a zero-weight optional sessionActive stage, whose work simply
        // completes itself, is appended last.
        super();
        uiDelegate = null;
        timer = null;
        timeout = -1;
        messageToUser = null;
        runningStages = false;
        lastMandatoryStage = -1;
        totalWeight = completedWeight = 0;
        listener = null;
        stageListener = null;
        configurationsListener = null;
        if (sessionContext == null) {
            GDConfigurations.staticLogError(null, "Failed session - context in null");
            return;
        }
        this.sessionContext = sessionContext;
        try { setFactory(); } catch (GDException e) {
            GDConfigurations.staticLogError(sessionContext, "Session initiate failed: set class factory failed");
            sessionContext.setSessionStatus(GDSessionContext.GDSessionStatus.failed);
            stages = new ArrayList<>();
            return;
        }
        setStages();
        GDSessionStage activeStage = new GDSessionStage(STAGE_SESSION_ACTIVE, null, ()-> {
            stageCompleted(STAGE_SESSION_ACTIVE);
        }).setWeight(0).setIsOptional(true).setIgnoreIfCompleted(true);
        stages.add(activeStage);
        stagesQueue = new GDQueue<>();
    }

    public void setListener(GDSessionListener listener) {
        this.listener = listener;
    }
    public void setStageListener(GDSessionStageListener stageListener) {
        this.stageListener = stageListener;
    }
    public void setConfigurationsListener(GDSessionConfigurationsListener configurationsListener) {
        this.configurationsListener = configurationsListener;
    }

    /**
     * Inserts the stage right after the stage tagged afterStageTag,
     * or after the last mandatory stage when there is no such tag
     * @param stage stage to add
     * @param afterStageTag tag of the stage to insert after
     */
    protected void addMandatory(GDSessionStage stage, String afterStageTag) {
        // Scans from the end. With no afterStageTag it stops at the highest-index mandatory stage.
        // With a tag it records that index and stops where the tag matches. If the scan finishes
        // without stopping, pos becomes the recorded index, or stays -1 so the stage goes first.
        // Example: [A(m), B(m), C] with a null tag stops at B (pos 1) and inserts at 2, giving [A,
        // B, new, C].
        if (stage == null)
            return;
        int pos = 0;
        int lastMandatory = -1;
        for (pos = stages.size()-1 ; pos >= 0 ; pos--) {
            GDSessionStage existing = stages.get(pos);
            if ((existing.isMandatory()) && (pos > lastMandatory)) { // keep the latest one
                if (afterStageTag == null)
                    break;
                lastMandatory = pos;
            }
            if (stages.get(pos).tag().equals(afterStageTag))
                break;
        }
        if (pos < 0)
            pos = lastMandatory;
        stages.add(pos + 1, stage);
    }
    protected void addMandatory(GDSessionStage stage) {
        addMandatory(stage, null);
    }
    /**
     * Builds a stage from its tag, in-progress text and work block, and places it after the
     * highest mandatory stage.
     */
    protected void addMandatory(String name, String inProgress, Runnable workBlock) {
        GDSessionStage stage = new GDSessionStage(name, inProgress, workBlock);
        addMandatory(stage, null);
    }
    /**
     * @param timeout timeout, or a non-positive value for none
     */
    public GDSession initiate(double timeout) {
        this.timeout = timeout;
        // With no stages, as after a factory failure in the constructor, initiation ends failed at
        // once.
        if (stages.size()==0) {
            initiationCompleted(GDSessionStatus.failed);
            return this;
        }
        sessionContext.addTimestamp("Initiate");
        lastMandatoryStage = -1;
        totalWeight = completedWeight = 0;
        GDSessionStage stageToRun = null;
        boolean loadedConfigurations = false;
        // Walks backwards, so stageToRun ends as the lowest pending index and lastMandatoryStage
        // as the highest pending mandatory index. Status is read after reset, and completed stages
        // count toward completedWeight. Example: stages 0–2 completed, 3–9 pending and 8 the last
        // mandatory one gives stageToRun 3 and lastMandatoryStage 8.
        for (int idx = stages.size() - 1; idx >= 0; idx--) {
            GDSessionStage stage = stages.get(idx);
            stage.reset();
            totalWeight += stage.getWeight();
            if (stage.getStatus() == GDSessionStageStatus.completed) {
                if (stage.tag().equals(STAGE_LOAD_CONFIGURATIONS))
                    loadedConfigurations = true;
                completedWeight += stage.getWeight();
            } else {
                if (lastMandatoryStage == -1 && stage.isMandatory())
                    lastMandatoryStage = idx;
                stageToRun = stage;
            }
        }
        // Runs after the loop so that lastMandatoryStage is already known, since
        // onConfigurationsLoaded starts the timer only when a mandatory stage is pending.
        if (loadedConfigurations)
            onConfigurationsLoaded();
        // No mandatory stage is pending, so nothing runs, and the final status depends on whether
        // isActive already holds.
        if (lastMandatoryStage == -1) {
            if (isActive())
                initiationCompleted(GDSessionStatus.active);
            else
                initiationCompleted(GDSessionStatus.failed);
            return this;
        }
        sessionContext.setSessionStatus(GDSessionStatus.initiating);
        // Only the first pending stage is queued; each later one is queued by stageEnded of its
        // predecessor.
        stagesQueue.queueObject(stageToRun);
        runStages();
        return this;
    }

    protected void runStages() {
        if (runningStages)
            return;
        runningStages = true;
        // The queue is drained only here, and the base addNextStage only queues. A stage ended
        // from a callback after this loop returns stays queued until runStages runs again.
        while (!stagesQueue.isEmpty()) {
            GDSessionStage runStage = stagesQueue.dequeueObject();
            if (runStage == null) {
                sessionContext.LogError("Stage queue is not empty but dequeue returns null. Queue: " + stagesQueue);
                break;
            }
            // A completed stage is skipped without doWork, so stageEnded is never called for it
            // and its successor is not queued from here.
            if (runStage.getStatus() == GDSessionStageStatus.completed) {
                sessionContext.LogError("trying to rerun a completed stage: " + runStage);
                continue;
            }
            sessionContext.addTimestamp("start " + runStage.tag());
            int stageIdx = stages.indexOf(runStage);
            // Starting a stage past the last pending mandatory one means the run has passed every
            // pending mandatory stage. The session becomes active before the optional stages run,
            // and the reset to -1 makes this happen once.
            if (stageIdx > lastMandatoryStage && lastMandatoryStage != -1) {
                lastMandatoryStage = -1;
                initiationCompleted(GDSessionStatus.active);
            }
            // Example: total weight 10 with 4 completed gives 0.4.
            double progress = totalWeight != 0 ? completedWeight / totalWeight : -1;
            if (stageListener != null)
                stageListener.onSessionInitiationStageStarted(this, runStage, progress);
            // A false doWork is reported as a failure with the stage's status message. The loop
            // then stops, leaving anything that failure queued for a later runStages call.
            if (!runStage.doWork()) {
                stageFailed(runStage, runStage.getStatusMessage());
                break;
            }
        }
        runningStages = false;
    }
    /**
     * Linear search by tag that skips untagged stages. It returns null when the tag is absent,
     * which stageEnded turns into a failed initiation.
     */
    protected GDSessionStage getStage(String tag) {
        for (GDSessionStage stage : stages) {
            if (stage.tag() == null)
                continue;
            if (stage.tag().equals(tag))
                return stage;
        }
        return null;
    }
    /** this method should always be called to notify the session that a stage has ended
     * @param stage the stage
     * @param result GDSessionStageResult object about the stage result
     */
    public void stageEnded(GDSessionStage stage, GDSessionStageResult result) {
        // A null stage, such as one looked up by an unknown tag, fails the whole initiation.
        if (stage == null) {
            initiationCompleted(GDSessionStatus.failed);
            return;
        }
        // Repeat reports for a stage already completed and marked ignoreIfCompleted are dropped,
        // so they add no weight twice and queue nothing.
        if (stage.getStatus() == GDSessionStageStatus.completed && stage.doIgnoreIfCompleted())
            return;
        sessionContext.addTimestamp("after " + stage.tag());
        // A completed stage keeps its status, and the stage listener is not told about it again.
        if (stage.getStatus() != GDSessionStageStatus.completed) {
            stage.setStatus(result);
            if (stageListener != null)
                stageListener.onSessionInitiationStageEnded(this, stage);
        }
        switch (result.status) {
            case completed:
                completedWeight += stage.getWeight();
                break;
            // Retries by calling doWork again. If it returns true the stage is still running and
            // its later report moves on; otherwise the next stage is queued as for other outcomes.
            case waitForRetry:
                if (stage.doWork())
                    return;
                break;
            case noNetwork:
                // Adds the prefix and then falls through into the failed case, so both share the
                // mandatory/optional handling below.
                result.message = "No network. " + result.message;
            case failed:
                // A failed mandatory stage ends initiation and queues nothing. An optional one
                // counts its weight as done so progress can still reach the total, and the run
                // continues.
                if (stage.isMandatory()) {
                    if (result.status == GDSessionStageStatus.noNetwork)
                        initiationCompleted(GDSessionStatus.noNetwork);
                    else
                        initiationCompleted(GDSessionStatus.failed);
                    return;
                }
                completedWeight += stage.getWeight();
                sessionContext.LogError("Session stage " + stage.tag() + " failed: " + result.message);
                break;
            default:
                break;
        }
        int idx = stages.indexOf(stage);
        // An unknown stage or the last stage leaves nothing more to queue.
        if (idx == -1 || idx + 1 >= stages.size())
            return;
        GDSessionStage nextStage = stages.get(idx+1);
        // A completed successor without ignoreIfCompleted is logged instead of queued, which halts
        // the chain at this point.
        if (nextStage.getStatus() == GDSessionStageStatus.completed && nextStage.doIgnoreIfCompleted() == false) {
            String errorMessage = "trying to rerun a completed stage: " + nextStage;
            sessionContext.LogError(errorMessage,true);
        } else {
            addNextStage(nextStage);
        }
    }
    protected void addNextStage(GDSessionStage nextStage) {
            stagesQueue.queueObject(nextStage);
    }
    public void stageEnded(String tag, GDSessionStageResult result) {
        GDSessionStage stage = getStage(tag);
        stageEnded(stage, result);
    }
    public void stageCompleted(GDSessionStage stage) {
        stageEnded(stage, GDSessionStageCompleted());
    }
    public void stageCompleted(String tag) {
        GDSessionStage stage = getStage(tag);
        stageEnded(stage, GDSessionStageCompleted());
    }
    public void stageFailed(GDSessionStage stage, String message) {
        stageEnded(stage, sessionStageResult(GDSessionStageStatus.failed, message));
    }
    public void stageFailed(String tag, String message) {
        GDSessionStage stage = getStage(tag);
        stageEnded(stage, sessionStageResult(GDSessionStageStatus.failed, message));
    }

    /**
     * A timeout that fires after the session has already become active is ignored.
     */
    protected void initiationCompleted(GDSessionStatus status) {
        if (status == GDSessionContext.GDSessionStatus.timeout && sessionContext.getSessionStatus() == GDSessionContext.GDSessionStatus.active)
            return;
        sessionContext.addTimestamp("initiationCompleted");
        sessionContext.setSessionStatus(status);
        // Stops the timeout timer so it cannot report a timeout after this result.
        if (timer!=null) {
            timer.stop();
            timer = null;
        }
        // For any non-active status, lists the stages that are neither untouched nor completed. It
        // logs them through the context when configurations are ready, else through the static
        // logger.
        if (status!=GDSessionStatus.active) {
            StringBuilder message = new StringBuilder("Session initiation failed (status="+status+"). Stages: \n");
            for (GDSessionStage stage : stages) {
                if (stage.getStatus() != GDSessionStageStatus.none && stage.getStatus() != GDSessionStageStatus.completed) {
                    message.append(stage);
                    message.append("\n");
                }
            }
            if (sessionContext.isConfigurationsReady())
                sessionContext.LogError(message.toString());
            else
                GDConfigurations.staticLogError(sessionContext, message.toString());
        }
        if (listener!=null)
            listener.onSessionInitiationEnded(this);
        // Clears the subscription manager's new-version flag at every end of initiation; the
        // language stage reads this flag for its version check.
        if (sessionContext.isSubscriptionManagerReady())
            sessionContext.getSubscriptionManager().setIsNewVersion(false);
    }
    /**
     * Each stage is placed after the highest mandatory stage already in the list, which is where
     * run order is decided. The constructor then appends sessionActive after all of them.
     */
    protected void setStages() {
        stages = new ArrayList<>();
        addMandatory(STAGE_SET_DEVICE, "Loading configurations", ()-> {
            setDevice();
        });
        addMandatory(STAGE_LOAD_CONFIGURATIONS, "Loading configurations", () -> {
            loadConfigurations();
        });
        addMandatory(STAGE_SET_MESSAGE_HANDLER, "Loading configurations", () -> {
            try {
                GDMessageHandler messageHandler = (GDMessageHandler) sessionContext.createNewInstance(GDMessageHandler.class);
                sessionContext.setMessageHandler(messageHandler);
                stageCompleted(STAGE_SET_MESSAGE_HANDLER);
            } catch (GDException e) {
                stageFailed(STAGE_SET_MESSAGE_HANDLER, e.getLocalizedMessage());
            }
        });
        addMandatory(STAGE_LOAD_PREFERENCES, "Loading Preferences", () -> {
            loadPreferences();
        });

        addMandatory(STAGE_GET_GEN_DEFINITIONS, "Loading Preferences", ()-> {
            loadGeneralDefinitions();
        });
        addMandatory(STAGE_GET_USER_INFO, "Loading Account", ()-> {
            getUserInfo();
        });
        addMandatory(STAGE_LOAD_ACCOUNT_DATA, "Loading Account", ()-> {
            loadAccountData();
        });
        GDSessionStage loadLanguageStage = new GDSessionStage(STAGE_LOAD_LANGUAGE, "Loading Language", ()-> {
            // A version check is requested unless a subscription manager is ready, in which case
            // its new-version flag decides.
            String language = sessionContext.getPreferences().getLanguage();
            boolean checkLanguageVersion = true;
            if (sessionContext.isSubscriptionManagerReady())
                checkLanguageVersion = sessionContext.getSubscriptionManager().isNewVersion();
            sessionContext.setLanguage(language, true, checkLanguageVersion, result -> {
                // A GDException result fails the stage; any other result counts as success.
                if (result instanceof GDException)
                    stageFailed(STAGE_LOAD_LANGUAGE,((GDException)result).getLocalizedMessage());
                else
                    stageCompleted(STAGE_LOAD_LANGUAGE);
            });
        }).setIgnoreIfCompleted(true);
        addMandatory(loadLanguageStage);
        addMandatory(STAGE_LOAD_SUBSCRIPTIONS, "Loading Subscriptions", ()-> {
            loadSubscriptions();
        });
    }
    /**
     * Runs when configurations become ready, whether freshly loaded or already completed at
     * initiate. The timer is started only with a positive timeout and a pending mandatory stage.
     * On expiry it ends initiation with a timeout, which initiationCompleted ignores if the
     * session is already active.
     */
    protected void onConfigurationsLoaded() {
        if (timeout > 0 && lastMandatoryStage != -1) {
            timer = GDTimer.timer(sessionContext, timeout, (timer)-> {
                GDConfigurations.staticLogError(sessionContext, "Session initiate failed: reached timeout");
                initiationCompleted(GDSessionStatus.timeout);
            });
            timer.start();
        }
        if (configurationsListener != null && sessionContext.isConfigurationsReady())
            configurationsListener.onConfigurationsLoaded(configurations());
    }

    /**
     * True only when the status is active, configurations are ready, the account exists and was
     * loaded, and a subscription manager exists. initiate relies on it when no mandatory stage is
     * pending.
     */
    public boolean isActive() {
        return sessionContext.getSessionStatus() == GDSessionStatus.active &&
               sessionContext.isConfigurationsReady() && account() != null && account().isAccountWasLoaded() && subscriptionManager() != null;
    }
    // end region Basic init / setup
    
    // region step by step init / setup
    protected void setFactory() throws GDException {
        // Hook whose GDException makes the constructor mark the session failed with no stages.
        sessionContext.setFactory(new GDFactory());
    }
    protected void loadConfigurations() {
        // Configurations already ready are reused: the listener is notified and the stage
        // completed without a new load.
        if (sessionContext.isConfigurationsReady()) {
            onConfigurationsLoaded();
            stageCompleted(STAGE_LOAD_CONFIGURATIONS);
            return;
        }
        try {
            GDConfigurations newConfigs = (GDConfigurations) sessionContext.createNewInstance(GDConfigurations.class);
            if (newConfigs == null) {
                stageFailed(STAGE_LOAD_CONFIGURATIONS, "Failed creating configurations object");
                return;
            }
            // Readiness is judged from the context, not from newConfigs, so even a true result
            // counts as failure while the context is not ready. The detailed text goes only to the
            // log, and the stage fails with the user-facing text.
            newConfigs.loadConfigurations(false, result-> {
                if (!sessionContext.isConfigurationsReady()) {
                    String resultString;

                    if (result instanceof GDException)
                        resultString = ((GDException)result).getLocalizedMessage();
                    else if (result instanceof Boolean && (Boolean)result == true) {
                        resultString = "loadConfigurations with 'true' but configurations is not ready: ";
                        if (newConfigs == null)
                            resultString += "configurations is null";
                        else if (newConfigs.getStatics() == null)
                            resultString += ("statics is null");
                        else
                            resultString += ("statics configurationReady=" + newConfigs.getStatics().isConfigurationsReady());
                    }
                    else
                        resultString = "Unknown error: " +  result;

                    GDConfigurations.staticLogError(sessionContext, "Failed to load configurations: " + resultString);
                    // The message handler is set by a later stage, so this popup shows only when a
                    // handler is already on the context.
                    if (sessionContext.isMessageHandlerReady())
                        sessionContext.showMessage("Oops. We failed loading configurations. Please report to application developer.", "Error in application loading", false);
                    stageFailed(STAGE_LOAD_CONFIGURATIONS, "Oops. We failed loading configurations. Please report to application developer.");
                    return;
                }
                onConfigurationsLoaded();
                stageCompleted(STAGE_LOAD_CONFIGURATIONS);
            });
        } catch (GDException e) {
            stageFailed(STAGE_LOAD_CONFIGURATIONS, e.getLocalizedMessage());
        }
    }
    protected void loadPreferences() {
        // The factory and ready configurations are required; a missing one fails the stage instead
        // of throwing.
        if (factory() == null) {
            stageFailed(STAGE_LOAD_PREFERENCES, "Factory is missing");
            return;
        }
        if (sessionContext.isConfigurationsReady() == false) {
            stageFailed(STAGE_LOAD_PREFERENCES, "Configurations is missing");
            return;
        }
        try {
            GDBasePreferences preferences = (GDBasePreferences) sessionContext.createNewInstance(GDBasePreferences.class);
            // Preferences are stored on the context before they are read from defaults and written
            // back. The language environment is set only after that.
            sessionContext.setPreferences(preferences);
            preferences.getPreferencesFromDefaults();
            preferences.writePreferencesToDefaults();
            configurations().setLanguagesEnvironment();
            stageCompleted(STAGE_LOAD_PREFERENCES);
        } catch (GDException e) {
            stageFailed(STAGE_LOAD_PREFERENCES, e.getLocalizedMessage());
        }
    }
    protected void loadGeneralDefinitions() {
        // The callback result is cast to Boolean: true completes the stage, false fails it.
        configurations().getStatics().loadGeneralDefinitions(sessionContext, result-> {
            if (((Boolean)result).booleanValue())
                stageCompleted(STAGE_GET_GEN_DEFINITIONS);
            else
                stageFailed(STAGE_GET_GEN_DEFINITIONS, "Configurations not ready");
        });
    }
    protected void setDevice() {
        if (factory() == null) {
            stageFailed(STAGE_SET_DEVICE, "Factory is missing");
            return;
        }
        try {
            GDDevice device = (GDDevice) sessionContext.createNewInstance(GDDevice.class);
            // A device with no ID is turned into a GDException, so it shares the failure path of a
            // failed instance creation.
            if (device.deviceID == null)
                throw new GDException(sessionContext, "device ID is null");
            sessionContext.setDevice(device);
            stageCompleted(STAGE_SET_DEVICE);
        } catch (GDException e) {
            stageFailed(STAGE_SET_DEVICE, e.getLocalizedMessage());
        }
    }
    protected void getUserInfo() {
        // User info already on the context completes the stage without a new load.
        if (sessionContext.isUserInfoReady()) {
            stageCompleted(STAGE_GET_USER_INFO);
            return;
        }
        // The timeout timer is stopped before the load and started again with start(true) in the
        // callback.
        if (timer != null)
            timer.stop();
        sessionContext.LogInfo("Loading user info...");
        GDUserInfo info;
        try {
            info = (GDUserInfo) sessionContext.createNewInstance(GDUserInfo.class);
        } catch (GDException e) {
            stageFailed(STAGE_GET_USER_INFO, e.getLocalizedMessage());
            return;
        }
        // The info is placed on the context before beforeSignIn and loadUserInfo, and the callback
        // judges readiness from the context.
        sessionContext.setUserInfo(info);
        info.beforeSignIn(uiDelegate);
        info.loadUserInfo(false, (error)-> {
            if (timer != null)
                timer.start(true);
            // Fails when the context still lacks user info or an error arrives, and appends the
            // error text when there is one.
            if (!sessionContext.isUserInfoReady() || error != null) {
                setMessageToUser("UserNotReady", "We couldn't get user info. Please validate that you have a valid Google account on your device");
                stageFailed(STAGE_GET_USER_INFO, "User info is not ready" + (error==null ? "" : (": " + error.getLocalizedMessage())));
                return;
            }
            stageCompleted(STAGE_GET_USER_INFO);
        });
    }
    protected void loadAccountData() {
        sessionContext.LogInfo("Loading account data...");
        // Without user info the handleNoUserInfo hook decides; by default it fails this stage.
        if (!sessionContext.isUserInfoReady()) {
            handleNoUserInfo();
            return;
        }
        GDAccount newAccount = GDAccount.getAccount(sessionContext);
        // The account is set on the context even when null, before the null check fails the stage.
        sessionContext.setAccount(newAccount);
        if (newAccount == null) {
            stageFailed(STAGE_LOAD_ACCOUNT_DATA, "Failed to create Account object");
            return;
        }
        if (account().isAccountWasLoaded()) {
            stageCompleted(STAGE_LOAD_ACCOUNT_DATA);
            return;
        }
        // The listener is installed before the load starts, so a status reported during the inline
        // call in callThread still reaches it.
        account().setListener((status, msg)-> {
            sessionContext.LogInfo("onAccountDataLoaded: loadingStatus=" + status + " msg=" + msg);
            switch (status) {
                case timeout:
                    setMessageToUser("FailedLoadingAccountData", "We couldn't get your account data. Please try again soon.");
                    stageFailed(STAGE_LOAD_ACCOUNT_DATA, "load account data timed out");
                    break;
                case noNetwork:
                    setMessageToUser(null, "We couldn't get your account data because of network problem. Please try again soon." );
                    stageFailed(STAGE_LOAD_ACCOUNT_DATA, "load account data returned error: " + msg);
                    break;
                case error:
                    setMessageToUser("FailedLoadingAccountData", "We couldn't get your account data. Please try again soon.");
                    stageFailed(STAGE_LOAD_ACCOUNT_DATA, "load account data returned error: " + msg);
                    break;
                // No account ID leaves the stage pending until the user presses the goodbye
                // button, whose action sets the user message and fails the stage.
                case noAccountID:
                    ArrayList<GDMessageButton> buttons = GDMessageButton.buttonsWithGoodbye(sessionContext,
                            ()-> {
                            setMessageToUser("UserNotReady", "We couldn't get user info. Please validate that you have a valid Google account on your device");
                            stageFailed(STAGE_LOAD_ACCOUNT_DATA,"No account ID"); });
                    sessionContext.showMessage("%NoAccountMessage%","%NoAccountTitle%",buttons,false);
                    break;
                // Any other status completes the stage and removes this listener, so later account
                // reports do not reach it.
                default:
                    stageCompleted(STAGE_LOAD_ACCOUNT_DATA);
                    account().setListener(null);
            }
        });
        callThread(()->{
            account().loadAccountData(false);
        });
    }
    protected void handleNoUserInfo() {
        stageFailed(STAGE_LOAD_ACCOUNT_DATA, "User info is not available");
    }

    protected void loadSubscriptions() {
        GDSubscriptionManager manager = GDSubscriptionManager.subscriptionManager(sessionContext);
        if (manager == null) {
            stageFailed(STAGE_LOAD_SUBSCRIPTIONS, "subscription manager is null");
            return;
        }
        // An already loaded manager completes the stage, carrying an informational message.
        if (manager.subscriptionWasLoaded) {
            stageEnded(STAGE_LOAD_SUBSCRIPTIONS, sessionStageResult(GDSessionStageStatus.completed, "subscriptions already loaded. skipping"));
            return;
        }
        manager.subscriptionWasLoaded = false;
        if (!sessionContext.isAccountReady()) {
            stageFailed(STAGE_LOAD_SUBSCRIPTIONS, "Can't load subscription without an active account");
            return;
        }
        // This session registers as load listener before loading starts, so a result reported at
        // once still reaches onSubscriptionLoaded.
        manager.setSubscriptionLoadListener(this);
        manager.loadSubscriptionsData(account().getSubscriptions());
        // Replaces the account listener so later account reports reload subscription data into the
        // ready manager; the stage outcome itself comes through onSubscriptionLoaded.
        account().setListener((status, msg)-> {
            if (sessionContext.isSubscriptionManagerReady())
                sessionContext.getSubscriptionManager().loadSubscriptionsData(account().getSubscriptions());
        });
    }

    @Override
    public void onSubscriptionLoaded(boolean success) {
        // Unregisters first so that only one result finishes the stage. Success completes it.
        // Failure shows a message whose goodbye action fails the stage, or fails it at once when
        // there is no message handler.
        if (sessionContext.isSubscriptionManagerReady())
            sessionContext.getSubscriptionManager().setSubscriptionLoadListener(null);
        if (success)
            stageCompleted(STAGE_LOAD_SUBSCRIPTIONS);
        else {
            ArrayList<GDMessageButton> buttons = GDMessageButton.buttonsWithGoodbye(sessionContext, ()-> { stageFailed(STAGE_LOAD_SUBSCRIPTIONS, "Bad subscription data: " + account().getSubscriptions()); });
            GDMessageHandler handler = sessionContext.getMessageHandler();
            if (handler != null)
                handler.showMessage("%NoSubscriptionMessage%","%NoSubscriptionTitle%",buttons, true);
            else
                stageFailed(STAGE_LOAD_SUBSCRIPTIONS, "Bad subscription data: " + account().getSubscriptions() + " (no messageHandler)");
        }
    }

    // endregion

    // region asyncronous threading responsibility
    protected void callThread(Runnable block) {
        // Does nothing for a null block and otherwise runs it on the calling thread; since the
        // method is protected, a subclass can override how the account load is run.
        if (block==null)
            return;
        block.run();
    }
    // endregion

}
