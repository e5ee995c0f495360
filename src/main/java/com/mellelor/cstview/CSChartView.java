/*
 * Draws a line chart of values over time and lets a finger pick a point. Both setData overloads
 * collect their input into a key-sorted TreeMap and pass it to apply, which fills the parallel
 * dates and values arrays and the min/max range. onDraw maps each index to x with xOf and each
 * value to y with yOf, using the current size and padding. Touch events call select, which stores
 * the nearest index in selected and redraws; lifting or cancelling the touch clears it. The unit,
 * decimal and date-mask setters only store the value and invalidate, so each change shows on the
 * next draw.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.collection.LongSparseArray;

import com.mellelor.utils.UtilsConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * График значений по датам (отчёты за день/неделю/месяц, баланс счёта): a line through the points, the min and max
 * values, the first and last dates; touching it selects the nearest point and shows its value and date.
 */
public class CSChartView extends View {

    // date format mask bits
    private static final int MASK_DAY = 1, MASK_MONTH = 2, MASK_YEAR = 4;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance in pixels the finger must move from downX before the touch counts as scrolling;
     * ViewConfiguration scales it for the device.
     */
    private final int touchSlop;

    /**
     * Parallel arrays where index i of dates belongs to index i of values, in ascending key order,
     * and apply replaces both together. They start empty, so onDraw and select have nothing to do
     * until data is set.
     */
    private long[] dates = new long[0];
    private double[] values = new double[0];
    /**
     * Range that yOf scales points against; both stay 0 when there is no data.
     */
    private double minValue, maxValue;
    private String valueUnit = "";
    private int valueDecimal = 2;
    /**
     * All three bits set give the pattern "dd MMM yyyy".
     */
    private int dateFormatMask = MASK_DAY | MASK_MONTH | MASK_YEAR;

    /**
     * Read through isTouchActive, isScrolling and isSelecting; ACTION_UP or ACTION_CANCEL resets
     * all three.
     */
    private boolean touchActive, scrolling, selecting;
    private float downX;
    /**
     * Index of the highlighted point, or -1 for none; apply and touch release reset it.
     */
    private int selected = -1;

    public CSChartView(Context context) {
        this(context, null);
    }

