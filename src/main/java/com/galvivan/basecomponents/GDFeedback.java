/*
 * Sends one feedback item, together with the application, version, account, environment and a
 * "FULL" timestamp, to the configured feedback service as an asynchronous POST. The response
 * handler stores any returned feedbackID, logs the item, shows a success or failure message and
 * then tells the optional listener.
 */
package com.galvivan.basecomponents;

//=============================================================================GDFeedback

public class GDFeedback  
{
  public GDFeedback(GDSessionContext _sessionContext) 
  {
    super();

    sessionContext = _sessionContext;
    listener = null;
  }

  final GDSessionContext sessionContext;

  GDConfigurations configurations()
  {
    return sessionContext.getConfigurations();
  }

  public interface GDFeedbackListener {
    void feedbackReceived(GDFeedbackItem feedbackItem);
    void feedbackAdded(GDWebServiceResponse response);
  }

  public GDFeedbackListener listener = null;

  /*
   * add feedback item to server
   */
  
  public boolean addFeedback(GDFeedbackItem item)
  {
    String urlKey = "FeedbackServiceURL";
    
    String urlString = configurations().getGeneralDefinition(urlKey);
    if (GDConfigurations.isError(urlString))
    {
      sessionContext.LogError("Failed loading 'FeedbackServiceURL' from configuration file.");
      return false;
    }
    urlString = sessionContext.getPreferences().getServerURL(urlString);

    try
    {
      GDWebServiceClient webServiceClient = GDWebServiceClient.newInstance(sessionContext, urlString);
      webServiceClient.method = GDWebServiceClient.GDMethodEnum.Post;

      GDAccount account = sessionContext.getAccount();

      webServiceClient.addParam("application", sessionContext.applicationName());
      webServiceClient.addParam("appVersion", configurations().getVersionData().currentVersion);
      webServiceClient.addParam("accountID", account.getAccountID());
      webServiceClient.addParam("deviceEnvironment", sessionContext.getDevice().deviceEnvironment);
      webServiceClient.addParam("action", "add");
      webServiceClient.addParam("timestamp", configurations().stringFromDate(configurations().today(),"FULL"));

      // Returns false without sending when the item has no rank and no comments.
      if (!item.addParams(webServiceClient))
      {
        sessionContext.LogError("Add feedback error - bad feedback values: " + item);
        return false;
      }

      webServiceClient.setListener((GDWebServiceResponse response) -> { 
        if (response.isSuccess())
        {
          if (response.responseJson != null)
            try {
              // A missing or unreadable feedbackID is ignored, so the item keeps its previous id.
              item.feedbackID = response.responseJson.getString("feedbackID");
            } catch(Exception ex) {}

          sessionContext.logEvent("feedback", item.toJson().toString());

          sessionContext.showMessage("%FeedbackAdded%", "%FeedbackAddTitle%");
          
        }
        else
        {
          sessionContext.LogError("Add feedback error - call to web service failed.");
          sessionContext.showMessage("%FeedbackAddFailure%", "%FeedbackAddTitle%");
        }
        
        // Called for both success and failure, after the user message.
        if (listener != null)
          listener.feedbackAdded(response);

      });

      webServiceClient.executeASync(0);

      return true;
    }
    catch (GDException e)
    {
      sessionContext.LogError("Error adding feedback: " + e.getMessage());
      return false;
    }

  }


}
