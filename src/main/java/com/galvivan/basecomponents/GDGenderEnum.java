/*
 * Two gender values, Female and Male, with ordinals 0 and 1.
 */
package com.galvivan.basecomponents;

public enum GDGenderEnum  
{
  Female,
  Male;

};
