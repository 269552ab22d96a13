/*
 * Draws a rounded text bubble with an optional triangular arrow pointing at a reference view, on
 * the canvas of a GDHelperView overlay. Options arrive either as a map or as "key:value" strings,
 * and each getter resolves one option against defaults and the session configurations. The paints
 * are built once in setOptions at construction, while draw() recomputes the wrapped text rows on
 * every call. draw() runs setTextMetrics, then calcPositions to place the bubble beside the
 * reference frame and clamp it inside the helper, then drawBubble and drawText. The row and size
 * fields written by setTextMetrics are read by the later steps, so it must run first.
 */
package com.galvivan.androidbase;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.galvivan.basecomponents.GDConfigurations;

import java.util.ArrayList;
import java.util.HashMap;

public class GDHelperLabel  {
    /**
     * Minimum half-height of the bubble: drawBubble uses max(text half-height, 55), so a bubble is
     * at least 110 px tall, and calcPositions clamps with the same value.
     */
    final float MIN_BUBBLE_HEIGHT = 55;

    /**
     * Read only through getAction, which falls back to click when the action option is unset.
     */
    public enum GDHelperLabelAction {
        click,
        swipeLeft,
        swipeRight,
        swipeHorizontal,
    }

    /**
     * Declaration order matters, because calcPositions picks a location by index into values()
     * when none is resolved: indexes 0 to 2 serve the upper half and 3 to 5 the lower half.
     */
    public enum GDHelperLabelLocation {
        center,
        start,
        end,
        bottomStart,
        bottomEnd,
        bottomCenter,
        topStart,
        topEnd,
        topCenter
    }

    /**
     * border puts the arrow tip just outside an edge of the reference frame; center puts it at or
     * near the frame's center.
     */
    public enum GDHelperLabelAnchor {
        border,
        center

    }

    /**
     * The fill paint draws both the bubble body and the arrow, the stroke paint draws only the
     * bubble border, and textPaint is rebuilt from the fill paint in setOptions.
     */
    final Paint labelFillPaint = new Paint();
    final Paint labelStrokePaint = new Paint();
    Paint textPaint = null;

    /**
     * Stored value types differ per key: textSizeFactor and the two distances are Float; action,
     * location and anchorTo are their enums; the rest are String. The getters cast, so a map value
     * of another type throws ClassCastException when read, except location, which is ignored
     * unless it is a GDHelperLabelLocation.
     */
    public enum GDHelperLabelOptionKey {
         tag,
         backgroundColor,
         borderColor,
         textColor,
         font,
         textSizeFactor,
         action,
         location,
         direction,
         anchorTo,
         horizontalDistance,
         verticalDistance,
         arrow;
    }

    /**
     * Starts empty so every getter returns its default; setOptions replaces it with the caller's
     * map object itself when one is given.
     */
    HashMap<GDHelperLabelOptionKey, Object> options = new HashMap<>();

    /**
     * Scale the half text size up to the bubble's half size, e.g. textWidth 200 gives half-width
     * 100 * 1.15 = 115.
     */
    float textLabelFactorX = 1.15f;
    float textLabelFactorY =1.3f;
    /**
     * Pixel gap between the reference frame and the arrow tip, used by the top and bottom
     * locations.
     */
    float anchorDistance = 3;

    /**
     * Base unit for the arrow's base half-width in drawBubble, multiplied by a spread between 0.6
     * and 3.
     */
    float arrowSize = 16;

    /**
     * Minimum gap kept between the bubble and each edge of the helper frame when clamping.
     */
    final float margin = 10;

    /**
     * Either a language-string key or, when it starts with "@", literal text; see getLabelString.
     */
    String labelString;
    View referenceView;

    /**
     * Set by setTextMetrics from the text paint's descent minus ascent, and used as the step
     * between rows in drawText.
     */
    float rowHeight = 0;  // height of a line of text
    int textWidth;
    int textHeight;

