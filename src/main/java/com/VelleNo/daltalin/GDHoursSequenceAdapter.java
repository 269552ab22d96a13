/*
 * List adapter that shows the dates model's hours as rows, each with a quality marker and the hour
 * text; the :) and :( tokens in the text are replaced with inline images. It takes the dates model
 * from the session context when constructed and reports a fixed row count of 12. A tap calls
 * setSelectedHour on the model, then the optional listener, then the base selection handling. Left
 * and right hour moves are forwarded to the base changeItem, which applies the text direction.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.galvivan.basecomponents.GDSessionContext;
import com.daltalin.basecomponents.GDDateTime;
import com.daltalin.basecomponents.GDHourQuality;

import java.util.HashMap;
import java.util.Map;

public class GDHoursSequenceAdapter extends GDListAdapter {

    private GDDatesModel datesModel = null;

    /**
     * Shared by all instances and filled once by the static block, mapping each text token to a
     * drawable resource.
     */
    private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();
    private OnHourChangedListener onHourChangedListener = null;
    public interface OnHourChangedListener {
        void onHourChange();
    }

    public void setOnHourChangedListener(OnHourChangedListener _onHourChangedListener) {
        onHourChangedListener = _onHourChangedListener;
    }

    static {
        emoticons.put(":)", R.drawable.smilie);
        emoticons.put(":(", R.drawable.frowny);
    }

    /**
     * The base constructor calls the overridden getCount before datesModel is assigned below;
     * because that count is a constant 12, the initial selection is 12 / 2 = 6.
     */
    public GDHoursSequenceAdapter(GDDaltaLinSessionContext sessionContext, Context context, ListView listView) {
        super(sessionContext, context, listView);
        datesModel = sessionContext.getDatesModel();
        // 45 dp are converted to pixels. The index factor 0.20 is multiplied by the font scale, so
        // a font scale of 1.5 gives 0.30.
        this.setRowHeight(sessionContext.convertDPtoP(45));
        this.setIndexFactor(0.20f);

    }

    @Override
    public Object getItem(int position) {
        // The base getView reads this dateTime; an out-of-range position gives null, and the base
        // then skips the item's layout.
        if (position < 0 || position >= datesModel.hours.size())
            return null;
        return datesModel.hours.get(position).dateTime;
    }

    @Override
    public int getCount() {
        // The count stays 12 however many hours the model holds, and getView indexes hours
        // directly, so the model needs at least 12 hours.
        final int visibleItemsNumber = 12;
        return visibleItemsNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // The base view sets the position, highlight and dateTime and lays out the item; a null
        // result is passed through.
        GDSequenceItem item = (GDSequenceItem)super.getView(position, convertView, viewGroup);
        if (item == null) {
            return null;
        }

        TextView tvIndex = item.findViewById(R.id.tvIndex);
        TextView tvDescription = item.findViewById(R.id.tvDescription);

        if (tvIndex == null || tvDescription == null)
            return item;

        GDDatesModel.GDDateTimeObject hour = datesModel.hours.get(position);

        GDDateTime dateTime = hour.dateTime;
        String hourQuality = "";
        // A leading asterisk marks an hour whose month differs from the previous hour's, so the
        // index shows "*" followed by the quality description.
        if (dateTime.monthChangeFromPreviousHour) {
            hourQuality = "*";
        }
        hourQuality = hourQuality + dateTime.hourQuality.description(GDHourQuality.GDHourQualityEnum.HQ_DESCRIPTION_HOURSONLY);

        String hourDescription = " " + dateTime.description(GDBaseDateTime.GDDateTimeDescriptionEnum.HourFull);

        GDDatesModel.GDDayState hourState = hour.state;
        // The index always gets the DayDescriptionBK background; the description gets it only for
        // a selected hour and otherwise receives null.
        String backgroundIndexStyle = "DayDescriptionBK";
        String descriptionStyle = null;

        if (hourState == GDDatesModel.GDDayState.selected) {
            descriptionStyle = "DayDescriptionBK";
        }
        else if (position == datesModel.currentHourIndex) {
        }

        GDBaseActivity.setTextView(sessionContext, tvIndex, hourQuality, "DateDescription", backgroundIndexStyle, "DayDescriptionText");
        GDBaseActivity.setTextView(sessionContext, tvDescription, hourDescription, "DateDescription", descriptionStyle, "HourDescriptionText");

        // Runs after setTextView, so the emoticon images are applied to the final description
        // text.
        setSmiledText(sessionContext, tvDescription);
        return item;
    }

    /**
     * The model's selected hour is updated before the listener runs; the base call then moves the
     * highlight and refreshes the list.
     */
    public void onItemClick(int position) {

        datesModel.setSelectedHour(position);

        if (onHourChangedListener != null) {
            onHourChangedListener.onHourChange();
        }
        super.onItemClick(position);

    }

    /**
     * Only the two hour moves change the selection; other move types are ignored.
     */
    public void changeHour(GDDatesModel.GDChangeDateMoveTypeEnum moveType) {
        switch (moveType) {
            case HourLeftMove:
                changeItem(-1);
                break;
            case HourRightMove:
                changeItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Scans left to right and tries every token at each index; a match skips past the token, so
     * matches never overlap. The image spans 0.8 of the line height in width and 0.1 to 0.9 of it
     * in height, so a 50 px line gives bounds 0, 5, 40, 45. A null view or empty text logs an
     * error and leaves the view unchanged.
     */
    public static void setSmiledText(GDSessionContext sessionContext, TextView tvText) {
        if (tvText == null || tvText.getText().toString().isEmpty()) {
            sessionContext.LogError("got null view or empty text");
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(tvText.getText());
        for (int i = 0; i < builder.length(); i++) {

            for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
                int length = entry.getKey().length();
                if (i + length > builder.length())
                    continue;
                if (builder.subSequence(i, i + length).toString().equals(entry.getKey())) {
                    Drawable image = ResourcesCompat.getDrawable(tvText.getContext().getResources(), entry.getValue(), null );
                    double height = tvText.getLineHeight();
                    image.setBounds(0, (int)(0.1*height), (int)(0.8*height), (int)(0.9*height));
                    builder.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), i, i + length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The -1 offsets the loop's own i++, so the scan resumes right after the
                    // token.
                    i += length - 1;
                    break;
                }
            }
        }
        tvText.setText(builder);
    }


}
