/*
 * Queues log events in memory and posts them one at a time to a log web service, driven by timers
 * that sendLogEvents reschedules on each pass. logEvent appends to the queue, and each timer tick
 * runs sendLogEvents, which acts on the sendStatus left by the previous attempt. Only after
 * Success does sendLogEvents remove the head; otherwise it posts the head asynchronously or
 * schedules a back-off wait. webServiceResponse, the asynchronous callback, only sets sendStatus
 * and handles returned info messages, so the head is removed on a later tick. One shared instance
 * is created lazily by getLogger, and logServiceURL can switch it to Disabled, which stops all
 * queuing and sending.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;

import org.json.JSONObject;

public class GDLogger implements GDWebServiceClientListener {

    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() {
        return sessionContext != null ? sessionContext.getConfigurations() : null;
    }

    /**
     * The head is peeked with getObject and removed only after a confirmed send, so a failed event
     * stays at the head and is retried.
     */
    private final GDQueue<GDLogEvent> logQueue = new GDQueue<GDLogEvent>();
    static final int QUEUE_MAX_SIZE = 1000;
    /**
     * After more than this many consecutive failed passes, the back-off switches from LogWaitTime
     * to LogRecurringWaitTime.
     */
    static final int MAX_RETRIES = 3;
    private final static String DEFAULT_LOG_SERVICE_URL = "https://log-service.example/logger";
    /**
     * Shared state between sendLogEvents, sendLogEventToLoggerService and webServiceResponse;
     * Waiting means the head may be posted on the next pass.
     */
    protected GDLoggerSendStatus sendStatus = GDLoggerSendStatus.Waiting;
    public enum GDLoggerSendStatus {
        Waiting,
        Sending,
        Success,
        NoConnection,
        Error,
        Disabled,
    }
    int countRetries = 0;
    /**
     * Starts at -1 so the first info message with any non-negative time is accepted.
     */
    long lastMessageTimestamp = -1;

    static GDLogger logger = null;
    static boolean loadingLogger = false;
    /**
     * Creates the shared instance through sessionContext.createNewInstance when a context is
     * given, or directly otherwise. While creation runs, loadingLogger makes doLogEvent return
     * false. On failure the error is logged, logger stays null and creation is retried on the next
     * call.
     */
    public static GDLogger getLogger(GDSessionContext sessionContext) {
        if (logger == null) {
            try {
                loadingLogger = true;
                if (sessionContext != null) {
                    logger = (GDLogger) sessionContext.createNewInstance(GDLogger.class);
                } else {
                    logger = new GDLogger(null);
                }
                loadingLogger = false;
            } catch (GDException e) {
                if (sessionContext != null && sessionContext.isConfigurationsReady()) {
                    sessionContext.LogError(e);
                } else {
                    GDConfigurations.LogErrorWithoutSend(e.getLocalizedMessage());
                }
                loadingLogger = false;
            }
        }
        return logger;
    }

    /**
     * Returns false for a null context, while the logger is loading, when it cannot be created,
     * when logging is disabled, or when the queue is full.
     */
    public static boolean doLogEvent(GDSessionContext context, String eventType, String eventData, String eventAdditionalData) {
        if (context == null || loadingLogger) return false;
        GDLogger logger = getLogger(context);
        return logger != null && logger.logEvent(eventType, eventData, eventAdditionalData);
    }
    public static boolean doLogEvent(GDSessionContext context, String eventType, String eventData) {
        return doLogEvent(context, eventType, eventData, null);
    }

    /**
     * Starts the first timer right away with a null interval key, so sending begins without any
     * event having been logged.
     */
    public GDLogger(GDSessionContext sessionContext) {
        this.sessionContext = sessionContext;
        setTimer(null);
    }

    /**
     * Starts from the built-in default and, when configurations are ready, replaces it with
     * LogServiceURL. An error value there disables logging and returns null. With preferences
     * ready the value is resolved through getServerURL; without them the %PREFIX% placeholder is
     * dropped. "NoLogging" disables logging but is still returned, so callers must check
     * sendStatus before using the result.
     */
    protected String logServiceURL() {
        String postURL = DEFAULT_LOG_SERVICE_URL;
        if (sessionContext != null) {
            if (sessionContext.isConfigurationsReady()) {
                String generalDef = configurations().getGeneralDefinition("LogServiceURL");
                if (GDConfigurations.isError(generalDef)) {
                    sessionContext.LogError("Failed loading \"LogServiceURL\" from configuration file.");
                    sendStatus = GDLoggerSendStatus.Disabled;
                    return null;
                } else if (sessionContext.isPreferencesReady()) {
                    postURL = sessionContext.getPreferences().getServerURL(generalDef);
                } else {
                    postURL = generalDef.replace("%PREFIX%","");
                }
            }
        }
        if (postURL.equals("NoLogging")) {
            GDConfigurations.staticLogInfo(sessionContext, "Logging is disabled.");
            sendStatus = GDLoggerSendStatus.Disabled;
            return postURL;
        }
        return postURL;
    }

    /**
     * Each call creates and starts a new timer whose callback runs sendLogEvents; keyForInterval
     * is forwarded with a 1.0-second value, and null is used for the quick re-check after or
     * during a send.
     */
    protected void setTimer(String keyForInterval) {
        double interval = 1.0;
        GDTimer timer = GDTimer.timer(sessionContext, keyForInterval, interval, (GDTimer timer2) -> { sendLogEvents(); });
        timer.start();
    }

    /**
     * The event's timestamp is taken now, not at send time; the result is false when disabled or
     * when 1000 events are already queued.
     */
    public boolean logEvent(String eventType, String eventData, String eventAdditionalData) {
        if (sendStatus == GDLoggerSendStatus.Disabled) return false;
        if (logQueue.queueSize() >= QUEUE_MAX_SIZE) {
            return false;
        }
        GDLogEvent event = new GDLogEvent(sessionContext, eventType, eventData, eventAdditionalData);
        return logQueue.queueObject(event);
    }

    protected void sendLogEvents() {
        if (sendStatus == GDLoggerSendStatus.Disabled) return;
        // A request is still in flight, so the queue is left alone and the status is checked again
        // shortly.
        if (sendStatus == GDLoggerSendStatus.Sending) {
            setTimer(null);
            return;
        }
        // The previous event was sent or is to be dropped, so it leaves the queue and the failure
        // count resets.
        if (sendStatus == GDLoggerSendStatus.Success) {
            logQueue.dequeueObject();
            countRetries = 0;
        }
        GDLogEvent logEvent = logQueue.getObject();
        if (logEvent == null) {
            // All sent, set timer for checking new events to send.
            sendStatus = GDLoggerSendStatus.Waiting;
            setTimer("LogSendIntervalTime");
            return;
        }
        // A failed attempt goes back to Waiting and backs off, so the same head is posted on a
        // later pass; in Waiting the head is posted now and the response is checked soon.
        if (sendStatus == GDLoggerSendStatus.Error || sendStatus == GDLoggerSendStatus.NoConnection) {
            sendStatus = GDLoggerSendStatus.Waiting;
        } else {
            sendLogEventToLoggerService(logEvent);
            setTimer(null);
            return;
        }
        // Failures 1 to 3 wait LogWaitTime; the fourth and later wait LogRecurringWaitTime until a
        // Success resets countRetries.
        boolean useRecurringWaitTime = false;
        if (++countRetries > MAX_RETRIES) {
            useRecurringWaitTime = true;
        }
        setTimer(useRecurringWaitTime ? "LogRecurringWaitTime" : "LogWaitTime");
    }

    /**
     * Each exit leaves a status that sendLogEvents acts on next: Error and NoConnection back off,
     * Success drops the event, and Disabled stops the loop. A client that cannot be created is
     * treated as Success, so the event is dropped rather than retried.
     */
    void sendLogEventToLoggerService(GDLogEvent logEvent) {
        Boolean addLocationData = true;
        Boolean sendImmediately = false;

        if (logEvent == null) {
            sessionContext.LogError("sendLogEventToLoggerService - null logEvent", sendImmediately, addLocationData);
            sendStatus = GDLoggerSendStatus.Error;
            return;
        }
        String postURL = logServiceURL();
        if (sendStatus == GDLoggerSendStatus.Disabled) {
            return;
        }
        if (postURL == null) {
            sessionContext.LogError("sendLogEventToLoggerService - no URL object", sendImmediately, addLocationData);
            sendStatus = GDLoggerSendStatus.Error;
            return;
        }
        // Guards against starting a second request while one is in flight.
        if (sendStatus == GDLoggerSendStatus.Sending) {
            if (sessionContext.isConfigurationsReady()) {
                sessionContext.LogInfo("sendLogEventToLoggerService - still sending another event");
            }
            return;
        }
        sendStatus = GDLoggerSendStatus.Sending;
        GDWebServiceClient webServiceClient = null;
        try {
            webServiceClient = GDWebServiceClient.newInstance(sessionContext, postURL);
        } catch (GDException e) {
            sendStatus = GDLoggerSendStatus.Success; // remove event
            return;
        }

        if (!webServiceClient.checkNetwork()) {
            if (sessionContext.isConfigurationsReady()) {
                sessionContext.LogDebug("Network not avail. skipping.");
            }
            sendStatus = GDLoggerSendStatus.NoConnection;
            return;
        }

        addParams(webServiceClient, logEvent);
        // The outcome arrives later through webServiceResponse, which sets the status for the next
        // pass.
        webServiceClient.executeASync(0, this);
    }

    /**
     * Success drops the event on the next tick and processes any returned info messages. An error
     * mentioning BAD_LOG_ENTRY is also treated as Success, so a rejected entry is not retried. Any
     * other error is logged and sets Error to trigger a back-off.
     */
    public void webServiceResponse(GDWebServiceResponse response) {
        GDException error = null;
        String errTxt = null;
        if (response.isSuccess()) {
            sendStatus = GDLoggerSendStatus.Success;
            handleResponseMessages(response);
        } else {
            error = response.error();
            if (error != null) {
                errTxt = error.getLocalizedMessage();
            }
            if (errTxt != null && errTxt.contains("BAD_LOG_ENTRY")) {
                // This log entry is badly formatted and will not be logged.
                sendStatus = GDLoggerSendStatus.Success; // remove event
                return;
            }
            if (sessionContext.isConfigurationsReady()) {
                sessionContext.LogError("sendLogEventToLoggerService - call to web service failed. Error: "  + error, false, true);
            } else {
                GDConfigurations.LogErrorWithoutSend("sendLogEventToLoggerService - call to web service failed. Error: "  + error);
            }
            sendStatus = GDLoggerSendStatus.Error;
        }
    }

    /**
     * Queues only messages newer than lastMessageTimestamp, advancing it as it goes, so messages
     * repeated in later responses are not queued twice. With last=1000 and messages at 900, 1200
     * and 1100 in that order, only 1200 is queued.
     */
    protected void handleResponseMessages(GDWebServiceResponse response) {
        if (response == null) { return; }
        ArrayList<GDInfoMessage> messages = response.infoMessages();
        if (messages == null) { return; }

        try {
            for (GDInfoMessage message : messages) {
                if (message.timestamp.getTimeInMillis() > lastMessageTimestamp) {
                    message.addToMessagesQueue();
                    lastMessageTimestamp = message.timestamp.getTimeInMillis();
                }
            }
            if (sessionContext.isMessageHandlerReady()) {
                sessionContext.getMessageHandler().presentMessages();
            }
        } catch (GDException e) {
            if (sessionContext.isConfigurationsReady()) {
                sessionContext.LogError(e);
            }
        }
        return;
    }

    /**
     * The app fields fall back to "Unknown" before configurations are ready. Account parameters
     * are always added, either the real ones or the no-account set. Device, user info and
     * subscriptions are added only when ready, and the event's own fields come last.
     */
    protected void addParams(GDWebServiceClient webServiceClient, GDLogEvent logEvent) {

        if (sessionContext.isConfigurationsReady()) {
            webServiceClient.addParam("application", sessionContext.applicationName());
            webServiceClient.addParam("appVersion", configurations().getVersionData().toString());
            webServiceClient.addParam("appLanguage", configurations().getLanguage());
        } else {
            webServiceClient.addParam("application", "Unknown");
            webServiceClient.addParam("appVersion", "Unknown");
            webServiceClient.addParam("appLanguage", "Unknown");
        }

        if (sessionContext.isAccountReady()) {
            sessionContext.getAccount().addParams(webServiceClient);
        } else {
            GDAccount.addNoAccountParams(webServiceClient);
        }
        if (sessionContext.isDeviceReady()) {
            GDDevice device = sessionContext.getDevice();
            if (device != null) {
                device.addParams(webServiceClient);
            }
        }
        if (sessionContext.isUserInfoReady()) {
            sessionContext.getUserInfo().addParams(webServiceClient);
        }
        if (sessionContext.isSubscriptionManagerReady()) {
            GDSubscriptionManager subscriptionManager = sessionContext.getSubscriptionManager();
            if (subscriptionManager != null) {
                JSONObject json = subscriptionManager.toJSON();
                if (json != null) {
                    webServiceClient.addParam("subscriptions", json.toString());
                } else {
                    sessionContext.LogError("Bad Subscriptiopn", false, true);
                }
            }
        }

        logEvent.addParams(sessionContext, webServiceClient);
        if (sessionContext.isConfigurationsReady()) {
            sessionContext.LogDebug("params =  " + webServiceClient.paramsToString());
        }
    }
}
