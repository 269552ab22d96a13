/*
 * Builds date-time objects of a caller-chosen GDBaseDateTime subclass from a Calendar, a
 * "millis/RESOLUTION" string or a formatted date string, optionally checking a date-expiration
 * subscription first. Every path ends in dateTime(Calendar, ...), which sets the time zone, moves
 * Day-resolution calendars to the configured start-of-next-day time through adjustDateTime, then
 * looks in a cache keyed on language, instant, resolution, location, zone id and class name. A
 * cache hit returns a clone, and a miss builds a new object through the class's GDSessionContext
 * constructor. A subscription failure shows a renewal prompt when a message handler is ready, logs
 * an event and throws with DATE_OUT_OF_SUBSCRIPTION.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import com.galvivan.basecomponents.GDBaseDateTime.GDDateTimeResolutionEnum;

/*
 * Implement dateTime creation and cache.
 * 
 * all GDDateTime, GDDate and GDTime objects are created here
 * create and reuse date time objects in cache
 * calls adjustDateTime
 * check subscription expiration to valid operation according to subscription data
 * 
 */
public class GDDateTimeFactory extends GDBase
{
  /**
   * Passed as the size argument of the GDCache that holds built date-time objects.
   */
  private static final int DATE_CACHE_SIZE = 1000;
  /**
   * Error code given to the GDException thrown by checkSubscription, so callers can tell this
   * failure from others.
   */
  public static final int DATE_OUT_OF_SUBSCRIPTION = 201;
  
  /**
   * Shared by every dateTime call on this factory; entries are added only when bGlobal is true and
   * bCalculteOnlyConbination is false.
   */
  private final GDCache<GDBaseDateTime> dateCache ;
  
  /**
   * Holds the start-of-next-day time read by startNextDayAtHour; the fields are not range-checked.
   */
  class GDTimeParts{
    int hour;
    int minutes;
    int seconds;
    public GDTimeParts(int _hour, int _minutes, int _seconds){
      hour = _hour;
      minutes = _minutes;
      seconds = _seconds;
    }
    /**
     * Seconds since midnight, computed in int and widened to double; for the 23:59:59 default this
     * is 86399.
     */
    public double time(){
      return hour * 3600 + minutes *60 + seconds;
    }
  }
  
  public GDDateTimeFactory(GDSessionContext _sessionContext) {
    super(_sessionContext);
    dateCache = new GDCache<GDBaseDateTime>(_sessionContext, DATE_CACHE_SIZE); 
  }
  
  public void clearDateCache(){
    if (dateCache != null)
      dateCache.clearCache();
  }

