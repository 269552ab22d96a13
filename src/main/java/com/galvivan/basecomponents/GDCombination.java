package com.galvivan.basecomponents;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of 60 cycle values; value % 10 is the element and value % 12 is the animal.
 */
public class GDCombination extends GDObject {
	
	private GDAnimal _combinationAnimal = null;
	GDElement _combinationElement = null;
	GDBaseDateTime.GDDateTimeResolutionEnum _resolution;
	
	public static GDCombination create(GDSessionContext aSessionContext,int element, int animal,GDBaseDateTime.GDDateTimeResolutionEnum aResolution) {
		GDCombination c = (GDCombination)GDCombination.create(aSessionContext, GDCombination.class, 0);
		if (c != null) {
			c.setCombinationValue(element, animal, aResolution);
		}
		
		return c;
	}
	
	public GDCombination(GDSessionContext aSessionContext) { 
		super(aSessionContext);
		setValueRange(0,59);
	}
	
	public GDCombination(GDSessionContext aSessionContext,int value) { this(aSessionContext); setCombinationValue(value); }
	
	public void setCombinationValue(int element, int animalBranch,GDBaseDateTime.GDDateTimeResolutionEnum aResolution) {
		// Invalid inputs are only logged. The value is reset first, so a rejected result leaves 0.
		setValue(0);
		
		if (element < 0 || element > 9) {
			sessionContext.LogError("Illegal element value " + element);
		}

		if (animalBranch < 0 || animalBranch > 11) {
			sessionContext.LogError("Illegal animal value " + animalBranch);
		}

		// Find the index in the 60 cycle whose value % 10 is the element and value % 12 is the animal branch
		int combinationValue = element + 10 * (5 - (10 + animalBranch - element) % 12 / 2);
						
		// Example: element 2, animal 4 gives (10+4-2)%12=0, 0/2=0, 2+10*5=52; 52%10=2 and 52%12=4.
		// Only pairs of equal parity occur in the cycle. Element 10, animal 0 gives 60, which is
		// rejected.
		setCombinationValue(combinationValue);		

		setResolution(aResolution);
	}

	public void setCombinationValue(int value) {

		if (value < 0 || value > 59) {
			sessionContext.LogError("Illegal combination value " + value);
			// A rejected value leaves the previous animal and element unchanged.
			return;
		}
		
		setValue(value);
		this._combinationAnimal = GDAnimal.create(sessionContext, value % 12);
		this._combinationElement = GDElement.create(sessionContext,value % 10);

	}

	public GDAnimal getAnimal() { return _combinationAnimal; }
	public GDElement getElement() { return _combinationElement; }
	
	public String animalValue() { return getAnimal().getStringValue(); }
	public String elementValue() { return getElement().getStringValue(); }
	
	public GDBaseDateTime.GDDateTimeResolutionEnum getResolution() {
		return _resolution;
	}

	public void setResolution(GDBaseDateTime.GDDateTimeResolutionEnum aResolution) {
		_resolution = aResolution;
	}
	
	public void setShowGeneralValue(boolean aShowGeneralValue) {
		super.setShowGeneralValue(aShowGeneralValue);
		
		if (this._combinationAnimal != null) {
			this._combinationAnimal.setShowGeneralValue(aShowGeneralValue);
		}
		if (this._combinationElement != null) {
			this._combinationElement.setShowGeneralValue(aShowGeneralValue);
		}
	}

	@Override
	public GDObject clone() throws CloneNotSupportedException {	
		
		GDCombination aClone = (GDCombination)super.clone();
		
		// Copies the parts so the clone does not share them. Both parts must have been set.
		aClone._combinationAnimal = (GDAnimal)this._combinationAnimal.clone();
		aClone._combinationElement = (GDElement)this._combinationElement.clone();
		aClone.setResolution(getResolution());
		
		return aClone;
	}	
	
	public String description() {
		return getElement().description() + " " + getAnimal().description();
	}
	
	public boolean isValid() {
		return (this._combinationAnimal != null) && (this._combinationAnimal.isValid())
				&& (this._combinationElement != null) && (this._combinationElement.isValid())
				&& super.isValid();
	}

