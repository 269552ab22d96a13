/*
 * Three constants, Yin, Yang and Yin_Yang, with no behavior.
 */
package com.galvivan.basecomponents;

public enum GDYinYang {	
	Yin,
	Yang,
	Yin_Yang
}
