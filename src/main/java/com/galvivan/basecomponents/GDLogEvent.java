/*
 * Captures one log entry's type, data, additional data and creation time, and writes them as
 * web-service parameters when the logger sends it. The time uses the configured time zone and
 * locale when configurations are ready, otherwise the default Calendar.
 */
package com.galvivan.basecomponents;

import java.util.Calendar;

public class GDLogEvent {

    /**
     * Left non-final because the constructor first tries the configured calendar and fills in a
     * default only if that left it null.
     */
    Calendar eventTime = null;
    final String eventType;
    final String eventData;
    final String eventAdditionalData;

    public GDLogEvent(GDSessionContext sessionContext, String eventType, String eventData, String eventAdditionalData) {
        if (sessionContext != null && sessionContext.isConfigurationsReady()) {
            GDConfigurations configurations = sessionContext.getConfigurations();
            if (configurations != null) {
                eventTime = Calendar.getInstance(configurations.getTimeZone(), configurations.getLocale());
            }
        }
        if (eventTime == null) {
            eventTime = Calendar.getInstance();
        }
        this.eventType = eventType;
        this.eventData = eventData;
        this.eventAdditionalData = eventAdditionalData;
    }

    /**
     * sessionContext must be non-null here, unlike in the constructor; eventTime is formatted with
     * the configured "FULL" format when configurations exist, otherwise with the fixed yyyy/MM/dd
     * HH:mm:ss pattern.
     */
    public void addParams(GDSessionContext sessionContext, GDWebServiceClient client) {
        String timeStamp = null;
        GDConfigurations configurations = sessionContext.getConfigurations();
        if (configurations != null) {
            timeStamp = configurations.stringFromDate(eventTime, "FULL",0);
            client.addParam("eventTime", timeStamp);
        } else {
            timeStamp = GDConfigurations.staticStringFromDate(eventTime, "yyyy/MM/dd HH:mm:ss");
            client.addParam("eventTime", timeStamp);
        }
        client.addParam("eventType", eventType);
        client.addParam("eventData", eventData);
        client.addParam("eventAdditionalData", eventAdditionalData);
    }

    public String toString() {
        return "logEvent: type=" + eventType + ", data=" + eventData + ", time=" + eventTime;
    }
}