	/**
	 * The main element always weighs 100. The branch elements share 100, 70+30, or 60+20+20
	 * depending on how many there are. Returns null for any other count.
	 */
	public GDCombinationElements getCombinationElementSummary() {	
		
		// Create Elements summary of a single combination
		Double pillar0coeff = 100.0;
		
		// Arrays correspond to getAnimalBranchElements. 
		// Index 0 is the main element, indexes 1-3 are the animal branch elements
		Double[] pillar0premult = new Double[]  { pillar0coeff, 100.0, 0.0, 0.0};
		Double[] pillar1premult = new Double[]  { pillar0coeff, 70.0, 30.0, 0.0};
		Double[] pillar2premult = new Double[]  { pillar0coeff, 60.0, 20.0, 20.0};
		
		// An array that will hold the multipliers for:
		// [0] = pillar0coeff, 
		// [1] = Animal-0, 
		// [2] = Animal-1, 
		// [3] = Animal-2
		Double[] premult = pillar0premult;

		// Get the other elements of the Animal branch
		ArrayList<GDElement> branches = getAnimal().getAnimalBranchElements();
		if (branches == null) {
			return null;
		}

		// Switch arrays according to branches count
		switch(branches.size()) {
		case 1:
			premult = pillar0premult;
			break;
		case 2:
			premult = pillar1premult;
			break;
		case 3:
			premult = pillar2premult;
			break;
		default:
			return null;
		}

		GDCombinationElements combinationElements = new GDCombinationElements(sessionContext);
		
		// Put coefficients in elements matrix according to elements index
		for (int i = 0; (i < 4) && (i <= branches.size()); i++) {
			int elementNum;

			if (i == 0) {
				// Physical main element
				elementNum = getElement().getValue();
			} else {
				// Get elements from branches
				GDElement element = branches.get(i - 1);
				elementNum = element.getValue();
			}

			// Add the coefficient to the score of that element
			combinationElements.setValue(elementNum, premult[i], true);
		}

		return combinationElements;
	}

	/*
	 * Helper function for multiple-pillar summary
	 * Uses the given coefficients, with the coefficient at index 1 multiplied by the pillars count
	 */
	public GDCombinationElements getCombinationElementWeight(int pillarsCount, Double[] pillarArrayData) {
		
		// Get the other elements of the Animal branch
		ArrayList<GDElement> branches = getAnimal().getAnimalBranchElements();
		if (branches == null) {
			return null;
		}
		
		// Copied so the caller's array is unchanged. The array needs at least branches.size()+1
		// entries. Example: pillarsCount 3 with {100,70,30,0} gives {100,210,30,0}.
		Double[] tmpPillarArrayData = pillarArrayData.clone();
		tmpPillarArrayData[1] = pillarsCount * tmpPillarArrayData[1];
				
		GDCombinationElements combinationElements = new GDCombinationElements(sessionContext);
		
		// Put coefficients in elements matrix according to elements index
		for (int i = 0; (i < 4) && (i <= branches.size()); i++) {
			int elementNum;

			if (i == 0) {
				// Physical main element
				elementNum = getElement().getValue();
			} else {
				// Get elements from branches
				GDElement element = branches.get(i - 1);
				elementNum = element.getValue();
			}

			// Add the coefficient to the score of that element
			combinationElements.setValue(elementNum, tmpPillarArrayData[i], true);
		}

		return combinationElements;
	}


	public JSONObject toJson() {
		try {
			
		
			JSONObject jObject = super.toJson();
			
			if (jObject == null) {
				return null;
			}
			
			jObject.put("resolution", getResolution());
			
			jObject.put("animal", getAnimal().toJson());
			jObject.put("element", getElement().toJson());
			
			// Add the animal branch elements			
			ArrayList<GDElement> branches = getAnimal().getAnimalBranchElements();
			
			JSONArray jBranches = new JSONArray();
			
			for (GDElement aElement : branches) {
				jBranches.put(aElement.toJson());
			}

			jObject.put("animalBranchElements",jBranches);
							
			return jObject;
			
			
		} catch (JSONException e) {
			sessionContext.LogError(e);
			return null;
		}
	}
	
}
