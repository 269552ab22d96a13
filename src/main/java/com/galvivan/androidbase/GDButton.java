/*
 * Styles a button from the session configuration. It centres the text, sets horizontal padding
 * converted from dp, applies a text style through GDBaseActivity.setTextView and sets a
 * background. The shorter setButtonText overloads fill in defaults and chain down to the
 * five-argument one, which does the work. The four-argument step builds the default rounded
 * gradient background.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

public class GDButton extends AppCompatButton {

    /**
     * Gradient stops shared by every GDButton. They are read from configuration on first use and
     * never reset, so later configuration changes do not reach them.
     */
    private static int[] buttonsBkColors;

    public GDButton(@NonNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setButtonText (GDAndroidSessionContext sessionContext, String displayText ) {
        setButtonText(sessionContext,displayText,"Buttons");
    }

    /**
     * pad is in dp and is applied to left and right only; top and bottom padding are set to zero.
     * A null bgDrawable keeps the button's current background.
     */
    public void setButtonText (GDAndroidSessionContext sessionContext, String displayText, final String styleName, int pad,Drawable bgDrawable) {
        setGravity(Gravity.CENTER);
        int p = sessionContext.convertDPtoP(pad);
        setPadding(p,0,p,0);

        GDBaseActivity.setTextView(sessionContext,this,displayText,styleName,"%CLEAR%","ButtonText");
        if (bgDrawable!=null) setBackground(bgDrawable);
    }

    public void setButtonText (GDAndroidSessionContext sessionContext, String displayText, final String styleName, int pad) {
        if (buttonsBkColors==null) {
            // Three stops with the first and last equal give a top-to-bottom fade from ButtonBK1
            // to ButtonBK2 and back to ButtonBK1.
            buttonsBkColors= new int[3];
            buttonsBkColors[0] = sessionContext.configurations().getColorElement("ButtonBK1");
            buttonsBkColors[2] = buttonsBkColors[0];
            buttonsBkColors[1] = sessionContext.configurations().getColorElement("ButtonBK2");
        }
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonsBkColors);
        gradientDrawable.setCornerRadius(15f);
        gradientDrawable.setStroke(2,sessionContext.configurations().getColorElement("SecondaryBK"));
        setButtonText(sessionContext,displayText,styleName,pad,gradientDrawable);
    }

    /**
     * Default padding is 2 dp; the two-argument form also supplies the "Buttons" style.
     */
    public void setButtonText (GDAndroidSessionContext sessionContext,String displayText,String styleName) {
        setButtonText(sessionContext,displayText,styleName,2);
    }

}