    /**
     * Start character index of each wrapped row; drawText takes each row's end from the next
     * entry, or from the text length for the last row.
     */
    ArrayList<Integer> rowIndex;
    ArrayList<Integer> rowWidth;

    protected final GDAndroidSessionContext sessionContext;
    /**
     * All color, font, language and RTL lookups go through the session's configurations.
     */
    protected GDAndroidConfigurations configurations() { return this.sessionContext.configurations();  }
    public GDHelperLabel(final GDAndroidSessionContext sessionContext, View referenceView, String labelKey) {
        // A null map makes setOptions keep the empty default map, so every option takes its
        // default.
        this(sessionContext, referenceView, labelKey, (HashMap<GDHelperLabelOptionKey, Object>)null);
    }

    public GDHelperLabel(final GDAndroidSessionContext sessionContext, View referenceView, String labelKey, HashMap<GDHelperLabelOptionKey, Object> options) {
        this.sessionContext = sessionContext;
        this.referenceView = referenceView;
        this.labelString = labelKey;

        // Must run after sessionContext is set, because the color and font getters read
        // configurations().
        setOptions(options);
    }

    // options are given as "key:value" strings
    public GDHelperLabel(final GDAndroidSessionContext sessionContext, View referenceView, String labelKey, String[] optionStrings) {
        this.sessionContext = sessionContext;
        this.referenceView = referenceView;
        this.labelString = labelKey;

        HashMap<GDHelperLabelOptionKey, Object> options = null;
        // With an empty array options stays null, so defaults apply.
        if (optionStrings.length > 0) {
            options = new HashMap<>();
            for (String optionString : optionStrings) {
                // Only the first two parts are used, so "tag:a:b" stores the value "a"; strings
                // without a colon are skipped by the next check.
                String[] parts = optionString.split(":");
                if (parts.length >= 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    // Float.valueOf and the enum valueOf calls throw on bad text; enum names are
                    // case sensitive, e.g. "bottomEnd". The catch logs the failure and drops only
                    // that option, and parsing continues with the next string.
                    try {
                        GDHelperLabelOptionKey optionKey;
                        Object optionValue;
                        switch (key) {
                            case "tag":
                                optionKey = GDHelperLabelOptionKey.tag;
                                optionValue = value;
                                break;
                            case "backgroundColor":
                                optionKey = GDHelperLabelOptionKey.backgroundColor;
                                optionValue = value;
                                break;
                            case "borderColor":
                                optionKey = GDHelperLabelOptionKey.borderColor;
                                optionValue = value;
                                break;
                            case "textColor":
                                optionKey = GDHelperLabelOptionKey.textColor;
                                optionValue = value;
                                break;
                            case "font":
                                optionKey = GDHelperLabelOptionKey.font;
                                optionValue = value;
                                break;
                            case "textSizeFactor":
                                optionKey = GDHelperLabelOptionKey.textSizeFactor;
                                optionValue = Float.valueOf(value);
                                break;
                            case "action":
                                optionKey = GDHelperLabelOptionKey.action;
                                optionValue = GDHelperLabelAction.valueOf(value);
                                break;
                            case "direction":
                                optionKey = GDHelperLabelOptionKey.direction;
                                optionValue = value;
                                break;
                            case "location":
                                optionKey = GDHelperLabelOptionKey.location;
                                optionValue = GDHelperLabelLocation.valueOf(value);
                                break;
                            case "anchorTo":
                                optionKey = GDHelperLabelOptionKey.anchorTo;
                                optionValue = GDHelperLabelAnchor.valueOf(value);
                                break;
                            case "horizontalDistance":
                                optionKey = GDHelperLabelOptionKey.horizontalDistance;
                                optionValue = Float.valueOf(value);
                                break;
                            case "verticalDistance":
                                optionKey = GDHelperLabelOptionKey.verticalDistance;
                                optionValue = Float.valueOf(value);
                                break;
                            case "arrow":
                                optionKey = GDHelperLabelOptionKey.arrow;
                                optionValue = value;
                                break;
                            default:
                                // Unknown keys leave optionKey null, so they are not stored.
                                optionKey = null;
                                optionValue = value;
                                break;
                        }
                        if (optionKey != null && optionValue != null) {
                            options.put(optionKey, optionValue);
                        }
                    } catch (Exception e) {
                        sessionContext.LogError("Error parsing helper option: tag=" + key + " value=" + value + " error: "
                                + e.getLocalizedMessage());
                    }
                }
            }
        }
        // Runs even when every string failed to parse; an empty map then leaves all getters on
        // their defaults.
        setOptions(options);
    }

