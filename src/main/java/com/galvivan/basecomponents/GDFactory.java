/*
 * Keeps a map from a base class to a registered subclass and creates instances through the chosen
 * class's GDSessionContext constructor. newInstance uses the registered subclass when there is one
 * and the base class otherwise, and turns any reflection failure into a GDException whose text
 * holds the cause and stack trace.
 */
package com.galvivan.basecomponents;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

//=============================================================================GDFactory
/*
 * Maps base classes to derived classes and creates instances of them
 */
public class GDFactory
{
  private final HashMap<Class<?>, Class<?>> classes = new HashMap<Class<?>,Class<?>>();

  public GDFactory()
  {
    super();
  }
  
  /**
   * Rejects nulls and classes that are not assignable to the base; a later call for the same base
   * replaces the earlier mapping.
   */
  public boolean setClass(Class<?> baseClass, Class<?> derivedClass)
  {
    if ((baseClass == null) || (derivedClass == null))
      return false;
    
    if (!baseClass.isAssignableFrom(derivedClass))
      return false;
        
    classes.put(baseClass, derivedClass);
    
    return true;
  }
  
  public Class<?> getClass(Class<?> baseClass)
  {
    Class<?> derivedClass = classes.get(baseClass);
    if (derivedClass != null)
      return derivedClass;
    
    // Falls back to the base class itself, so a null base class gives null, which newInstance
    // turns into an exception.
    return baseClass;
  }
  
  public Object newInstance(Class<?> baseClass, GDSessionContext sessionContext) throws GDException
  {
    Class<?> clazz = getClass(baseClass);
    if (clazz == null)
      throw new GDException(sessionContext,"Factory new instance recieved null base class: " + baseClass);
    try
    {
      return clazz.getDeclaredConstructor(GDSessionContext.class).newInstance(sessionContext);
      
    }
    catch (Exception e)
    {
      String errorString = "Failed creating " + clazz.getName() + " instance:\nerror " + e.getClass().getName() + " - " + e.getMessage();
      if (e.getCause() != null)
        errorString += ".\nError cause " + e.getCause().getClass().getName() + " is: " + e.getCause().getMessage();

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      errorString += "\nstack trace: " + sw;
      throw new GDException(sessionContext,errorString);
    }
  }
}
