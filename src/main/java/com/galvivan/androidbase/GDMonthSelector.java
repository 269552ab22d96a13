/*
 * Draws a horizontal month picker on a canvas: a previous-year button, a next-year button and a
 * strip of twelve month cells between them, with the selected month highlighted and out-of-range
 * entries in the disabled color. draw lays out the year rectangles first, and drawMonths derives
 * its month cells from currentYearRect, so the rects held in fields come from the last draw.
 * handleTap hit-tests touches against those same rects, moves currentDate within the optional
 * min/max range and reports the outcome to the listener. initializeView must run before a date is
 * drawn, because text drawing and month names go through sessionContext.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class GDMonthSelector extends View {
	
    /**
     * Null until initializeView runs; configurations() and drawString both dereference it.
     */
    protected GDAndroidSessionContext sessionContext;
	protected GDAndroidConfigurations configurations() { return sessionContext.configurations(); }
	
	/**
	 * The selected month. setCurrentDate pins its day to the 15th, and the clones made by
	 * changeDate keep that day. While it is null no years or months are drawn, and currentYear and
	 * currentMonth report -1.
	 */
	Calendar currentDate = null;
	/**
	 * Hit areas that each drawYears call rebuilds. handleTap tests touches against whatever the
	 * last draw left here, so before the first draw these are empty rects that contain no point.
	 */
	Rect previousYearRect = new Rect(0, 0, 0, 0);
	Rect nextYearRect = new Rect(0, 0, 0, 0);
	Rect currentYearRect = new Rect(0, 0, 0, 0);
	/**
	 * One cell per month, index 0 for January. drawMonths fills it with a separate Rect object per
	 * month, and handleTap reads it, so a draw must have happened first.
	 */
	final Rect monthRectArr[] = new Rect[12];
	
	/**
	 * Clamping bounds that setYearFont and setMonthFont apply to the font size they are given.
	 */
	static final int YearFontSize_MAX = 32;
	static final int YearFontSize_MIN = 10;
	static final int MonthFontSize_MAX = 24;
	static final int MonthFontSize_MIN = 8;
	/**
	 * ShadowPadding is used only as the frame stroke width. BorderPadding insets the year buttons
	 * from the view edges and from the current-year strip.
	 */
	static final int ShadowPadding = 2;
	static final int BorderPadding = 1;
	
	public enum GDMonthSelectedType {year, month};

	/**
	 * Called with validDate true after currentDate has changed. It is called with false and the
	 * rejected date a tap would have produced, and in that case currentDate stays as it was.
	 */
	public interface GDMonthSelectorListener {
	    void didSelectMonth(GDMonthSelectedType type, Calendar currentDate, boolean validDate);
	}
	
	GDMonthSelectorListener listener = null;
	public void setListener(GDMonthSelectorListener listener) { this.listener = listener; }

	/**
	 * Optional range bounds, where null means unbounded on that side. checkDate treats both bounds
	 * as exclusive.
	 */
	Calendar _minDate = null;
	Calendar _maxDate = null;
	int _monthFontColor =  Color.BLACK;
	int yearFontColor =  Color.BLACK;
	int _disableFontColor =  Color.WHITE;
	int _themeColor =  Color.TRANSPARENT;
	int _highlightFontColor =  Color.BLUE;
	GDFont _monthFont = new GDFont(Typeface.DEFAULT_BOLD, 10);
	GDFont _yearFont = new GDFont(Typeface.DEFAULT_BOLD, 16);
	GDFont _highlightYearFont = new GDFont(Typeface.DEFAULT_BOLD, 12);
	GDFont _highlightMonthFont = new GDFont(Typeface.DEFAULT_BOLD, 12);
	
	public Calendar minDate() { return _minDate; }
	/**
	 * The new minimum is accepted only when it lies strictly before the current maximum, or when
	 * either value is null; otherwise the call does nothing. When accepted and the selection is
	 * unset or earlier, the selection moves onto the new minimum through setCurrentDate, which
	 * also sets that Calendar's day to the 15th.
	 */
	public void setMinDate(Calendar date) { 
		if ((date == null) || (_maxDate == null) || date.before(_maxDate)) {
			_minDate = date; 
			if ((date != null) && ((currentDate() == null) || currentDate().before(_minDate))) {
				setCurrentDate(_minDate);
			}
		}
	}
	
	public Calendar maxDate() { return _maxDate; }
	/**
	 * Mirror of setMinDate: the new maximum must be strictly after the minimum, and a later or
	 * unset selection is pulled back onto it.
	 */
	public void setMaxDate(Calendar date) { 
		if ((date == null) || (_minDate == null) || date.after(_minDate)) {
			_maxDate = date; 
			if ((date != null) && ((currentDate() == null) || currentDate().after(_maxDate))) {
				setCurrentDate(_maxDate);
			}
		}
 	}
	
	public Calendar currentDate() { return currentDate; }
	/**
	 * Sets the day of the caller's own Calendar to the 15th before the range check, then stores
	 * that same object only if it lies within min and max. A null or out-of-range date leaves the
	 * selection untouched.
	 */
	public void setCurrentDate(Calendar date) {
		if (date == null) return;
		date.set(Calendar.DAY_OF_MONTH, 15);
		if (_minDate != null && date.before(_minDate)) return;
		if (_maxDate != null && date.after(_maxDate)) return;
		currentDate = date;
	}
	
	/**
	 * Returns an adjusted copy and never modifies currentDate; currentDate must be set, since it
	 * is cloned. Month overflow rolls into the year on a lenient Calendar (the default): with
	 * month index 11 and monthChange 1, MONTH is set to 12, which becomes January of the following
	 * year.
	 */
	public Calendar changeDate(int yearChange, int monthChange) {
		Calendar date = (Calendar) currentDate.clone();
		date.set(Calendar.YEAR, this.currentYear() + yearChange);
		date.set(Calendar.MONTH, this.currentMonth() + monthChange);
		return date;
	}
	
	/**
	 * Both return -1 when no date is set. The month is Calendar's zero-based index, so callers add
	 * 1 before passing it to checkDate or getMonthString.
	 */
	public int currentYear() { return (currentDate != null ? currentDate.get(Calendar.YEAR) : -1); }
	public int currentMonth() { return (currentDate != null ? currentDate.get(Calendar.MONTH) : -1); }
	
	/**
	 * Takes a one-based month and builds a mid-month date string in the current year (month 3
	 * gives year/03/15). It parses that string and formats it back as the short month name through
	 * configurations.
	 */
	String getMonthString(int month) {
		if (month < 0 || month > 12) return "---";
		Calendar date = configurations().dateFromString(configurations().stringFormat("%d/%02d/15", currentYear(), month), "yyyy/MM/dd");
		return configurations().stringFromDate(date, "MMM");
	}
	
	public void setMonthFontColor(int color) { _monthFontColor = color; }
	public void setYearFontColor(int color) { yearFontColor = color; }
	public void setDisableFontColor(int color) { _disableFontColor = color; }
	public void setThemeColor(int color) { _themeColor = color; }
	public void setHighlightFontColor(int color) { _highlightFontColor = color; }
	
	public GDFont monthFont() { return _monthFont; }
	public void setMonthFont(GDFont font) { 
		//	Check min and Max values that are allowed for font size
		if (font.fontSize > MonthFontSize_MAX)
			font.fontSize = MonthFontSize_MAX;
		else if (font.fontSize < MonthFontSize_MIN)
			font.fontSize = MonthFontSize_MIN;
		// The clamp above changes the size of the passed font object itself, for example 30
		// becomes 24, and that same object is stored.
		_monthFont = font; 
	}
	
	public GDFont yearFont() { return _yearFont; }
	/**
	 * Same clamp as setMonthFont but with the year bounds: a size of 40 is stored as 32 and a size
	 * of 6 as 10, altering the passed object.
	 */
	public void setYearFont(GDFont font) { 
		if (font.fontSize > YearFontSize_MAX)
			font.fontSize = YearFontSize_MAX;
		else if (font.fontSize < YearFontSize_MIN)
			font.fontSize = YearFontSize_MIN;
		_yearFont = font; 
	}
	
	/**
	 * The highlight fonts are stored as given, with no size clamp.
	 */
	public void setHighlightYearFont(GDFont _highlightYearFont) {
		this._highlightYearFont = _highlightYearFont;
	}
	public void setHighlightMonthFont(GDFont _highlightMonthFont) {
		this._highlightMonthFont = _highlightMonthFont;
	}
	
	public GDMonthSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run once before the view is drawn with a date or tapped. It stores the session, applies
	 * defaults that read configurations(), and installs the touch handling.
	 */
	public void initializeView(GDAndroidSessionContext sessionContext) {
		this.sessionContext = sessionContext;
		setDefaultValue();

		this.setOnTouchListener((view, event) -> {
			// Calling performClick on release keeps click listeners and accessibility services
			// informed, because this touch listener handles the gesture itself.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
			// handleTap returns true for every event except a release it acted on, so the view
			// keeps receiving the gesture through ACTION_UP.
			return handleTap(event);
		});
	}
	
	/**
	 * Resets the fonts through the clamping setters and selects today. If today lies outside a
	 * range already set, setCurrentDate rejects it and the previous selection remains.
	 */
	void setDefaultValue() {
		setMonthFont(new GDFont(Typeface.DEFAULT_BOLD, 10));
		setYearFont(new GDFont(Typeface.DEFAULT_BOLD, 14));
		setHighlightMonthFont(new GDFont(Typeface.create("Helvetica-Bold",Typeface.BOLD), 10));
		setHighlightYearFont(new GDFont(Typeface.create("Helvetica-Bold",Typeface.BOLD), 8));
		setBackgroundColor(Color.TRANSPARENT);
		setCurrentDate(configurations().today());
	}
	
	/**
	 * Schedules a redraw before notifying, so the highlight follows the new currentDate.
	 */
	void didSelectMonth(GDMonthSelectedType type, Calendar currentDate) {
		this.invalidate();
		if (listener != null) listener.didSelectMonth(type, currentDate, true);
	}

	/**
	 * Leaves the view as drawn and passes the rejected date with validDate false.
	 */
	void didSelectInvalidMonth(GDMonthSelectedType type, Calendar currentDate) {
		if (listener != null) listener.didSelectMonth(type, currentDate, false);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// super.draw paints the background. The year layout must come before drawMonths, which
		// places its cells inside currentYearRect.
		super.draw(canvas);
		drawFrame(canvas);
		if (currentDate != null) {
			drawYears(canvas);
			drawMonths(canvas);
		}
	}
	
	void drawFrame(Canvas canvas) {			//	Draw border
		canvas.save();
		Paint paint = new Paint();
		paint.setStrokeWidth(ShadowPadding);
		paint.setColor(Color.TRANSPARENT);
		canvas.drawRect(canvas.getClipBounds(), paint);
		canvas.restore();
	}
	
	void drawYears(Canvas canvas) {
		canvas.save();
		int cY = currentYear();
		// Each side button takes 15% of the canvas width. On a 400 px view yearWidth is 60, so
		// previousYearRect spans x 1 to 61 and nextYearRect spans x 339 to 399, both inset by
		// BorderPadding.
		int yearWidth = (int)(canvas.getWidth() * 0.15);
		int yearHeight = canvas.getHeight() - 2 * (BorderPadding);

		previousYearRect = new Rect(BorderPadding, BorderPadding, yearWidth + BorderPadding, yearHeight + BorderPadding);
		nextYearRect = new Rect(this.getWidth() - yearWidth - BorderPadding, BorderPadding, this.getWidth() - BorderPadding, yearHeight + BorderPadding);

		// The middle strip is 70% of the view height and centered vertically: a height of 100
		// gives top 15 and bottom 85. A gap of one BorderPadding separates it from each side
		// button.
		int currentYearHeight = (int) (getHeight() * 0.7);
		currentYearRect = new Rect(previousYearRect.right + BorderPadding, (getHeight() - currentYearHeight)/2, nextYearRect.left - BorderPadding, (getHeight() + currentYearHeight)/2);
		
		drawRectangle(canvas, previousYearRect, _themeColor, 1.0, 6.0);
		// Both side labels are colored by checking January of the neighboring year. A year
		// therefore shows disabled when its first of January is not strictly inside the range.
		drawString(canvas, "<" + (cY - 1), _yearFont, 0.0, fontColor(yearFontColor, cY -1, 1), previousYearRect);
		
		drawRectangle(canvas, currentYearRect, _themeColor, 0.6, 0.0);
		
		drawRectangle(canvas, nextYearRect, _themeColor, 1.0, 6.0);
		drawString(canvas, (cY + 1) + ">", _yearFont, 0.0, fontColor(yearFontColor, cY + 1, 1), nextYearRect);
		
		canvas.restore();
	}
	
	void drawMonths(Canvas canvas) {
		canvas.save();
		int currentYear = currentYear();
		// Converted to one-based so it can be compared with the loop counter.
		int currentMonth = currentMonth() + 1;
		// Three pixels are kept free at each end and the rest is split into twelve equal cells. A
		// 310 px strip gives 25 px cells and leaves 4 px unused after the last one.
		int nMonthWidth = (currentYearRect.width()-6) / 12;
		Rect monthRect = new Rect(currentYearRect.left + 3, currentYearRect.top, currentYearRect.left + 3 + nMonthWidth, currentYearRect.bottom);
		//	Months draw
		for (int month = 1; month <= 12; month++) {
			monthRectArr[month - 1] = monthRect;
			if (month == currentMonth) {
				drawSelectedMonth(canvas, monthRect);
			} else {
				// Unselected month names are drawn rotated 45 degrees, in the disabled color when
				// checkDate rejects that month.
				drawString(canvas, getMonthString(month), _monthFont, 45.0, fontColor(_monthFontColor, currentYear, month), monthRect);
			}
			
			// A fresh copy is needed because the array keeps the previous object; shifting the
			// same instance would leave all twelve entries pointing at the last cell.
			monthRect = new Rect(monthRect);
			//	Set rect for next month
			monthRect.left += nMonthWidth;
			monthRect.right += nMonthWidth;
		}
		canvas.restore();
	}
	
	int fontColor(int fontColor, int year, int month) {
		return (checkDate(year, month)? fontColor : _disableFontColor);
	}
	
	/**
	 * Takes a one-based month and tests the first day of that month at midnight against strictly
	 * exclusive bounds. With a minimum on the 10th of March, March fails because its first is not
	 * after the minimum, and April passes. A non-positive year or month, including the -1 from an
	 * unset date, gives false.
	 */
	boolean checkDate(int year, int month) {
		Calendar date = toDate(year, month);
		if (date == null) return false;
		return (minDate() == null || date.after(minDate())) && (maxDate() == null || date.before(maxDate()));
	}
	
	/**
	 * Returns null unless both values are positive. Month 4 of year Y becomes the string Y/04/01
	 * 00:00:00, which configurations parses.
	 */
	Calendar toDate(int year, int month) {
		if (year > 0 && month > 0) {
			return configurations().dateFromString(year + "/" + configurations().stringFormat("%02d", month) + "/01 00:00:00", "yyyy/MM/dd HH:mm:ss");
		}
		return null;
	}
	
	void drawSelectedMonth(Canvas canvas, Rect rect) {
		// The highlight box reaches 3 px above and below the cell and is used to lay out the text;
		// the gradient fill below covers only the original cell.
		Rect highlightRect = new Rect(rect.left, rect.top - 3, rect.right, rect.bottom + 3);
		int highlightEdgeColor = darkerColorForColor(_themeColor);
		int highlightFillColor = Color.LTGRAY;
		// The edges use the theme color darkened, and the band between 45% and 55% along the
		// diagonal stays light gray, so the fill is brightest along its center.
		int gradientColors[] = new int[] {highlightEdgeColor, highlightFillColor, highlightFillColor, highlightEdgeColor};
		float gradientRelativePos[] = new float[] {0.0f, 0.45f, 0.55f, 1.0f};
		Paint gradientPaint = new Paint();
		LinearGradient gradient = new LinearGradient(highlightRect.left, highlightRect.top, highlightRect.right, highlightRect.bottom, gradientColors, gradientRelativePos, Shader.TileMode.CLAMP);
		gradientPaint.setShader(gradient);
		canvas.drawRect(new RectF(rect), gradientPaint);

		highlightRect.bottom = highlightRect.top + highlightRect.height() / 2;		//	set half for top
		// With a cell from y 10 to 50 the box spans 7 to 53. The month name is centered in 7 to 30
		// and, after the offset below, the year is centered in 30 to 53.
		drawString(canvas, getMonthString(currentMonth() + 1), _highlightMonthFont, 0.0, _highlightFontColor, highlightRect);
		// Shifts the text box down by its own height for the year line.
		highlightRect.offset(0, highlightRect.height());
		drawString(canvas, String.valueOf(currentYear()), _highlightYearFont, 0.0, _highlightFontColor, highlightRect);
	}
	
	/**
	 * alpha is a fraction from 0 to 1, scaled to 0-255, and it replaces the color's own alpha; for
	 * example 0.6 becomes 153.
	 */
	Paint getPaint(int color, double alpha) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAlpha((int)(alpha * 255.0));
		return paint;
	}

	void drawLinearGradient(Canvas canvas, Rect rect, Paint paint1, Paint paint2) {
	}
	
	/**
	 * Fills the rectangle with color at the given alpha, using radius for the corners. A positive
	 * radius, as on the year buttons, adds the gloss layers. A zero radius, as on the month strip,
	 * splits the rectangle into top and bottom halves and passes each half to drawLinearGradient
	 * with the two paints in opposite order.
	 */
	void drawRectangle(Canvas canvas, Rect rect, int color, double alpha, double radius) {
		canvas.save();
		Paint borderPaint = getPaint(Color.BLACK, 1.0);
		Paint lowGlossPaint = getPaint(color, 0.1);
		Paint upGlossPaint = getPaint(color, 1.0);
		Paint gradientPaint = getPaint(color, alpha);
		gradientPaint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(rect), (float)radius, (float)radius, gradientPaint);
		if (radius > 0.0) {
			canvas.drawRoundRect(new RectF(rect), (float)radius, (float)radius, gradientPaint);
			drawGlossEffect(canvas, rect, lowGlossPaint, upGlossPaint);
		}
		
		if (radius == 0.0) {
			Paint upGradient1 = getPaint(_themeColor, 0.9);
			Paint lowGradient1 = getPaint(Color.WHITE, 1.0);
			Rect rect1 = new Rect(rect);
			rect1.bottom = rect1.top + rect1.height()/2;
			drawLinearGradient(canvas, rect1, upGradient1, lowGradient1);
			rect1.top = rect.centerY();
			drawLinearGradient(canvas, rect1, lowGradient1, upGradient1);
		}
		canvas.restore();
	}
	
	void drawGlossEffect(Canvas canvas, Rect rect, Paint paint1, Paint paint2) {
		// glossHeight is half the rect height, and the two white paints run from 35% to 10%
		// opacity.
		int glossHeight = (int)(rect.height() / 2.0);
		drawLinearGradient(canvas, rect, paint1, paint2);
		Paint lowGlossPaint = getPaint(Color.WHITE, 0.35);
		Paint upGlossPaint = getPaint(Color.WHITE, 0.10);
		Rect rect1 = new Rect(rect.left, rect.top, rect.width(), glossHeight);
		drawLinearGradient(canvas, rect1, lowGlossPaint, upGlossPaint);
	}
	
	/**
	 * Centers str in rect using its measured text bounds. The text size is set from font.fontSize
	 * via convertDPtoP only once the session configurations are ready; until then the Paint keeps
	 * its default size.
	 */
	void drawString(Canvas canvas, String str, GDFont font, double degrees, int color, Rect rect) {
		Paint paint = getPaint(color, 1.0);
		if (font != null) { 
			paint.setTypeface(font.fontTypeface); 
			if (sessionContext.isConfigurationsReady()) {
			    paint.setTextSize(sessionContext.convertDPtoP(font.fontSize));
            }
		}
		
		Rect r = new Rect();
		paint.getTextBounds(str, 0, str.length(), r);
		
		//	draw the text centered
		int textWidth = (rect.width() - r.width()) / 2;
		int textHeight = (rect.height() - r.height()) / 2;
		canvas.save();
		if (degrees != 0.0) {
			// The rotation pivots on the top-left corner of the centered box, and the text
			// baseline starts at that pivot.
			canvas.rotate((float)degrees, rect.left + textWidth, rect.top + textHeight);
			canvas.drawText(str, rect.left + textWidth, rect.top + textHeight, paint);
		} else {
			// Unrotated text adds the bounds height, so the baseline sits at the bottom of the
			// centered box.
			canvas.drawText(str, rect.left + textWidth, rect.top + textHeight + r.height(), paint);
		}
		canvas.restore();
	}
	
	/**
	 * Lowers each RGB channel by 30% of full scale (76.5), truncating and clamping at 0 while
	 * keeping alpha. Red 200 becomes 123, and red 50 becomes 0.
	 */
	int darkerColorForColor(int color) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int alpha = Color.alpha(color);
		red = Math.max((int)(red - 0.3 * 255.0), 0);
		green = Math.max((int)(green - 0.3 * 255.0), 0);
		blue = Math.max((int)(blue - 0.3 * 255.0), 0);
		return Color.argb(alpha, red, green, blue);
	}

	boolean handleTap(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			Rect drawingRect = new Rect();
			this.getDrawingRect(drawingRect);
			int offset[] = new int[2];
			this.getLocationOnScreen(offset);
			// Raw coordinates are relative to the screen; subtracting the view's screen position
			// gives the view-local coordinates that the drawn rects use.
			int x = (int) event.getRawX() - offset[0];
			int y = (int) event.getRawY() - offset[1];
			
			if (previousYearRect.contains(x, y)) {
				// Moving back requires December of the prior year to be in range. The loop then
				// steps forward one month at a time until checkDate passes or the month reaches
				// December.
				if (checkDate(currentYear() - 1, 12)) {
					// For example, starting from March with a minimum on the 15th of June of last
					// year, March through June fail checkDate and the loop stops on July.
					currentDate = changeDate(-1, 0);
					while (!checkDate(currentYear(), currentMonth() + 1) && currentMonth() < 11) 
						currentDate = changeDate(0, 1);
					didSelectMonth(GDMonthSelectedType.year, currentDate);
				} else {
					didSelectInvalidMonth(GDMonthSelectedType.year, changeDate(-1, 0));
				}
				// Returning false after acting on a tap lets the release also reach the view's own
				// onTouchEvent.
				return false;
			} 
			
			if (nextYearRect.contains(x, y)) {
				// Moving forward requires January of the next year to be in range. The loop then
				// steps back one month at a time until checkDate passes or January is reached. For
				// example, from October with a maximum on the 10th of March next year, October
				// back to April fail and the loop stops on March.
				if (checkDate(currentYear() + 1, 1)) {
					currentDate = changeDate(1, 0);
					while (!checkDate(currentYear(), currentMonth() + 1) && currentMonth() > 0) 
						currentDate = changeDate(0, -1);
					didSelectMonth(GDMonthSelectedType.year, currentDate);
				} else {
					didSelectInvalidMonth(GDMonthSelectedType.year, changeDate(1, 0));
				}
				return false;
			}
			
			for (int i=0; i<12; i++) {
				// Relies on drawMonths having filled every entry. Cells are tested in order and
				// the first hit decides.
				if (monthRectArr[i].contains(x, y)) {
					// The candidate copy keeps the current year and day and changes only the
					// month; it is reported to the listener even when rejected.
					Calendar newDate = (Calendar) currentDate.clone();
					newDate.set(Calendar.MONTH, i);
					if (checkDate(currentYear(), i+1)) {
						currentDate = newDate;
						didSelectMonth(GDMonthSelectedType.month, currentDate);
						this.invalidate();
					} else {
						didSelectInvalidMonth(GDMonthSelectedType.month, newDate);
					}
					return false;
				}
			}
		}
		return true;
	}
}
