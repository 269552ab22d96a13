/*
 * Holds one feedback record: a rank (default "0"), two comments, a related action, a counter and a
 * last timestamp. It loads the record from server JSON, writes it out for event logging, and adds
 * its fields as request parameters after checking that at least one value is present.
 */
package com.galvivan.basecomponents;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * abstraction of single feedback retrived from server
 * parse of feedback from json
 * 
 */
public class GDFeedbackItem 
{
  public GDFeedbackItem(GDSessionContext _sessionContext) 
  {
    super();
    sessionContext = _sessionContext;
  }

  public String feedbackID = null;
  public String relatedAction = null;
  /**
   * Because rank starts as "0", addParams accepts an item with no comments unless rank is cleared.
   */
  public String rank = "0";
  public String commentLike = null;
  public String commentImprove = null;
  Calendar lastTimestamp = null;
  int counter = 0;

  protected final GDSessionContext sessionContext;

  protected GDConfigurations configurations()
  {
    return sessionContext.getConfigurations();
  }

  @Override
  public String toString()
  {
    return configurations().stringFormat("feedbackID=%s relatedAction=%s rank=%s commentLike=%s commentImprove=%s counter=%d", feedbackID, relatedAction, rank, commentLike, commentImprove,counter );
  }

  public JSONObject toJson()
  {
    try 
    {
      JSONObject json = new JSONObject();
      json.put("feedbackID",  feedbackID);
      json.put("relatedAction", relatedAction);
      json.put("rank", rank);
      json.put("commentLike", commentLike);
      json.put("counter", counter);
      return json;
    } catch (JSONException e) {
      sessionContext.LogError(e);
      return null;
    }
  }
  
  /**
   * Keys are read in order, and org.json throws on a missing key, so fields read before the
   * failure keep their new values and the rest keep their old ones. The error is only logged.
   */
  void loadFromJSON(JSONObject jsonObject)
  {
    try
    {
      feedbackID = jsonObject.getString("feedbackID");
      relatedAction = jsonObject.getString("relatedAction");
      rank = jsonObject.getString("rank");
      commentLike = jsonObject.getString("commentLike");
      commentImprove = jsonObject.getString("commentImprove");
      counter = jsonObject.getInt("counter");
      if (rank == null)
        rank = "0";
      String dateString = jsonObject.getString("lastTimestamp");
      if (dateString != null)
        lastTimestamp = configurations().dateFromString(dateString,"FULL");
    } catch (JSONException e) {
      sessionContext.LogError(e);
    }

  }
  
  boolean addParams(GDWebServiceClient webServiceClient)
  {
    // Sending is refused only when rank and both comments are all null or empty.
    if ( (rank == null || rank.isEmpty()) && 
         (commentLike == null || commentLike.isEmpty()) && 
         (commentImprove == null || commentImprove.isEmpty()) )
      return false;
    
    webServiceClient.addParam("feedbackID", feedbackID);
    webServiceClient.addParam("relatedAction", relatedAction);
    webServiceClient.addParam("rank", rank);
    webServiceClient.addParam("commentLike", commentLike);
    webServiceClient.addParam("commentImprove", commentImprove);
    
    return true;
  }


}