    private String getLabelString() {
        if (this.labelString != null) {
            // "@Save" is shown literally as "Save"; any other key is translated through the
            // language strings.
            if (labelString.startsWith("@")) {
                return this.labelString.substring(1);
            }

            return  this.configurations().getLanguageString(this.labelString);
        }
        else {
            // A null label makes draw() skip drawing entirely.
            return null;
        }
    }

    private void setOptions(HashMap<GDHelperLabelOptionKey, Object> options) {
        if (options != null) {
            // A null map keeps the current map, which is the initial empty one when called from a
            // constructor.
            this.options = options;
        }

        // The color getters below read this.options, so the map must be assigned first.
        this.labelFillPaint.setStyle(Paint.Style.FILL);
        final int backgroundColor = this.getBackgroundColor();
        // A color equal to CONFIGURATION_BAD_COLOR leaves the paint's color unchanged.
        if (backgroundColor != GDConfigurations.CONFIGURATION_BAD_COLOR) {
            this.labelFillPaint.setColor(backgroundColor);
        }
        this.labelStrokePaint.setStyle(Paint.Style.STROKE);
        final int borderColor = getBorderColor();
        if (borderColor != GDConfigurations.CONFIGURATION_BAD_COLOR) {
            this.labelStrokePaint.setColor(borderColor);
            // When the border color is CONFIGURATION_BAD_COLOR, the stroke paint keeps its default
            // color and width.
            this.labelStrokePaint.setStrokeWidth(6);
        }
        // The text paint is copied after the fill paint is configured, so it starts with its style
        // and color. The text color below then replaces the color, using black when the configured
        // value is CONFIGURATION_BAD_COLOR.
        this.textPaint = new Paint(this.labelFillPaint);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // getLabelFont never returns null, since it ends with a DEFAULT typeface at size 12; the
        // size factor is 1.0 unless textSizeFactor is set.
        final GDFont font = getLabelFont();
        if (font != null) {
            font.setPaintFont(this.sessionContext, this.textPaint, this.getTextSizeFactor().floatValue());
        }
        final int textColor = getTextColor();
        if (textColor != GDConfigurations.CONFIGURATION_BAD_COLOR) {
            this.textPaint.setColor(textColor);
        }
        else {
            this.textPaint.setColor(Color.BLACK);
        }
    }

    protected void setTextMetrics(String labelString) {
        // Fresh lists on each call, since draw() re-measures the label every time it runs.
        this.rowIndex = new ArrayList<Integer>();
        this.rowWidth = new ArrayList<Integer>();
        this.textWidth = 0;
        // Starts at 10 px of padding, and each row then adds rowHeight.
        this.textHeight = 10;
        this.rowHeight = this.textPaint.descent() - this.textPaint.ascent();

        int startIndex = 0;
        int count = 0;


        while (startIndex < labelString.length()) {
            // breakText counts how many characters from startIndex fit in 300 px. The inner loop
            // then pushes the end forward to the next blank, so a word is never split, and a long
            // word can make a row wider than 300 px. Example "aaa bbb ccc": if 5 characters fit,
            // the end moves to the blank at 7 and the blank is added, giving row 0..8 "aaa bbb ";
            // the next row is "ccc".
            count = this.textPaint.breakText(labelString, startIndex, labelString.length(), true, 300,  null);
            int endIndex = startIndex + count;
            while (endIndex < labelString.length() && labelString.charAt(endIndex) != ' ') { // always break at a blank or at the end of text
                count += 1;
                endIndex = startIndex + count;
            }
            // The closing blank joins the row only when more text follows it, so the next row
            // starts at a word; drawText trims it before drawing.
            if (endIndex + 1 < labelString.length() && labelString.charAt(endIndex) == ' ') {
                count += 1; // include the closing blank in this row
            }

            this.rowIndex.add(startIndex);

            Rect textBounds = new Rect();
            // The widest row becomes textWidth, which sets the bubble width through
            // textLabelFactorX.
            this.textPaint.getTextBounds(labelString, startIndex, startIndex + count , textBounds);
            this.rowWidth.add(textBounds.width());
            if (textBounds.width() > this.textWidth) {
                this.textWidth = textBounds.width();
            }
            // textHeight is an int, so the compound assignment truncates the sum each time: with
            // rowHeight 37.5 it goes 10, 47, 84.
            this.textHeight += this.rowHeight;
            startIndex += count;
        }
    }