    public CSChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Widths are given in dp and multiplied by density, so the 2 * dp line stroke is 2 px at
        // density 1 and 6 px at density 3.
        float dp = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * dp);
        linePaint.setColor(Color.rgb(33, 150, 243));
        gridPaint.setStrokeWidth(dp);
        gridPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.GRAY);
        // Converted from sp, so the label size follows the user's font scale as well as the screen
        // density.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // date (ms, or seconds) -> value
    public void setData(Map<Long, ? extends Number> data) {
        // The TreeMap sorts by key, so points run left to right in ascending key order whatever
        // order the map iterates in. Entries with a null key or value are dropped.
        TreeMap<Long, Double> sorted = new TreeMap<>();
        if (data != null) {
            for (Map.Entry<Long, ? extends Number> e : data.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) sorted.put(e.getKey(), e.getValue().doubleValue());
            }
        }
        apply(sorted);
    }

    /**
     * The raw LongSparseArray can hold any object, so only Number values are kept; a null array
     * gives an empty chart.
     */
    public void setData(LongSparseArray data) {
        TreeMap<Long, Double> sorted = new TreeMap<>();
        for (int i = 0; data != null && i < data.size(); i++) {
            Object value = data.valueAt(i);
            if (value instanceof Number) sorted.put(data.keyAt(i), ((Number) value).doubleValue());
        }
        apply(sorted);
    }

    private void apply(TreeMap<Long, Double> sorted) {
        dates = new long[sorted.size()];
        values = new double[sorted.size()];
        int i = 0;
        for (Map.Entry<Long, Double> e : sorted.entrySet()) {
            // Keys below 100000000000 are taken as seconds and scaled to milliseconds, so
            // 1500000000 becomes 1500000000000; larger keys are kept as they are.
            dates[i] = e.getKey() < 100000000000L ? e.getKey() * 1000 : e.getKey();
            values[i++] = e.getValue();
        }
        // Min and max are seeded from the first value, not from 0, so the series 5, 8, 6 gives min
        // 5 and max 8; with no values both stay 0.
        minValue = maxValue = 0;
        for (i = 0; i < values.length; i++) {
            if (i == 0 || values[i] < minValue) minValue = values[i];
            if (i == 0 || values[i] > maxValue) maxValue = values[i];
        }
        // An old index may not exist in the new arrays, so the selection is dropped.
        selected = -1;
        invalidate();
    }

    public void setValueUnit(String valueUnit) {
        this.valueUnit = valueUnit == null ? "" : valueUnit;
        invalidate();
    }

    public void setValueDecimal(int valueDecimal) {
        this.valueDecimal = valueDecimal;
        invalidate();
    }

    public int getValueDecimal() {
        return valueDecimal;
    }

    // bits MASK_DAY, MASK_MONTH, MASK_YEAR
    public void setDateFormatMask(int mask) {
        this.dateFormatMask = mask;
        invalidate();
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    // a finger is on the chart
    public boolean isTouchActive() {
        return touchActive;
    }

    // the finger moves along the chart
    public boolean isScrolling() {
        return scrolling;
    }

    // a point is selected under the finger
    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Builds the pattern from the mask bits and joins the parts with spaces: MASK_DAY | MASK_YEAR
     * (5) gives "dd yyyy" and MASK_MONTH alone gives "MMM". Month names follow the default locale,
     * and each call makes a new formatter.
     */
    private String formatDate(long date) {
        StringBuilder pattern = new StringBuilder();
        if ((dateFormatMask & MASK_DAY) != 0) pattern.append("dd");
        if ((dateFormatMask & MASK_MONTH) != 0) pattern.append(pattern.length() > 0 ? " " : "").append("MMM");
        if ((dateFormatMask & MASK_YEAR) != 0) pattern.append(pattern.length() > 0 ? " " : "").append("yyyy");
        return new SimpleDateFormat(pattern.toString(), Locale.getDefault()).format(new Date(date));
    }

    private String formatValue(double value) {
        return UtilsConverter.formatNumberWithUnit(value, valueDecimal, valueUnit);
    }

    private float left() {
        return getPaddingLeft();
    }

    private float right() {
        return getWidth() - getPaddingRight();
    }

    private float xOf(int i) {
        // Spreads the indices evenly over the padded width: with 5 values and an inner span from 0
        // to 400, index 2 lands at 400 * 2 / 4 = 200. A single value is centred, which also avoids
        // dividing by zero.
        return values.length < 2 ? (left() + right()) / 2 : left() + (right() - left()) * i / (values.length - 1);
    }

    private float yOf(double value, float top, float bottom) {
        // minValue maps to bottom and maxValue to top, because canvas y grows downward. With min
        // 0, max 10, top 20 and bottom 120, the value 5 gives 120 - 100 * 5 / 10 = 70. A flat
        // series, where max equals min, is drawn at mid height instead.
        return maxValue == minValue ? (top + bottom) / 2 : (float) (bottom - (bottom - top) * (value - minValue) / (maxValue - minValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = textPaint.getTextSize();
        // One and a half text heights stay free above and below the plot for the value label and
        // the date labels.
        float top = getPaddingTop() + text * 1.5f;
        float bottom = getHeight() - getPaddingBottom() - text * 1.5f;
        canvas.drawLine(left(), bottom, right(), bottom, gridPaint);
        if (values.length == 0) return;
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(formatValue(maxValue), left(), getPaddingTop() + text, textPaint);
        canvas.drawText(formatDate(dates[0]), left(), getHeight() - getPaddingBottom(), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(formatDate(dates[dates.length - 1]), right(), getHeight() - getPaddingBottom(), textPaint);
        // Each segment joins point i-1 to point i, so one value draws no segment and gets the
        // circle below instead.
        for (int i = 1; i < values.length; i++) {
            canvas.drawLine(xOf(i - 1), yOf(values[i - 1], top, bottom), xOf(i), yOf(values[i], top, bottom), linePaint);
        }
        if (values.length == 1) canvas.drawCircle(xOf(0), yOf(values[0], top, bottom), linePaint.getStrokeWidth() * 2, linePaint);
        // Cursor for the picked point: a vertical grid line, a circle on the point, and its value
        // and date right-aligned on the top row.
        if (selected >= 0 && selected < values.length) {
            float x = xOf(selected);
            canvas.drawLine(x, top, x, bottom, gridPaint);
            canvas.drawCircle(x, yOf(values[selected], top, bottom), linePaint.getStrokeWidth() * 2, linePaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(formatValue(values[selected]) + ", " + formatDate(dates[selected]), right(), getPaddingTop() + text, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_DOWN makes this view receive the rest of the gesture, and each
        // move re-selects under the finger.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                downX = event.getX();
                select(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the finger is more than touchSlop away horizontally from downX, scrolling
                // stays true until release, even if the finger comes back.
                if (Math.abs(event.getX() - downX) > touchSlop) scrolling = true;
                select(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchActive = scrolling = selecting = false;
                selected = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    // selects the point nearest to x
    private void select(float x) {
        // A linear scan by horizontal distance. A tie keeps the lower index, since only a strictly
        // closer point replaces nearest. With points at x 0, 100 and 200, a touch at 140 selects
        // index 1.
        if (values.length == 0) return;
        int nearest = 0;
        for (int i = 1; i < values.length; i++) {
            if (Math.abs(xOf(i) - x) < Math.abs(xOf(nearest) - x)) nearest = i;
        }
        selected = nearest;
        selecting = true;
        invalidate();
    }
}
