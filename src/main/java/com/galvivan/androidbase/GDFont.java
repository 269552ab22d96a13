package com.galvivan.androidbase;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Typeface and size pair applied to text views and paints; a null typeface keeps the target's
 * current one.
 */
public class GDFont
{
    public final Typeface fontTypeface;
    public int fontSize;

    public GDFont(Typeface fontTypeface, int fontSize) {
        this.fontTypeface = fontTypeface;
        this.fontSize = fontSize;
    }

    public void apply(TextView tv)
    {
        if (fontTypeface != null) tv.setTypeface(fontTypeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    public void apply(@NonNull GDAndroidSessionContext context, @NonNull TextView tv, double accessibilityCoefficient)
    {
        if (fontTypeface != null)
            tv.setTypeface(fontTypeface);

        // Override font size to avoid being too big or too small based on accessibility settings as a factor of the coefficient
        int fs = fontSize;
        double fontScale = context.getActivity().getResources().getConfiguration().fontScale;

        // Dividing by the clamped scale offsets the system's own SP scaling. Example: size 20,
        // coefficient 0.2, fontScale 1.5 clamps to 1.2, so 20/1.2 truncates to 16 sp.
        if (fontScale > 1.0f)
            fontScale = Math.min(fontScale, 1.0+accessibilityCoefficient);
        else
            fontScale = Math.max(fontScale, 1.0-accessibilityCoefficient);

        fs = (int) (fs / fontScale);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
    }

    public void setPaintFont(@NonNull GDAndroidSessionContext context, Paint paint, float ratio)
    {
        if (paint != null)
        {
            if (fontTypeface != null)
            {
                // Text size is only set together with the typeface; with a null typeface the paint
                // is left untouched.
                paint.setTypeface(fontTypeface);
                paint.setTextSize(context.convertDPtoP(fontSize * ratio));
            }
        }
    }

    public void setPaintFont(@NonNull GDAndroidSessionContext context, Paint paint)
    {
        setPaintFont(context, paint,1);
    }
}