    protected  String getLabelTag() {
        // Null when unset, which makes calcPositions use the reference view's own bounds.
        return (String)this.options.get(GDHelperLabelOptionKey.tag);
    }

    protected int getBackgroundColor() {
        // Each color getter looks up a named color, falling back to a fixed name; the result may
        // be CONFIGURATION_BAD_COLOR, which setOptions treats as no color.
        String colorName = (String)this.options.get(GDHelperLabelOptionKey.backgroundColor);
        if (colorName == null) {
            colorName = "HelperBubbleBK";
        }
        return this.configurations().getColorElement(colorName);
    }

    protected int getBorderColor() {
        String colorName = (String)this.options.get(GDHelperLabelOptionKey.borderColor);
        if (colorName == null) {
            colorName = "HelperBubbleBorder";
        }
        return this.configurations().getColorElement(colorName);
    }

    protected int getTextColor() {
        String colorName = (String)this.options.get(GDHelperLabelOptionKey.textColor);
        if (colorName == null) {
            colorName = "HelperBubbleText";
        }
        return this.configurations().getColorElement(colorName);
    }

    protected GDFont getLabelFont() {
        // Fallback chain: the named font, then the "HelperLabel" font, then DEFAULT at size 12.
        String fontName = (String)this.options.get(GDHelperLabelOptionKey.font);
        GDFont font = null;
        if (fontName != null) {
            font = this.configurations().getLanguageFont(fontName);
        }
        if (font == null) {
            font = this.configurations().getLanguageFont("HelperLabel");
        }
        if (font != null) {
            return font;
        }
        else {
            return  new GDFont(Typeface.DEFAULT, 12);
        }
    }

    protected Float getTextSizeFactor() {
        Float size = (Float)this.options.get(GDHelperLabelOptionKey.textSizeFactor);
        if (size != null) {
            return size;
        }
        else {
            return 1.0f;
        }
    }

    protected GDHelperLabelAction getAction() {
        GDHelperLabelAction action = (GDHelperLabelAction)this.options.get(GDHelperLabelOptionKey.action);
        if (action != null) {
            return action;
        }
        else {
            return GDHelperLabelAction.click;
        }
    }

    protected GDHelperLabelLocation getLocation() {
        // Defaults to start, and a location value of any other type is ignored.
        GDHelperLabelLocation theLocation = GDHelperLabelLocation.start;

        final Object value = this.options.get(GDHelperLabelOptionKey.location);
        if (value instanceof GDHelperLabelLocation) {
            theLocation = (GDHelperLabelLocation)value;
        }

        final String direction = (String) this.options.get(GDHelperLabelOptionKey.direction);
        // Only "match" combined with an RTL configuration mirrors start and end variants; center,
        // topCenter and bottomCenter stay unchanged, and no path returns null.
        if (direction != null  && direction.equals("match")) {
            if (this.configurations().isRTL()) {
                switch (theLocation) {
                    case start:
                        theLocation = GDHelperLabelLocation.end;
                        break;
                    case end:
                        theLocation = GDHelperLabelLocation.start;
                        break;
                    case bottomStart:
                        theLocation = GDHelperLabelLocation.bottomEnd;
                        break;
                    case bottomEnd:
                        theLocation = GDHelperLabelLocation.bottomStart;
                        break;
                    case topStart:
                        theLocation = GDHelperLabelLocation.topEnd;
                        break;
                    case topEnd:
                        theLocation = GDHelperLabelLocation.topStart;
                        break;
                }
            }
        }
        return theLocation;
    }

