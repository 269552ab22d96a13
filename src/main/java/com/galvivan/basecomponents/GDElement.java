/*
 * Models an element value limited to 0 to 9 whose pairs (0-1, 2-3 and so on) share one base
 * element from 0 to 4. It compares two elements by their base-element distance modulo 5 and
 * classes the pair as harmonious or not from that relation and their value parities. The string
 * arrays follow the enum orders one to one.
 */
package com.galvivan.basecomponents;

public class GDElement extends GDObject
{

  public static GDElement create(GDSessionContext _sessionContext, int _value)
  {
    return (GDElement)GDObject.create(_sessionContext, GDElement.class, _value);
  }

  public GDElement(GDSessionContext _sessionContext)
  {
    super(_sessionContext);
    // Each adjacent pair of values shares a base element, so the valid values give five base
    // elements.
    setValueRange(0, 9);
  }

  public static enum GDElementsRelation
  {
    GDElementsRelation_Identity,
    GDElementsRelation_Nourishment,
    GDElementsRelation_Weakening,
    GDElementsRelation_Controlled,
    GDElementsRelation_Controlling;    
  }
  public static final String GDElementsRelation_AsString[] = { "IDENTITY", "NOURISHMENT", "WEAKENING", "CONTROLLED", "CONTROLLING"};

  public static enum GDElementsRelationHarmony
  {
    GDElementsRelation_Harmony,
    GDElementsRelation_Disharmony;
  }
  public static final String GDElementsRelationHarmony_AsString[] = { "HARMONY", "DISHARMONY"};
  

  @Override
  public String description()
  {
    return description("Elements", "Element", "name");
  }

  /*
   * simple Elemet get value / 2 = 0 .. 4
   */
  public int baseElement()
  {
    return (getValue() / 2);
  }

  public int getSimpleValue()
  {
    return (baseElement() * 2);
  }
  
  /*
   * simple description 
   */
  public String descriptionSimpleElemet()
  {
    String fullDesc = description();
    if (!GDConfigurations.isError(fullDesc))
    {
      // Drops the last character of the localized description.
      fullDesc = fullDesc.substring(0,fullDesc.length() -1);
    }
    else
      fullDesc = "ERROR";

    return fullDesc;
  }

  /*
   * Relation between two Elements 
   */
  public GDElementsRelation relationToOtherElement(GDElement other)
  {
    if (other == null)
      return null;

    // Adding 5 keeps the difference non-negative before the modulo. For this value 2 (base 1) and
    // other value 8 (base 4), (1 - 4 + 5) % 5 = 2, which gives Weakening.
    int diff = ( baseElement() - other.baseElement() + 5) % 5;
    return GDElementsRelation.values()[diff];
  }
  
  public GDElementsRelationHarmony relationHarmonyToOtherElement(GDElement other)
  {
    if (other == null)
      return null;

    int myParity = getValue()%2;
    int otherParity = other.getValue()%2;
    
    GDElementsRelation elementsRelation = relationToOtherElement(other);
    switch(elementsRelation)
    {
    case GDElementsRelation_Controlling:
    case GDElementsRelation_Controlled:
    case GDElementsRelation_Nourishment:
      // Index 0 is Harmony, so these relations are harmonious when the parities differ: values 3
      // and 4 give 1 - 1 = 0.
      return GDElementsRelationHarmony.values()[(1 - (myParity^otherParity))];
    case GDElementsRelation_Identity:
    case GDElementsRelation_Weakening:
      // These relations are harmonious when the parities match: values 2 and 8 give 0 ^ 0 = 0,
      // which is Harmony.
      return GDElementsRelationHarmony.values()[(myParity^otherParity)];
    default:
      return GDElementsRelationHarmony.GDElementsRelation_Harmony;
    }

  }
  
}
