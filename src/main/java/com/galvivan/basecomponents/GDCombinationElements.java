/*
 * Holds ten element scores in the inherited score map under the names in `ELEMENT_NAME`. Even
 * indexes are the yang (+) form of an element and the following odd index is its yin (-) form.
 * Combination summaries add scores through `setValue` with increment on; `toString` and `toJson`
 * then report per-element and yin/yang totals.
 */
package com.galvivan.basecomponents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDCombinationElements extends GDScoreMap {
	
	private static final Integer NUMBER_OF_ELEMENTS = 10;
	
	
	public static final String[] ELEMENT_NAME = {
			"Wood+","Wood-",
			"Fire+","Fire-",
			"Earth+","Earth-",
			"Metal+","Metal-",
			"Water+","Water-"	
	};
	
	public GDCombinationElements(GDSessionContext aSessionContext) {
		super(aSessionContext);
		
		// Seeds every name with 0.0, so a later increment adds to a known value.
		for(int i=0;i<NUMBER_OF_ELEMENTS;i++) {
			setScore(ELEMENT_NAME[i], 0.0, false);
		}		
	}
	
	public Double getValue(int index) {
		// An out-of-range index reads as 0.0 rather than failing.
		if((index<0) || (index>=NUMBER_OF_ELEMENTS)) {
			return 0.0; 	
		}
		
		return getScore(ELEMENT_NAME[index]); 
	}
	
	public boolean setValue(int index,Double value,boolean increment) {
		
		// Indexes of 10 or more are logged and refused, returning false without changing any
		// score.
		if(index >= NUMBER_OF_ELEMENTS) {
			
			sessionContext.LogError("Illegal Index value " + index + " in setValue in GDCombinationElements");
			
			return false;
		}
		
		setScore(ELEMENT_NAME[index], value,increment);
		
		return true;

	}
	
	public boolean setValues(GDScoreMap aMap,boolean increment) {
		return super.setScores(aMap,increment);
	}
	
	public boolean addValues(GDScoreMap aMap) {
		return super.addScores(aMap);
	}

	public String toString() {

		StringBuilder retValue = new StringBuilder();
		
		double yinTotal = 0;
		double yangTotal = 0;

		for (int i = 0; i < NUMBER_OF_ELEMENTS; i++) {
			GDElement element = GDElement.create(this.sessionContext, i);
			
			String elementName = element.description();
		
			if (retValue.length() > 0) {
				retValue.append(", ");
			}

			double elementValue = getValue(i);
			
			retValue.append(elementName);
			retValue.append("=");
			retValue.append(elementValue);
			
			// Example: Wood+ 3 and Wood- 2 add 3 to Yang and 2 to Yin.
			if ((i % 2) == 0) {
				yangTotal += elementValue;
			} else {
				yinTotal += elementValue;
			}
		}

		retValue.append(", Yang=").append(yangTotal);
		retValue.append(", Yin=").append(yinTotal);
		
		return retValue.toString();
	}	
	
	/**
	 * Builds seven entries: five with the yang and yin values of each element summed (indexes 0+1,
	 * 2+3, and so on), then the yang total and the yin total.
	 */
	public JSONArray toJson() {
		JSONArray jObject = new JSONArray();
		
		try {
			double yinTotal = 0;
			double yangTotal = 0;
			
			for(int i=0;i<NUMBER_OF_ELEMENTS;i+=2) {
				GDElement element = GDElement.create(sessionContext, i);
				JSONObject jObj = new JSONObject();
				
				double yangVal = getValue(i);
				double yinVal =getValue(i+1);
				
				double total = yangVal+yinVal;
				
				jObj.put("id",element.getValue());
				jObj.put("element",element.descriptionSimpleElemet());
				jObj.put("value",total);
				
				jObject.put(jObj);
				
				yangTotal += getValue(i);
				yinTotal += getValue(i+1);
			}
			
			JSONObject jObj = new JSONObject();	
			jObj.put("element", "yang");
			jObj.put("value", yangTotal);
			jObject.put(jObj);
			jObj = new JSONObject();	
			jObj.put("element", "yin");
			jObj.put("value", yinTotal);
			jObject.put(jObj);
		} catch (JSONException e) {
			return null;	
		}		
		
		return jObject;
	}
}