    protected GDHelperLabelAnchor getAnchorTo() {
        // Defaults to border when unset.
        GDHelperLabelAnchor anchor = (GDHelperLabelAnchor)this.options.get(GDHelperLabelOptionKey.anchorTo);
        if (anchor != null) {
            return anchor;
        }
        else {
            return GDHelperLabelAnchor.border;
        }
    }

    protected Float getBubbleDeltaX(float defaultDelta) {
        // Caller supplies the default: calcPositions passes 0 for center and 30 otherwise.
        Float delta = (Float)this.options.get(GDHelperLabelOptionKey.horizontalDistance);
        if (delta != null) {
            return delta;
        }
        else {
            return defaultDelta;
        }
    }

    protected Float getBubbleDeltaY(float defaultDelta) {
        // calcPositions passes the same horizontal default here, so the vertical gap is also 0 for
        // center and 30 otherwise.
        Float delta = (Float)this.options.get(GDHelperLabelOptionKey.verticalDistance);
        if (delta != null) {
            return delta;
        }
        else {
            return defaultDelta;
        }
    }

    protected boolean drawArrow() {
        // The arrow is drawn unless the arrow option's text is exactly "hide".
        return this.options.get(GDHelperLabelOptionKey.arrow) == null || !this.options.get(GDHelperLabelOptionKey.arrow).toString().equals("hide");
    }

/* ---------------------------------------------- */
/*  draw helper label                             */
/* ---------------------------------------------- */
    public void draw(Canvas canvas, final GDHelperView helper) {
        final String labelString = this.getLabelString();
        // Needs a reference view and non-empty text; otherwise nothing is drawn, and the row
        // fields keep their previous values.
        if ((this.referenceView != null) && labelString != null && !labelString.isEmpty()) {
            // Must precede calcPositions and drawText, which read textWidth, textHeight, rowHeight
            // and rowIndex.
            setTextMetrics(labelString);

            GDPosition positions = this.calcPositions(helper);
            // Integer division happens before scaling: textWidth 201 gives 100 * 1.15 = 115 as the
            // half-width.
            drawBubble(
                    canvas,
                    positions.labelCenterPosition,
                    ((this.textWidth / 2) * this.textLabelFactorX),
                    ((this.textHeight / 2) * this.textLabelFactorY),
                    positions.referenceViewAnchor
            );

            // Text is drawn after the bubble so it sits on top of the fill.
            drawText (canvas, labelString, positions);
        }
    }

    protected void drawText(Canvas canvas, String labelString, GDPosition positions) {
        // First baseline is the bubble center minus half the text block, plus a fixed 20 px. For
        // center y 300, textHeight 84 and rowHeight 37.5 this gives 300 - 23.25 + 20 = 296.75.
        float yPos = positions.labelCenterPosition.y - ((this.textHeight - this.rowHeight) / 2) + 20;
        // textPaint is center-aligned, so each row is centered on the bubble's x.
        final float xPos = positions.labelCenterPosition.x;

        for (int i = 0; i < this.rowIndex.size(); i++) {
            int startIndex  = this.rowIndex.get(i);
            int endIndex = (i + 1 < this.rowIndex.size()) ? this.rowIndex.get(i+1) : labelString.length();

            // Drops the closing blank that setTextMetrics kept at the end of a row.
            if (labelString.charAt(endIndex - 1) == ' ') {
                endIndex--;
            }
            canvas.drawText(labelString, startIndex, endIndex, xPos, yPos, this.textPaint);

            yPos += this.rowHeight;
        }
    }

