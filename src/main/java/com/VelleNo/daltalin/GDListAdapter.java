/*
 * Base list adapter that binds GDSequenceItem rows to date-time items and keeps one selected
 * position. The constructor attaches the adapter to its list view in single-choice mode and
 * selects the middle of getCount(). Subclasses supply the items and the count. Selection changes
 * go through onItemClick, which redraws the list so the highlight follows, and changeItem maps
 * left and right moves according to text direction.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.daltalin.basecomponents.GDDateTime;

public class GDListAdapter extends BaseAdapter {

    protected final GDDaltaLinSessionContext sessionContext;
    protected final Context context;
    public final ListView listView;
    protected int selectedPosition;
    /**
     * These defaults apply until a subclass calls setRowHeight or setIndexFactor.
     */
    private int rowHeight = 30;
    private float indexScale = 0.30f;

    protected View.OnTouchListener onTouchListener;

    public GDAndroidConfigurations configurations() { return (GDAndroidConfigurations) sessionContext.getConfigurations(); }

    public GDListAdapter(GDDaltaLinSessionContext sessionContext, Context context, ListView listView) {
        super();
        this.sessionContext = sessionContext;
        this.context = context;
        this.listView = listView;
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setAdapter(this);
        // getCount is overridable, so the subclass count sets the start; with this class's count
        // of 0 the selection is 0.
        selectedPosition = getCount() / 2;
        this.listView.smoothScrollToPosition(selectedPosition);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return 0;
    }

    public void onResume() {
        this.notifyDataSetChanged();
    }

    public void showActiveDate(boolean recursive) {
        this.notifyDataSetChanged();
    }

    public void setRowHeight(int rowHeight) { this.rowHeight = rowHeight; }

    /**
     * The font scale is read at call time, so a later change in the system font scale does not
     * update the stored value.
     */
    public void setIndexFactor(float factor) {
        float scale = context.getResources().getConfiguration().fontScale;
        this.indexScale = factor * scale;
    }

    public void setOnTouchListener(View.OnTouchListener listener) { this.onTouchListener = listener; }

    public void onItemClick(int position) {
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        GDSequenceItem item = (GDSequenceItem)view;
        if (item == null) {
            // A recycled view is reused; a new item is built only for a null view, using the
            // current index scale and row height.
            item = new GDSequenceItem(sessionContext, context, indexScale, position + 100, rowHeight);
        }

        item.itemPosition = position;

        boolean highlight = position == this.selectedPosition;
        // The highlight is set before the date check, so an item without a date still shows its
        // selection state.
        item.setSelected(highlight);

        GDDateTime dateTime = (GDDateTime) getItem(position);
        // A null item is logged and returned without a touch listener or layout.
        if (dateTime == null) {
            Log.e("GalviVan", "Null dateTime in DaysSequence");
            return item;
        }
        item.dateTime = dateTime;

        // make sure the item is touchable
        item.setOnTouchListener(onTouchListener);

        // finalize item drawing
        item.setLayout();

        return item;
    }

    /**
     * In LTR text, -1 moves back and 1 moves forward; any other direction reverses them, so
     * selection 6 in RTL with -1 becomes 7. The move is applied only if it stays within 0 to
     * getCount() - 1, and any other change value does nothing.
     */
    public void changeItem(int change) {
        String textDirection =  this.configurations().getTextDirection();
        int candidatePosition = selectedPosition;

        switch (change) {
            case -1:
                // left
                if (textDirection.equals( "LTR" )) {
                    candidatePosition -= 1;
                } else {
                    candidatePosition += 1;
                }
                break;
            case 1:
                // right
                if (textDirection.equals( "LTR" )) {
                    candidatePosition += 1;
                } else {
                    candidatePosition -= 1;
                }
                break;
            default:
                break;
        }
        if (candidatePosition != selectedPosition && candidatePosition >= 0 && candidatePosition < this.getCount()) {
            this.onItemClick(candidatePosition);
        }
    }

}
