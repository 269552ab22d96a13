/*
 * Holds a place as an optional place ID, name, latitude/longitude pair and time zone, and converts
 * it to and from JSON, display text and a key string. The JSON-string constructor fills fields
 * through loadFromJson. When the JSON has both coordinates but no time zone, loadFromJson asks
 * getTimeZone, which queries the Google time zone web service synchronously with the coordinates
 * and a Unix-seconds timestamp. If that service finds no zone, getTimeZone falls back to a GMT
 * offset derived from longitude. Parse and lookup failures are logged, and the constructor then
 * uses the configured time zone if none was set.
 */
package com.galvivan.basecomponents;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GDLocation {

    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() { return sessionContext.getConfigurations(); }

    public String placeID = null;
    public String name = null;
    public Double latitude = null;
    public Double longitude = null;
    public TimeZone timezone = null;
    /**
     * Applied by loadFromJson only when the location data is null or empty; the constructor keeps
     * it because the time zone is then no longer null.
     */
    public static final TimeZone defaultTimeZone = TimeZone.getTimeZone("Asia/Jerusalem");

    public GDLocation(GDSessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * A GDException from loadFromJson, either bad JSON or a failed time-zone lookup, is logged
     * rather than thrown, so fields parsed before the failure are kept and the time zone falls
     * back to the configured one if still unset.
     */
    public GDLocation(GDSessionContext sessionContext, String locationData) {
        this(sessionContext);
        try {
            loadFromJson(locationData);
        } catch (GDException e) {
            sessionContext.LogError(e.getMessage());
        }
        if (timezone == null) {
            timezone = configurations().getTimeZone();
        }
    }

    /**
     * A location counts as empty unless both coordinates are set; a name or time zone alone does
     * not make it non-empty.
     */
    public boolean isEmpty() { return (latitude == null || longitude == null); }

    /**
     * cloneObject makes the new instance, then name, coordinates and time zone are assigned from
     * this one; any failure is logged and rethrown as CloneNotSupportedException with the same
     * message.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            GDLocation newLocation = (GDLocation)sessionContext.cloneObject(this);
            newLocation.name = name;
            newLocation.latitude = latitude;
            newLocation.longitude = longitude;
            newLocation.timezone = timezone;
            return newLocation;
        } catch (Exception e) {
            sessionContext.LogError("Failed clonning object of type " + getClass().getName() + ": " + e.getMessage());
            throw new CloneNotSupportedException("Failed clonning object of type " + getClass().getName() + ": " + e.getMessage());
        }
    }

    public String toString() {
        return toDisplay(true);
    }

    /**
     * Returns the first available form: name, then "lat,lon", then the zone display name only when
     * showTimeZone is set, else an empty string; e.g. no name with 32.1 and 34.8 gives
     * "32.1,34.8".
     */
    public String toDisplay(boolean showTimeZone) {
        if (name != null) {
            return name;
        } else if (!isEmpty()) {
            return latitude + "," + longitude;
        } else if (showTimeZone && timezone != null) {
            return timezone.getDisplayName();
        } else {
            return "";
        }
    }

    /**
     * Each present part is appended with a trailing ';' and every '/' is then replaced by '-',
     * which also affects names; e.g. no name, 32.1/34.8 and zone Asia/Jerusalem give
     * "32.1,34.8;Asia-Jerusalem;".
     */
    public String toKey() {
        String value = "";
        if (name != null) {
            value += name + ";";
        }
        if (!isEmpty()) {
            value += latitude + "," + longitude + ";";
        }
        if (timezone != null) {
            value += timezone.getID() + ";";
        }
        return value.replace("/","-");
    }

    /**
     * Only non-null fields are written, and the zone is stored as its ID so loadFromJson can read
     * it back; a JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (placeID != null) json.put("placeID", placeID);
            if (name != null) json.put("name", name);
            if (latitude != null) json.put("latitude", latitude);
            if (longitude != null) json.put("longitude", longitude);
            if (timezone != null) json.put("timezone", timezone.getID());
        } catch (JSONException e) {
            sessionContext.LogError(e);
        }
        return json;
    }

    /**
     * Keys absent from the JSON leave the current field values untouched. An unrecognised zone ID
     * yields GMT, per TimeZone.getTimeZone. A missing zone with both coordinates known triggers a
     * web lookup for the current time, and that lookup's GDException passes straight to the
     * caller.
     */
    public void loadFromJson(String locationData) throws GDException {
        if (locationData == null || locationData.isEmpty()) {
            timezone = defaultTimeZone;
            return;
        }
        try {
            JSONObject json = new JSONObject(locationData);
            if (json.has("placeID")) placeID = json.getString("placeID");
            if (json.has("name")) name = json.getString("name");
            if (json.has("latitude")) latitude = json.getDouble("latitude");
            if (json.has("longitude")) longitude = json.getDouble("longitude");
            if (json.has("timezone")) timezone = TimeZone.getTimeZone(json.getString("timezone"));
            else if (latitude != null && longitude != null) {
                timezone = getTimeZone(null);
            }
        } catch (JSONException e) {
            // The raw input is logged in full, while the thrown exception carries only the data,
            // not the parser message.
            sessionContext.LogError("Bad JSON location data: " + locationData + " error: " + e.getLocalizedMessage());
            throw new GDException(sessionContext, "Bad JSON location data: " + locationData);
        }
    }

    /**
     * Throws unless both coordinates are set and configurations supply TimeZoneAPIKey. The
     * timestamp is whole seconds since the epoch, taken from date or from now when date is null.
     * Returns null after logging on a failed call, an unexpected status or unreadable JSON.
     */
    public TimeZone getTimeZone(Calendar date) throws GDException {
        if (latitude == null || longitude == null) {
            throw new GDException(sessionContext,"Can't get time zone for empty location");
        }
        String googlePlaceKey = null;
        if (sessionContext.isConfigurationsReady()) {
            googlePlaceKey = configurations().getGeneralDefinition("TimeZoneAPIKey");
        }
        if (googlePlaceKey == null) {
            throw new GDException(sessionContext,"TimeZoneAPIKey is missing in general definitions");
        }
        long time;
        if (date == null) {
            Calendar now = Calendar.getInstance(configurations().getTimeZone(),configurations().getLocale());
            time = now.getTimeInMillis() / 1000;
        } else {
            time = date.getTimeInMillis() / 1000;
        }
        // The request is a GET with location "lat,lon", timestamp and key query parameters, sent
        // without the client's own authentication header.
        GDWebServiceClient googleWebService = GDWebServiceClient.newInstance(sessionContext, "https://maps.googleapis.com/maps/api/timezone/json");
        googleWebService.method = GDWebServiceClient.GDMethodEnum.Get;
        googleWebService.addParam("location", this.latitude + "," + this.longitude);
        googleWebService.addParam("timestamp", String.valueOf(time));
        googleWebService.addParam("key", googlePlaceKey);
        googleWebService.setAddAuthenticationHeader(false);
        GDWebServiceResponse response = googleWebService.executeSync(0);
        if (response.isSuccess()) {
            try {
                JSONObject jsonResults = response.json();
                String status = jsonResults.getString("status");
                if (status != null && status.equals("OK")) {
                    String timezoneId = jsonResults.getString("timeZoneId");
                    return TimeZone.getTimeZone(timezoneId);
                } else if (status != null && status.equals("ZERO_RESULTS")) {
                    // get by longitude:
                    String GMTplus = "GMT";
                    // Approximates a zone by 15-degree bands: longitude 34.8 gives
                    // round(214.8/15)=14, minus 12 = GMT+2; longitude -74 gives round(106/15)=7,
                    // minus 12 = GMT-5; an offset of 0 leaves plain "GMT".
                    long GMToffset = Math.round( (this.longitude + 180) / 15) - 12;
                    if (GMToffset > 0) GMTplus += "+" + String.valueOf(GMToffset);
                    if (GMToffset < 0) GMTplus += String.valueOf(GMToffset);
                    return TimeZone.getTimeZone(GMTplus);
                }
                sessionContext.LogError("Calling google timezone api failed. status = " + status);
            } catch (JSONException e) {
                sessionContext.LogError("JSONException: " + e.getLocalizedMessage());
            }
        } else {
            sessionContext.LogError("Calling google timezone api failed", response.error());
        }
        return null;
    }
}