    protected void drawBubble(Canvas canvas, PointF labelCenterPosition, float textRectHalfWidth, float textRectHalfHeight, PointF referenceViewAnchor) {
        // The half-height is raised to 55 when the text is shorter, so the bubble is at least 110
        // px tall.
        float rectHeightMin = this.MIN_BUBBLE_HEIGHT;

        final RectF rect = new RectF(labelCenterPosition.x - textRectHalfWidth, labelCenterPosition.y - Math.max(textRectHalfHeight, rectHeightMin),
                labelCenterPosition.x + textRectHalfWidth, labelCenterPosition.y + Math.max(textRectHalfHeight, rectHeightMin));

        // Fill goes first and stroke second, so the border stays visible on top of the body.
        canvas.drawRoundRect(rect, 12, 12, this.labelFillPaint);
        canvas.drawRoundRect(rect, 12, 12, this.labelStrokePaint);

        // Draw arrow to the reference view
        Float dx = referenceViewAnchor.x - labelCenterPosition.x;
        // dy is negated so that up is positive, and dx, dy give the direction from the bubble
        // center to the arrow tip.
        Float dy = -(referenceViewAnchor.y - labelCenterPosition.y);

        // The arrow is a triangle from the anchor to two base points around the bubble center,
        // filled with the bubble color after the border. It therefore covers the border where it
        // leaves the bubble.
        if (this.drawArrow()) {
            Path path = new Path();
            path.moveTo(referenceViewAnchor.x, referenceViewAnchor.y);

            if (dy != 0) {
                // Base points step along the perpendicular to the center-to-tip line: the offset
                // (s, s*dx/dy) dotted with the direction (dx, -dy) is zero.
                Float slope = -dx / dy;
                Float spread = 3.0f;
                if (dx != 0) {
                    // The base spread is |dy/dx| clamped to 0.6..3. At 45 degrees spread is 1, so the
                    // base points sit 16 px left and right of the center. A vertical line (dx 0)
                    // keeps 3, which gives 48 px.
                    spread = (float) Math.max(Math.min(Math.abs(dy / dx), 3.0), 0.6);
                }
                path.lineTo(labelCenterPosition.x + (this.arrowSize * spread), labelCenterPosition.y - (this.arrowSize * spread * slope));
                path.lineTo(labelCenterPosition.x - (this.arrowSize * spread), labelCenterPosition.y + (this.arrowSize * spread * slope));
            } else {
                // With dy 0 the tip is level with the center and the slope would divide by zero,
                // so the base is vertical, 16 px above and below the center.
                path.lineTo(labelCenterPosition.x, labelCenterPosition.y - this.arrowSize);
                path.lineTo(labelCenterPosition.x, labelCenterPosition.y + this.arrowSize);
            }
            path.close();
            canvas.drawPath(path, this.labelFillPaint);
        }
    }

    /**
     * Result of calcPositions: where the bubble is centered and where the arrow tip lands, both in
     * the helper's coordinates.
     */
    static class GDPosition {
        PointF labelCenterPosition;
        PointF referenceViewAnchor;
    }

