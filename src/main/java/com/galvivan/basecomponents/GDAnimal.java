/*
 * A GDObject whose values run from 0 to 11; its display text, image and branch elements come from
 * the "Animals"/"Animal" configuration entry for its value. It also derives a rival animal and a
 * yin/yang polarity from the value alone.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;

public class GDAnimal extends GDObject {
    public static GDAnimal create(GDSessionContext context, int value) {
        return (GDAnimal)create(context, GDAnimal.class, value);
    }

    public GDAnimal(GDSessionContext context) {
        super(context);
        setValueRange(0, 11);
    }

    @Override
    public String description() {
        return description("Animals",  "Animal", "name");
    }

    /**
     * The rival is six steps round the cycle of 12, e.g. 9 → 15 % 12 = 3, and 3 → 9.
     */
    public GDAnimal rivalAnimal() {
        int value = getValue();
        int rivalValue = (value + 6) % 12;
        return (GDAnimal)create(sessionContext, GDAnimal.class, rivalValue);
    }
    public String getImageName() {
        return configurations().getGeneralItem("Animals",  "Animal", getStringValue(), "imageResource", true);
    }

    /**
     * Even values, 0 included, are Yang; odd values are Yin.
     */
    public GDYinYang animalYinYang() {
        GDYinYang yinYang = GDYinYang.Yin;
        if( getValue() % 2 == 0 )
            yinYang = GDYinYang.Yang;
        return yinYang;
    }

    /**
     * Reads a comma-separated list of element numbers, e.g. "1,3" gives two elements that carry
     * this animal's show-general-value setting. Empty entries are skipped; non-numeric ones are
     * logged and skipped. Returns null when the entry is missing or empty.
     */
    public ArrayList<GDElement> getAnimalBranchElements() {
        String elementsStr = configurations().getGeneralItem("Animals",  "Animal", getStringValue(), "branchElements", true);
        if( GDConfigurations.isError(elementsStr) || elementsStr.isEmpty() )
            return null;
        String[] elementsArray = elementsStr.split(",");
        ArrayList<GDElement> elements = new ArrayList<>();
        for(String elementValue: elementsArray) {
            if( !elementValue.isEmpty() ) {
                try {
                    int value = Integer.parseInt(elementValue);
                    GDElement element = GDElement.create(sessionContext, value);
                    element.setShowGeneralValue(isShowGeneralValue());
                    elements.add(element);
                } catch (NumberFormatException ex) {
                    sessionContext.LogError(ex);
                }
            }
        }

        return elements;
    }

    /**
     * Descriptions are joined with ", "; the result is empty text when there are none.
     */
    public String getAnimalBranchElementsDescription() {
        ArrayList<GDElement> elements = getAnimalBranchElements();
        StringBuilder sb = new StringBuilder();
        if( elements == null )
            return sb.toString();
        for(GDElement element: elements) {
            if( sb.length() > 0 )
                sb.append(", ");
            sb.append(element.description());
        }

        return sb.toString();
    }
}