  /**
   * The class c must be a GDBaseDateTime subclass with a public or accessible constructor taking
   * GDSessionContext, or creation fails with a GDException. A null c throws, while a null
   * baseDateTime returns null with no other effect.
   */
  public GDBaseDateTime dateTime(Calendar baseDateTime, GDDateTimeResolutionEnum resolution, GDLocation location, boolean bCalculteOnlyConbination, boolean bTestDateAvilability,  GDSubscription subscription, boolean bGlobal, Class<?> c) throws GDException
  {
    if (c == null)
      throw new GDException(sessionContext, "Null dateTime class"); // programming error 

    if (baseDateTime == null)
      return null;
    
    GDBaseDateTime dateTime = null;
    
    // The caller's Calendar is changed in place: it takes the location's zone if there is one,
    // otherwise the configured zone, and that zone's id becomes part of the cache key.
    if (location != null && location.timezone != null)
      baseDateTime.setTimeZone(location.timezone);
    else
      baseDateTime.setTimeZone(configurations().getTimeZone());
    
    TimeZone tz = baseDateTime.getTimeZone();
    String tzID = (tz != null ? tz.getID() : "");    
    
    // Adjusting before the key is built lets Day-resolution calendars that differ only in hour,
    // minute, second or millisecond share one key.
    Calendar newDateTime = adjustDateTime(baseDateTime, resolution);
    
    // The check runs before any cache lookup, so an out-of-subscription date throws even when a
    // matching object is already cached.
    if (bTestDateAvilability && subscription != null)
      checkSubscription(subscription, newDateTime);
    
    String location_key = (location != null ? location.toKey() : "");
    // Subscription is not part of the key, so two calls that differ only in subscription share a
    // cache entry.
    String key = (configurations().getLanguage() + "/" + newDateTime.getTimeInMillis() + "/" + resolution + "/" + location_key + "/" + tzID + "/" + c.getName());
    
    
    // When the key is absent the method falls through to build a new instance.
    dateTime = dateCache.objectForKey(key);
    if (dateTime == null)
    {
      try
      {
        // Reflection errors of any kind are logged and rethrown as GDException carrying the class
        // name.
        dateTime = (GDBaseDateTime)c.getDeclaredConstructor(GDSessionContext.class).newInstance(sessionContext);
        dateTime.setSubscription(subscription);
      }
      catch (Exception e)
      {
       String error = ("Error creating DateTime class of type " + c.getName() + "\n" + e);
       sessionContext.LogError(error);
       throw new GDException(sessionContext, error);
      }

      dateTime.calculateOnlyCombinations = bCalculteOnlyConbination;
      dateTime.setDateTime(newDateTime, resolution, location, false);
      // Objects built with bCalculteOnlyConbination true are never cached, and neither are
      // non-global ones; both string-based entry points pass true for that flag, so their results
      // are not stored.
      if (bGlobal && (!bCalculteOnlyConbination))
        dateCache.setObject(key, dateTime);
    }
    else
    {
      try
      {
        // The caller receives the result of clone() rather than the cached entry, so changes made
        // through the returned reference do not go through the cache entry itself. A clone failure
        // is logged and null is returned instead of throwing.
        dateTime = (GDBaseDateTime) dateTime.clone();
      } catch (CloneNotSupportedException e)
      {
        sessionContext.LogError(e);
        return null;
      }
      // check for caching problem
      if (newDateTime.getTimeInMillis() != dateTime.dateTime().getTimeInMillis())
      {
        // The cached object's instant is compared with the adjusted input; a mismatch only writes
        // this debug message and the clone is still returned.
        String error=
            "Check for caching problem: " + 
            " newDateTime=" + configurations().stringFromDate(newDateTime, "yyyy/MM/dd HH:mm:ss", 0) + " key=" + key + 
            " newDateTimeMillis=" + newDateTime.getTimeInMillis() +
            " cache=" +  configurations().stringFromDate(dateTime.dateTime(), "yyyy/MM/dd HH:mm:ss", 0)  +
            " cache in millis=" + dateTime.dateTime().getTimeInMillis();
        
        sessionContext.LogDebug(error);
      }
    }

    // Set on every returned object, new or cloned, because the subscription is not stored in the
    // cache key.
    if (dateTime != null)
      dateTime.subscriptionToValidate = subscription;
    
    return dateTime;
  }
  
  
  /**
   * Parses the string with the "DAY_H" format and uses the current configured zone; if parsing
   * yields null, dateTime returns null.
   */
  public GDBaseDateTime dateTimeWithString(String string, GDDateTimeResolutionEnum resolution, GDLocation location, GDSubscription subscription, Class<?> c) throws GDException
  {
    Calendar newDate = configurations().dateFromString(string, "DAY_H");
    return dateTime(newDate, resolution, location, true, true, subscription, true, c);
  }
  
  /**
   * Expects exactly "<millis>/HOUR" or "<millis>/DAY", for example "86400000/DAY". Any other
   * shape, a non-numeric millis part or another resolution name is logged and returns null.
   */
  public GDBaseDateTime dateTime(String dateTimeString, GDLocation location, GDSubscription subscription, Class<?> c) throws GDException
  {
    // A string with no slash or with more than one slash gives a length other than 2 and is
    // rejected here.
    String[] compoenents = dateTimeString.split("/");
    if (compoenents.length != 2)
      return null;
    
    long millis = 0;
    Calendar newDateTime;
    
    try
    {
      // NumberFormatException from a bad number is a RuntimeException and is caught below.
      millis = Long.parseLong(compoenents[0]);
      newDateTime = Calendar.getInstance(configurations().getTimeZone(), configurations().getLocale());
      newDateTime.setTimeInMillis(millis);
    }
    catch (RuntimeException e)
    {
      sessionContext.LogError("Bad dateTime in millis = " + compoenents[0]);
      return null;
    }
    
    GDDateTimeResolutionEnum resolution;
    switch(compoenents[1])
    {
    case "HOUR":
      resolution = GDDateTimeResolutionEnum.Hour;
      break;
    case "DAY":
      resolution = GDDateTimeResolutionEnum.Day;
      break;
    default:
      sessionContext.LogError("Bad dateTime resolution = " + compoenents[1]);
      return null;
    }
    
    return dateTime(newDateTime, resolution, location, true, true, subscription, true, c);
  }

  
  //=============================== adjust date for "St Nxt Day At.." 
  //-------------------------------------------------------------------------------------------------
  /*
   *  adjust on local date according to polling hour 
   */
  
  public Calendar adjustDateTime(Calendar oldDate, GDDateTimeResolutionEnum resolution)
  {
    // For non-Day resolutions the same Calendar object is returned, not a copy.
    Calendar newDate = oldDate;
    if (resolution == GDDateTimeResolutionEnum.Day)
    {
      GDTimeParts nextDayPollTime = startNextDayAtHour();
      // Day resolution works on a clone, so the caller's Calendar keeps its original time of day
      // while the result is set to the start-of-next-day time with zero milliseconds.
      newDate = (Calendar) oldDate.clone();
      
      newDate.set(Calendar.HOUR_OF_DAY, nextDayPollTime.hour);
      newDate.set(Calendar.MINUTE, nextDayPollTime.minutes);
      newDate.set(Calendar.SECOND, nextDayPollTime.seconds);
      newDate.set(Calendar.MILLISECOND, 0);
    }
    
    return newDate;
  }
  