    protected GDPosition calcPositions(GDHelperView helper) {
        final  GDPosition result = new GDPosition();

        // Placement uses the unclamped text half-height, while the bounds check below uses the 55
        // px minimum.
        float textRectHalfWidth = ((this.textWidth / 2) * this.textLabelFactorX);
        float textRectHalfHeight = ((this.textHeight / 2) * this.textLabelFactorY);

        final String tag = this.getLabelTag();

        RectF referenceFrame = null;
        // A view implementing GDHelperLabelInterface can supply a sub-rectangle for the tag. Both
        // this path and the fallback subtract rootLayoutShift to move screen coordinates into the
        // helper's space.
        if ((this.referenceView instanceof GDHelperLabel.GDHelperLabelInterface) && tag != null) {
            referenceFrame = ((GDHelperLabel.GDHelperLabelInterface)this.referenceView).referenceAnchorFrame(tag);
            if (referenceFrame != null) {
                referenceFrame = new RectF(referenceFrame.left - helper.rootLayoutShift.x,
                        referenceFrame.top - helper.rootLayoutShift.y,
                        referenceFrame.right - helper.rootLayoutShift.x,
                        referenceFrame.bottom - helper.rootLayoutShift.y);
            }
        }
        else {
            referenceFrame = null;
        }
        // Reached with no tag, a plain view, or a null frame from the interface; the whole view's
        // on-screen bounds are then used.
        if (referenceFrame == null) {
            int[] xy = new int[2];
            this.referenceView.getLocationOnScreen(xy);
            float x = xy[0] - helper.rootLayoutShift.x;
            float y = xy[1] - helper.rootLayoutShift.y;

            referenceFrame = new RectF(x,y, x + this.referenceView.getWidth(), y + this.referenceView.getHeight());
        }

        GDHelperLabelLocation location = this.getLocation();

        // Helper bounds in its parent's coordinates; only its center and size are used below.
        final RectF frame = new RectF(helper.getLeft(), helper.getTop(), helper.getRight(), helper.getBottom());

        // Runs only if getLocation is overridden to return null. Example: a reference below and
        // right of the frame center gives 3 + 1 = 4, which is bottomEnd; an exactly centered x
        // adds 2 instead.
        if (location == null) {
            int iLoc = 0;
            if (referenceFrame.centerY() > frame.centerY()) {
                iLoc = 3;
            }
            if (referenceFrame.centerX() > frame.centerX()) {
                iLoc += 1;
            }
            else if (referenceFrame.centerX() ==  frame.centerX()) {
                iLoc += 2;
            }
            location = GDHelperLabelLocation.values()[iLoc];
        }

        result.labelCenterPosition = new PointF(0, 0);
        result.referenceViewAnchor = new PointF(0,0);

        // The vertical default also comes from this value.
        float defaultDeltaX = (location == GDHelperLabelLocation.center) ? 0f : 30f;
        Float delta_x = this.getBubbleDeltaX(defaultDeltaX);
        Float delta_y = this.getBubbleDeltaY(defaultDeltaX);

        // Border variants offset the bubble by delta plus its half size from a frame edge, so the
        // bubble's edge sits delta px away. Example bottomEnd/border with frame right 200, bottom
        // 400, width 100, half sizes 115 and 60, and delta 30: center (345, 490) and anchor (170,
        // 403).
        switch (location) {
            case center:
                result.labelCenterPosition = new PointF(
                        referenceFrame.centerX() + delta_x,
                        referenceFrame.centerY() + delta_y
                );
                result.referenceViewAnchor = new PointF(
                        referenceFrame.centerX(),
                        referenceFrame.centerY()
                );
                break;

            case bottomStart:
                // With border, the tip sits 30% of the width in from the left edge and
                // anchorDistance below it; with center, it sits just below the frame center.
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.left - delta_x - textRectHalfWidth,
                            referenceFrame.bottom + delta_y + textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.left + (float) (referenceFrame.width() * 0.3),
                            referenceFrame.bottom + this.anchorDistance
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX() - delta_x - textRectHalfWidth,
                            referenceFrame.centerY() + delta_y + textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() + this.anchorDistance
                    );
                }
                break;

