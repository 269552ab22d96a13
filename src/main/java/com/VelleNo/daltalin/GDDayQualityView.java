/*
 * A WebView that shows the active date's quality description by loading a bundled HTML page and
 * filling it through JavaScript calls. `init` must run first: it sets the session context,
 * registers four style classes, sets scrollbar side and zoom, and installs a load listener.
 * `showData` loads the page. When loading finishes, `loadQualityContent` applies colours,
 * direction and fonts through `formatHTML`, adds an element for each description item, and then
 * tells the outside listener. `shareView` renders the view into a bitmap for sharing.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDWebView;
import com.galvivan.basecomponents.GDConfigurations;
import com.daltalin.basecomponents.GDDateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class GDDayQualityView extends GDWebView {
    protected GDDaltaLinSessionContext sessionContext;
    /**
     * Maps a CSS variable prefix to a font key and a text colour key; `formatHTML` turns each
     * entry into three style variables.
     */
    protected HashMap<String, GDHTMLClass> htmlClasses = null;
    protected GDDayQualityViewListener listener = null;

    public interface GDDayQualityViewListener {
        void onViewLoaded();
    }

    public GDDayQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(GDDayQualityViewListener listener) {
        this.listener = listener;
    }

    protected GDConfigurations configurations() { return sessionContext.getConfigurations(); }

    public void init(GDDaltaLinSessionContext sessionContext) {

        // For example, "header" yields --headerFont, --headerFontSize and --headerTextColor.
        htmlClasses = new HashMap<>();
        htmlClasses.put("header", new GDHTMLClass("DayQualityHeader", "DayQualityHeaderText"));
        htmlClasses.put("header-small", new GDHTMLClass("DayQualityHeaderSmall", "DayQualityHeaderText"));
        htmlClasses.put("content-title", new GDHTMLClass("DayQualityContentTitle", "DayQualityDescriptionText"));
        htmlClasses.put("content", new GDHTMLClass("DayQualityContent", "DayQualityDescriptionText"));

        this.sessionContext = sessionContext;
        this.setBackgroundColor(Color.TRANSPARENT);
        if (GDBaseActivity.shouldReverseToRTL(sessionContext))
            this.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        else
            this.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);

        // This resolves to the base class overload that takes a `GDWebViewListener`, not the
        // `setListener` above. The outer listener is only called from inside this one.
        this.setListener(new GDWebViewListener() {
            @Override
            public void webViewDidFinishLoad() {
                // The JavaScript calls work on the loaded page, so content is added only after
                // loading finishes.
                loadQualityContent();
                if (listener != null)
                    listener.onViewLoaded();
            }

            @Override
            public boolean handleUrlRequest(WebResourceRequest request) {
                return false;
            }
        });
        setView(sessionContext, true, true);

    }

    public void showData(GDDateTime theDate) {
        // The content comes from the model's active date when loading finishes, not from the
        // argument.
        loadUrl("file:///android_asset/day-description.html");
    }

    public void loadQualityContent() {

        // With no active date, nothing is formatted or added.
        GDDateTime theDate = sessionContext.datesModel.activeGDDate;
        if (theDate == null) return;

        formatHTML();
        ArrayList<GDDateTime.GDQualityDescriptionItem> contentList = theDate.dateQualityDescription();
        for(GDDateTime.GDQualityDescriptionItem item : contentList) {
            // An item needs a class and either text or an image. An item with both adds two
            // elements.
            if (item.cls == null || (item.content == null && item.image == null)) continue;
            if (item.content != null) {
                // The doubled quote must become a double quote before single quotes are escaped,
                // or "''" would become two entities. For example, "it''s" gives it"s, and "don't"
                // gives don&#39;t, so the text cannot close the single-quoted JS argument.
                String theContent = item.content.replace("\n", "<br>").replace("''", "\"");
                theContent = theContent.replace("'", "&#39;");
                // The placeholder becomes a path relative to the loaded page.
                theContent = theContent.replace("%STAR-IMG%", "images/star.png");
                String js = "addElement('" + item.div + "', '" + item.cls + "', '" + theContent + "')";
                runJavascript(js);
            }
            if (item.image != null) {
                // Width and height go in as bare numbers, not quoted strings.
                String js = "addImageElement('" + item.div + "', '" + item.cls + "', '" + item.image + "', " + item.width + ", " + item.height + ")";
                runJavascript(js);
            }
        }
    }

    public Bitmap shareView() {

        // The bitmap height is the content height passed through `convertDPtoP`, times `scaleY`.
        // The width is the view's current width.
        int times = (int) (sessionContext.convertDPtoP(getContentHeight()) * getScaleY());
        Bitmap bm = Bitmap.createBitmap(this.getWidth(), times, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Drawable bgDrawable = this.getBackground();
        // The background is filled first, falling back to white, before the view draws itself on
        // top.
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        this.draw(canvas);
        return bm;
    }

    protected void formatHTML() {

        String theColor = configurations().getColorElementinHEX("DayViewBK");
        // The body colour changes only when the colour lookup succeeds; the direction below is
        // always set.
        if (!GDConfigurations.isError(theColor)){
            String js = "document.body.style.backgroundColor = '" + theColor + "'";
            runJavascript(js);
        }

        String js = "document.body.style.direction = '" + configurations().getTextDirection() + "'";
        runJavascript(js);

        setStyle("titleRowBackground", configurations().getColorElementinHEX("titleRowBk"));
        setStyle("dateDivBackground", configurations().getColorElementinHEX("dateDivBk"));
        setStyle("qualityDivBackground", configurations().getColorElementinHEX("qualityDivBk"));
        setStyle("contentDivBackground", configurations().getColorElementinHEX("contentDivBk"));


        // Every registered class sets a font, a size in px and a text colour, each guarded by an
        // error check.
        for (String varName : htmlClasses.keySet()) {
            GDHTMLClass cls = htmlClasses.get(varName);
            String theFontName = configurations().getLanguageFontName(cls.font);
            if (!GDConfigurations.isError(theFontName)){
                setStyle(varName + "Font", theFontName);
            }
            int theFontSize = configurations().getLanguageFontSize(cls.font);
            if (!GDConfigurations.isError(theFontName)){
                setStyle(varName + "FontSize", theFontSize + "px");
            }
            theColor = configurations().getColorElementinHEX(cls.textColor);
            if (!GDConfigurations.isError(theColor)){
                setStyle(varName + "TextColor", theColor);
            }
        }

    }

    protected void setStyle(String theVar, String theValue) {
        // `setStyle("dateDivBackground", v)` runs `setStyleVar('--dateDivBackground', 'v')`.
        String js = "setStyleVar('--" + theVar + "', '" + theValue + "')";
        runJavascript(js);
    }

    protected void runJavascript(String js) {
        this.runJavascript(js, null);
    }

    /**
     * Holds the configuration key names for one style class, not resolved values.
     */
    public class GDHTMLClass {
        final String font;
        final String textColor;

        public GDHTMLClass (String font, String textColor) {
            this.font = font;
            this.textColor = textColor;
        }
    }

}