  /**
   * Reads "StartNextDayAtTime" as "H", "H:M" or "H:M:S". Padding with ":00:00" fills the missing
   * parts: "6" becomes "6:00:00:00" and gives 6:00:00, and "6:30" becomes "6:30:00:00" and gives
   * 6:30:00. Extra pieces past the third are ignored.
   */
  public GDTimeParts startNextDayAtHour(){
    String startNextDayAtTime_value = sessionContext.configurations.getGeneralDefinition("StartNextDayAtTime");
    if (!GDConfigurations.isError(startNextDayAtTime_value)) 
    {
      startNextDayAtTime_value+=":00:00";
      String[] separated = startNextDayAtTime_value.split(":");
      try{
        int hour = Integer.parseInt(separated[0]);
        int minutes = Integer.parseInt(separated[1]);
        int seconds = Integer.parseInt(separated[2]);
        
        return new GDTimeParts(hour, minutes, seconds);
      }
      catch(Exception ex){
      }
    }
    
    // Used when the setting is missing or any part fails to parse as an integer.
    return new GDTimeParts(23, 59, 59);
   }
  
  /*
   *  subscription validation
   */
  
  public void checkSubscription(GDSubscription subscription, Calendar newDateTime ) throws GDException
  {
    // On failure checkSubscriptionForDate has already shown the renewal prompt; this method then
    // logs the "DateOutOfSubscription" event and throws.
    if (!checkSubscriptionForDate(subscription, newDateTime))
    {
      String message = dateOutOfSubscriptionMessage("New date time (%s) is after subscription expiration date (%s)", newDateTime, subscription.subscriptionExpirationDate());
      GDLogger.doLogEvent(sessionContext, "DateOutOfSubscription", message, null);
      throw new GDException(sessionContext, message, DATE_OUT_OF_SUBSCRIPTION);
    }
  }
  
  public boolean checkSubscriptionForDate(GDSubscription subscription, Calendar newDateTime)
  {
    // Only DateExpiration subscriptions are tested; a null subscription or any other type passes.
    if (subscription != null && (subscription.type == GDSubscription.GDSubscriptionType.DateExpiration))
    {
      Calendar now = null;
      
      // For an initial-activation account the later of today and the requested date is validated.
      // If today is later the check uses today, so an expired subscription fails even for past
      // dates. Otherwise the requested date itself is validated.
      if (sessionContext.isAccountReady() && (sessionContext.getAccount().getActivation() == GDAccount.GDAccountActivation.initial))
      {
        now = configurations().today();
        if (!newDateTime.after(now))
          now = newDateTime;
      }
      else
      {
        now = newDateTime;
      }
      
      if (!subscription.isSubscriptionValidForDate(now))
      {
        // The prompt is shown before returning false, so callers of this method alone also trigger
        // it.
        handleDateOutOfSubscription(subscription, newDateTime);
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Does nothing visible unless the message handler is ready. Continue has no action, and
   * RenewSubscription passes a one-element list holding this subscription to the subscription
   * manager.
   */
  protected void handleDateOutOfSubscription(GDSubscription subscription, Calendar newDateTime)
  {
    String message = dateOutOfSubscriptionMessage("DateOutOfSubscription", newDateTime, subscription.subscriptionExpirationDate());
    if (sessionContext.isMessageHandlerReady())
    {
      final GDSubscriptionManager subscriptionManager = sessionContext.getSubscriptionManager();

      final ArrayList<GDMessageButton> buttons = new ArrayList<GDMessageButton>();
      buttons.add(new GDMessageButton(sessionContext, "%Continue%", null));
      buttons.add(new GDMessageButton(sessionContext, "%RenewSubscription%", ()->{ 
        ArrayList<GDSubscription> subscriptions = new ArrayList<GDSubscription>();
        subscriptions.add(subscription);
        subscriptionManager.renewSubscription(subscriptions);})     
      );

      sessionContext.showMessage(message, "%DateOutOfSubscriptionTitle%", buttons, true);
    }
  }
  
  
  public String dateOutOfSubscriptionMessage(String message_key, Calendar dateTime, Calendar expirationDateTime)
  {
    // The key is looked up as a language string; if that lookup is an error, the key text itself
    // becomes the format.
    String message = configurations().getLanguageString(message_key, false);
    if (GDConfigurations.isError(message))
      message = message_key;
    
    String dateTimeString = configurations().stringFromDate(dateTime);
    String expirationDateString = configurations().stringFromDate(expirationDateTime);
    // "%@" placeholders are turned into "%s" and filled with the date, then the expiration date. A
    // format with no placeholders, such as the fallback key, prints unchanged because
    // String.format ignores extra arguments.
    String formattedString = String.format(message.replace("%@", "%s"), dateTimeString, expirationDateString);
    return formattedString;
  }

  @Override
  protected GDConfigurations configurations()
  {
    return sessionContext.getConfigurations();
  }
  
}