            case bottomEnd:
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.right + delta_x + textRectHalfWidth,
                            referenceFrame.bottom + delta_y + textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.right - (float)(referenceFrame.width() * 0.3),
                            referenceFrame.bottom + this.anchorDistance
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX() + delta_x + textRectHalfWidth,
                            referenceFrame.centerY() + delta_y + textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() + this.anchorDistance
                    );
                }
                break;

            case bottomCenter:
                // Centered variants keep the frame's center x and ignore the horizontal distance.
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.bottom + delta_y + textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.bottom + this.anchorDistance
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() + delta_y + textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() + this.anchorDistance
                    );
                }
                break;

            case topStart:
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.left - delta_x - textRectHalfWidth,
                            referenceFrame.top - delta_y - textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.left + (float) (referenceFrame.width() * 0.3),
                            referenceFrame.top - this.anchorDistance
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX() - delta_x - textRectHalfWidth,
                            referenceFrame.centerY() - delta_y - textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() - this.anchorDistance
                    );
                }
                break;

            case topEnd:
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.right + delta_x + textRectHalfWidth,
                            referenceFrame.top - delta_y - textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.right - (float) (referenceFrame.width() * 0.3),
                            referenceFrame.top - this.anchorDistance
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX() + delta_x + textRectHalfWidth,
                            referenceFrame.centerY() - delta_y - textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() - this.anchorDistance
                    );
                }
                break;

            case topCenter:
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.top - delta_y - textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.top - this.anchorDistance
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() - delta_y - textRectHalfHeight
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY() - this.anchorDistance
                    );
                }
                break;

            case start:  // ----------------------- right
                // Both anchor modes place the bubble identically and ignore verticalDistance; only
                // the arrow tip moves between the right edge and the center.
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.right + delta_x + textRectHalfWidth,
                            referenceFrame.centerY()
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.right,
                            referenceFrame.centerY()
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.right + delta_x + textRectHalfWidth,
                            referenceFrame.centerY()
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY()
                    );
                }
                break;

            case end: // ------------------------ left
                // Mirror of start: the bubble sits left of the frame, with its tip on the left
                // edge or at the center.
                if (this.getAnchorTo() == GDHelperLabelAnchor.border) {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.left - delta_x - textRectHalfWidth,
                            referenceFrame.centerY()
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.left,
                            referenceFrame.centerY()
                    );
                }
                else {
                    result.labelCenterPosition = new PointF(
                            referenceFrame.left - delta_x - textRectHalfWidth,
                            referenceFrame.centerY()
                    );
                    result.referenceViewAnchor = new PointF(
                            referenceFrame.centerX(),
                            referenceFrame.centerY()
                    );
                }
                break;
        }

        // take graphical screen boundary into account
        textRectHalfWidth = ((this.textWidth / 2) * this.textLabelFactorX);
        // Recomputed with the 55 px minimum, so clamping uses the same height drawBubble draws.
        textRectHalfHeight = Math.max((this.textHeight / 2) * this.textLabelFactorY, this.MIN_BUBBLE_HEIGHT);

        // The right-edge check runs before the left one, so a bubble wider than the frame minus
        // margins ends up pinned to the left. Example: width 400, half-width 150 and x 320 give
        // 480 > 400, so x becomes 240.
        if ((result.labelCenterPosition.x + textRectHalfWidth + this.margin) > frame.width()) {
            result.labelCenterPosition.x = frame.width() - textRectHalfWidth - this.margin;
        }
        if ((result.labelCenterPosition.x - this.margin) < textRectHalfWidth) {
            result.labelCenterPosition.x = textRectHalfWidth + this.margin;
        }

        // Likewise the top check wins over the bottom. Only the bubble center is clamped, so the
        // arrow still reaches the unmoved anchor.
        if ((result.labelCenterPosition.y + textRectHalfHeight + this.margin) > frame.height()) {
            result.labelCenterPosition.y = frame.height() - textRectHalfHeight - this.margin;
        }
        if ((result.labelCenterPosition.y - this.margin) < textRectHalfHeight) {
            result.labelCenterPosition.y = textRectHalfHeight + this.margin;
        }

        return result;
    }

    public interface GDHelperLabelInterface {
        /**
         * Return the anchor rectangle for a tag, in the same screen-based coordinates that
         * getLocationOnScreen gives, or null to fall back to the whole view.
         */
        public RectF referenceAnchorFrame(String tag);
    }
}
