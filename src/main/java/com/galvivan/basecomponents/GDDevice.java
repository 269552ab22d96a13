/*
 * Holds the identity, locale, time zone and type of the running device, sends these fields as
 * web-service parameters, and recognises simulators from lists of known device types and ids. The
 * constructor calls the overridable getDeviceIDs before logging the id and name. getDeviceData
 * posts the device and account ids to the configured device service; every response, successful or
 * not, schedules the same call again after 3600 seconds, which keeps the hourly reload going.
 * Successful replies go to parseDeviceData, which compares the returned deviceID with this
 * device's.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * single device information, base for other GD classes implementation 
 * provide device identifier 
 */
public class GDDevice
{
  public GDDevice(GDSessionContext _sessionContext)
  {
    super();

    sessionContext = _sessionContext;

    // Runs inside the constructor, so an override sees subclass fields that are not yet
    // initialised.
    getDeviceIDs();
    deviceLocalization = Locale.getDefault().getLanguage();
    // Stores the zone's display name, not its id.
    deviceTimeZone = TimeZone.getDefault().getDisplayName();
    deviceAdditionalData = null;
    deviceTags = null;

    sessionContext.LogDebug("deviceID = " + deviceID + " deviceName = " + deviceName);
  }

  protected final GDSessionContext sessionContext;

  protected String deviceID;
  protected String deviceType = null;
  protected String deviceName = null;
  protected String OSVersion = null;
  public String deviceEnvironment = null;
  /**
   * Both simulator lists start empty, so isSimulator returns false until entries are added.
   */
  protected final ArrayList<String> simulatorDeviceTypes = new ArrayList<String>();
  protected final  ArrayList<String> simulatorDeviceIDs = new ArrayList<String>();
  protected String deviceLocalization;
  protected String deviceTimeZone;
  protected String deviceAdditionalData;
  String deviceTags;

  protected GDConfigurations configurations()
  {
    return sessionContext.getConfigurations();
  }

  public String accountID()
  {
    return sessionContext.accountID();
  }

  public String deviceID()
  {
    return deviceID;
  }

  public void getDeviceIDs()
  {
    deviceID = "Unimplemented";
  }

  /*
   * base parameters for send device info 
   */
  public void addParams(GDWebServiceClient webServiceClient)
  {
    webServiceClient.addParam("deviceID", deviceID);
    webServiceClient.addParam("deviceName", deviceName);
    webServiceClient.addParam("deviceType", deviceType);
    webServiceClient.addParam("deviceEnvironment", deviceEnvironment);
    webServiceClient.addParam("OSVersion", OSVersion);
    webServiceClient.addParam("deviceLocalization", deviceLocalization);
    webServiceClient.addParam("deviceAdditionalData", deviceAdditionalData);
    webServiceClient.addParam("deviceTimeZone", deviceTimeZone);
  }

  //----------------------------------------------------------------------------------------
  // Device data, reloaded every hour
  void getDeviceData()
  {
    if (deviceID == null)
      return; // programing error

    // A configured value of "NO_URL" turns the service off, and a missing value is logged; in both
    // cases no request is made and no reload timer is set.
    String urlKey = "DeviceServiceURL";

    String urlString = configurations().getGeneralDefinition(urlKey);
    if (GDConfigurations.isError(urlString))
    {
      sessionContext.LogError("Failed loading 'DeviceServiceURL' from configuration file.");
      return;
    }
    if (urlString.equals("NO_URL"))
    {
      return;
    }
    

    urlString = sessionContext.getPreferences().getServerURL(urlString);

    try
    {
      GDWebServiceClient webServiceClient = GDWebServiceClient.newInstance(sessionContext, urlString);
      webServiceClient.setListener((GDWebServiceResponse response) -> { 
          if (response.isSuccess())
            parseDeviceData(response.content());
          
          // The timer is scheduled only from the response listener, so an exception thrown before
          // executeASync stops the hourly reload chain.
          GDTimer.timer(sessionContext, "ReloadDeviceTime", 3600.0, (GDTimer timer)-> {getDeviceData();}).start();
      });

      webServiceClient.addParam("deviceID", deviceID);
      webServiceClient.addParam("accountID", accountID());
      webServiceClient.executeASync(0);
    }
    catch (Exception e)
    {
      sessionContext.LogError(e);
      return;
    }

  }
  
  void parseDeviceData(String deviceJson)
  {
    if (deviceID == null)
      return;

    JSONObject parser;

    try
    {
      parser = new JSONObject(deviceJson);

      // org.json getString throws when "deviceID" is missing, which is logged as a service error
      // below.
      if (!deviceID.equals(parser.getString("deviceID")))
        return;

    }
    catch (JSONException e)
    {
      sessionContext.LogError("Device service return error: " + e.getMessage());
      return;
    }

  }
  
  boolean isTagActive(String tag)
  {
    if (tag == null)
      return false;

    if (deviceTags == null)
      return false;
    
    if (tag.isEmpty())
      return false;
    
    // Case-insensitive substring match over the whole tag string: with deviceTags "beta,vip", both
    // "VIP" and "ta" return true.
    if (deviceTags.toUpperCase().contains(tag.toUpperCase()))
      return true;

    return false;
  }
  
  public boolean isSimulator()
  {
    if (deviceType != null)
    {
      for (String devtype : simulatorDeviceTypes)
        if (deviceType.equals(devtype))
          return true;
    }
    
    if (deviceID != null)
    {
      for (String devid : simulatorDeviceIDs)
        if (deviceID.equals(devid))
          return true;
    }
    
    return false;
  }
  
  public boolean isMobileDevice()
  {
    return true;
  }
}
