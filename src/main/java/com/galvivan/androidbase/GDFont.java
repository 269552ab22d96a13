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

        // Taking the clamped scale over the system's own offsets the system's SP scaling beyond
        // the clamp. Example: size 20, coefficient 0.2, fontScale 2.0 clamps to 1.2, so
        // 20*1.2/2.0 gives 12 sp, which the system shows as 24, the size capped at 1.2.
        double systemFontScale = fontScale;
        if (fontScale > 1.0f)
            fontScale = Math.min(fontScale, 1.0+accessibilityCoefficient);
        else
            fontScale = Math.max(fontScale, 1.0-accessibilityCoefficient);

        fs = (int) (fs * (fontScale / systemFontScale));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fs);
    }

    public void setPaintFont(@NonNull GDAndroidSessionContext context, Paint paint, float ratio)
    {
        if (paint != null)
        {
            // A null typeface keeps the paint's current one; the text size is set either way.
            if (fontTypeface != null)
                paint.setTypeface(fontTypeface);
            paint.setTextSize(context.convertDPtoP(fontSize * ratio));
        }
    }

    public void setPaintFont(@NonNull GDAndroidSessionContext context, Paint paint)
    {
        setPaintFont(context, paint,1);
    }
}
