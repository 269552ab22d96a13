package com.galvivan.basecomponents;

import java.io.PrintWriter;
import java.io.StringWriter;

/*
 * basic error handling with error code and retriving localized message 
 * 
 * 
 */
//=============================================================================GDException
public class GDException extends Exception
{
  private static final long serialVersionUID = -3110549609654232200L;

  public GDException(GDSessionContext _sessionContext, String _message)
  {
    super(_message);
    sessionContext = _sessionContext;
  }

  protected final GDSessionContext sessionContext;

  protected GDConfigurations configurations()
  {
    return sessionContext.getConfigurations();
  }

  /**
   * Without this constructor, errorCode stays -1.
   */
  public GDException(GDSessionContext _sessionContext, String _message, int _errorCode)
  {
    this(_sessionContext, _message);
    errorCode = _errorCode;
  }

  //---------------------------------------------------
  @Override
  public void printStackTrace()
  {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    printStackTrace(printWriter);
    sessionContext.LogInfo( stringWriter.toString());
  }
  
  //-------- errors codes -----------------------------
  public boolean isNoNetwork()
  {
    return (errorCode == NO_NETWORK_CODE);
  }

  public static final int APPLICATIVE_ERROR = 50000;
  public static final int NO_NETWORK_CODE = 101;
  public static final String NO_NETWORK_ERROR = "NO_NETWORK_ERROR";
  public static final int SIGNITURE_ERROR_CODE = 102;

  public int errorCode = -1;

  @Override
  public String getMessage()
  {
    if (isNoNetwork())
    {
      String message;
      if (sessionContext.isLanguageReady() && sessionContext.isMobileDevice())
        message = configurations().getLanguageString("NetworkProblem");
      else
        message = "NetworkProblem";
      return message;
    }
    else
      return super.getMessage();
  }

  /**
   * Returns the localized description string of this throwable.
   * The default implementation of this method returns the not localized description string.
   * Subclasses should extend this method to provide a localized description of the error.
   *
   * @return a localized description string of this throwable
   */
  @Override
  public String getLocalizedMessage()
  {
    if (isNoNetwork())
      return getMessage();
    else
      return super.getLocalizedMessage();
  }


}
