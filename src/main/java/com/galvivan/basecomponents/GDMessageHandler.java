/*
 * Queues messages with optional URL, title and buttons and presents them in queue order. While
 * collectMessages is true, which lasts until presentMessages first drains the queue, showMessage
 * only queues. presentMessages drains the queue and, if another message is already on screen,
 * retries every half second through a timer. Here presentMessage only logs the title and text, and
 * GDMessage resolves %-prefixed text through the language configuration when read.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;

public class GDMessageHandler {

    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() { return sessionContext.getConfigurations(); }
    /**
     * True until presentMessages empties the queue once; until then showMessage with present=true
     * only queues.
     */
    protected boolean collectMessages = true;

    protected final GDQueue<GDMessage> messageQueue = new GDQueue<GDMessage>();
    protected boolean messageIsPresented = false;

    public GDMessageHandler(GDSessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * Every message is queued; it is shown immediately only when present is set and the collection
     * phase has ended.
     */
    public void showMessage(String message, String url, String title,  ArrayList<GDMessageButton> buttons,  boolean present) {
        GDMessage msg = new GDMessage(message, url, title, buttons);
        messageQueue.queueObject(msg);
        if (present && !collectMessages) {
              presentMessages();
        }
    }
    public void showMessage(String message, String title, ArrayList<GDMessageButton> buttons, boolean present) {
        showMessage(message, null, title, buttons, present);
    }
    /**
     * Supplies a single "%Continue%" button with no action.
     */
    public void showMessage(String message, String title, boolean present) {
        ArrayList<GDMessageButton> buttons = new ArrayList<>();
        GDMessageButton button = new GDMessageButton(sessionContext, "%Continue%", null);
        buttons.add(button);
        showMessage(message, title, buttons, present);
    }
    public void showMessage(String message, String title) {
        showMessage(message, title, true);
    }

    public void showWebMessage(String url, String title, ArrayList<GDMessageButton> buttons, boolean present) {
        showMessage(null, url, title, buttons, present);
    }

    /**
     * Peeks, presents and then removes messages one at a time. When another message is on screen
     * it stops and reschedules itself after 0.5 s, leaving collectMessages unchanged. The removal
     * happens whatever presentMessage returns.
     */
    public void presentMessages() {

        GDMessage msg = messageQueue.getObject();
        while (msg != null) {
            if (!messageIsPresented) {
                presentMessage(msg);
                messageQueue.dequeueObject();
            } else {
                if (sessionContext.isConfigurationsReady()) {
                    sessionContext.LogDebug("GDMessageHandler: other message is presented. wait and retry.");
                }
                waitAndPresentMessages();
                return;
            }
            msg = messageQueue.getObject();
        }
        // all messages are presented or no message in queue
        collectMessages = false;
    }

    protected void waitAndPresentMessages() {
        double seconds = 0.5;
        GDTimer timer = GDTimer.timer(sessionContext, seconds, (GDTimer timer2) -> { presentMessages(); });
        timer.start();
    }

    public int countWaitingMessages() { return messageQueue.queueSize(); }

    /**
     * Returns false only for null; otherwise it logs "title: message" and reports the message as
     * shown.
     */
    protected boolean presentMessage(GDMessage msg) {
        if (msg == null) { return false; }
        sessionContext.LogInfo(msg.title() + ": " + msg.message());
        return true;
    }

    public boolean isMessagePresented() { return messageIsPresented; }

    public class GDMessage {
        String message;
        String url;
        String title;
        public ArrayList<GDMessageButton> buttons;

        public String message() {
            // Only a leading % is needed here to trigger the language lookup on the trimmed text.
            if (sessionContext.isConfigurationsReady() && message != null && message.startsWith("%")) {
                return configurations().getLanguageString(configurations().trimFirstAndLast(message));
            } else {
                return message;
            }
        }
        public String url() { return url; }
        public String title() {
            if (sessionContext.isConfigurationsReady() && title != null && title.startsWith("%")) {
                return configurations().getLanguageString(configurations().trimFirstAndLast(title));
            } else {
                return title;
            }
        }

        public GDMessage(String message, String url, String title, ArrayList<GDMessageButton> buttons) {
            this.message = message;
            this.url = url;
            this.title = title;
            this.buttons = buttons;
        }
    }

    public interface GDMessageAction {
        void doAction();
    }

}
