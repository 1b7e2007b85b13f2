/*
 * Draws a one-day bar chart with one bar per hour. setData copies the values, which are keyed by
 * hour-start millis. It sets the day's end with Joda day arithmetic, rounds the largest value up
 * to a multiple of 512 KiB, and then requests layout. onLayout measures sample label text to split
 * the view into graph, time-label and value-label rectangles. onDraw draws the hour labels, dashed
 * grid and title, then the bars, then the axes. It draws nothing until setData has replaced the -1
 * startTime. Drawing steps from startTime one hour at a time, so a value is found only if its key
 * is an exact hour step from startTime.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dradator.datasharing.R;
import com.dradator.datasharing.util.AndroidHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Bar graph of per-hour values over one day.
 */
public class DayEventsGraphView extends View {

    private static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;

    private final Rect timeBounds = new Rect();

    private final Rect valueBounds = new Rect();

    private final RectF contentRect = new RectF();

    private final RectF graphRect = new RectF();

    private final RectF timeLabelRect = new RectF();

    private final RectF valueLabelRect = new RectF();

    private float labelHeight;

    private Paint axisPaint;

    private Paint barPaint;

    private Paint gridPaint;

    private Paint labelPaint;

    private Paint valueLabelPaint;

    private DateTimeFormatter timeFormatter;

    /**
     * -1 means no data has been set yet, and onDraw draws nothing in that state.
     */
    private long startTime = -1;

    private long endTime = -1;

    /**
     * Scale top in bytes. After setData it is a multiple of 512 KiB and at least 512 KiB.
     */
    private float maxValue;

    /**
     * Held only by setData while it replaces startTime, endTime, the values and maxValue.
     */
    private final Object lock = new Object();

    /**
     * Reused only to add one calendar day in setData. On a day with a daylight-saving shift, that
     * day is 23 or 25 hours long.
     */
    private final DateTime clock = new DateTime();

    private final LongSparseArray<Long> valuesByHour =
            new LongSparseArray<Long>();

    public DayEventsGraphView(Context context) {
        super(context);

        initPaints();
    }

    public DayEventsGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public DayEventsGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float density = getResources().getDisplayMetrics().density;

        // Hour labels look like "13" in 24-hour mode and "1PM" otherwise.
        if (DateFormat.is24HourFormat(getContext())) {
            timeFormatter = DateTimeFormat.forPattern("H");
        } else {
            timeFormatter = DateTimeFormat.forPattern("ha");
        }

        timeFormatter.withLocale(AndroidHelper.getConfiguredLocale(getContext()));

        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        // The text size is 10 dp, converted to pixels by the display density.
        labelPaint.setTextSize(10 * density);

        valueLabelPaint = new TextPaint(labelPaint);
        valueLabelPaint.setTextAlign(Paint.Align.RIGHT);

        axisPaint = new Paint();
        axisPaint.setColor(ContextCompat.getColor(getContext(), R.color.footer));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAlpha(200);
        axisPaint.setStrokeWidth(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics));

        gridPaint = new Paint(axisPaint);
        gridPaint.setAlpha(180);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        barPaint.setAlpha(200);

        // A transparent background is applied only when XML or style supplied none.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }

        // Unit caption drawn in the top margin above the value axis.
        title = getContext().getString(R.string.mb);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (startTime != -1) {
            drawHourLabels(canvas);
            drawBars(canvas);
            drawAxes(canvas);
        }
    }

    private void drawAxes(Canvas canvas) {
        canvas.drawLine(graphRect.left, graphRect.bottom, graphRect.right, graphRect.bottom,
                axisPaint);
        canvas.drawLine(graphRect.left, graphRect.top, graphRect.left, graphRect.bottom,
                axisPaint);
    }

    private void drawHourLabels(Canvas canvas) {
        long startTime = this.startTime;

        long fullMillis = (endTime - this.startTime);

        // The width of one hour, for example a 480 px graph over a 24-hour day gives 20 px.
        float barWidth = (graphRect.width() * HOUR_IN_MILLIS) / fullMillis;
        float barHalfWidth = barWidth / 2;

        float ly = timeLabelRect.bottom;
        float lx = graphRect.left + barHalfWidth;

        int tick = 0;
        // The loop includes endTime, but the condition below keeps that final tick unlabelled. On
        // a 24-hour day the labels fall on hours 0, 5, 10, 15, 20 and 23.
        while (startTime <= endTime) {

            // Label every fifth hour and the last one
            if (tick % 5 == 0 && startTime != endTime
                    || startTime == endTime - 1 * HOUR_IN_MILLIS) {

                canvas.drawText(timeFormatter.print(startTime), lx, ly, labelPaint);
            }

            startTime += 1 * HOUR_IN_MILLIS;
            lx += barWidth;
            tick += 1;
        }

        // Four equal steps, for example maxValue 2 MiB gives grid labels 2, 1.5, 1 and 0.5. The
        // loop stops half a step above the bottom, so rounding never adds a fifth line on the axis.
        float stepGraphHeight = graphRect.height() / 4;
        float stepValue = maxValue / 4;

        float cx = graphRect.top;
        float cv = maxValue;
        while (cx < graphRect.bottom - stepGraphHeight / 2) {
            canvas.drawLine(graphRect.left, cx, graphRect.right, cx, gridPaint);

            // Converts bytes to MiB, so 1572864 prints as "1.5". Adding half the label height
            // centres the text vertically on the grid line.
            canvas.drawText(valueFormat.format(cv / (1024d * 1024 /* MiB */ )),
                    valueLabelRect.right, cx + labelHeight / 2, valueLabelPaint);

            cx += stepGraphHeight;
            cv -= stepValue;
        }

        // Placed at 1.5 times the graph's left offset and 0.7 times its top offset, which puts it
        // inside the top margin.
        canvas.drawText(title, graphRect.left + graphRect.left * 0.5f,
                graphRect.top - graphRect.top * 0.3f, labelPaint);
    }

    private void drawBars(Canvas canvas) {
        long startTime = this.startTime;

        long fullMillis = (endTime - this.startTime);

        float barWidth = (graphRect.width() * HOUR_IN_MILLIS) / fullMillis;
        float barHalfWidth = barWidth / 2;
        // Ten percent is trimmed from each side, so a bar fills 80% of its hour slot.
        float barPadding = barWidth * 0.1f;

        float x = graphRect.left + barHalfWidth;

        // The strict comparison draws exactly one bar per hour: 24 bars, or 23 or 25 on days with
        // a time shift.
        while (startTime < endTime) {
            Long value = valuesByHour.get(startTime);
            // Hours that are missing or zero get a 5 px stub, and nonzero values are also floored
            // at 5 px.
            float barHeight = 5;
            if (value != null && value != 0) {
                // For example, 1 MiB against a 2 MiB maxValue in a 200 px graph gives a 100 px
                // bar.
                barHeight = Math.max((value * graphRect.height()) / maxValue, 5);
            }

            canvas.drawRect(x - barHalfWidth + barPadding, graphRect.bottom - barHeight,
                    x + barHalfWidth - barPadding, graphRect.bottom, barPaint);

            x += barWidth;
            startTime += 1 * HOUR_IN_MILLIS;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());

        // The current time's label serves as a sample width and height for the hour labels.
        final String maxTime = timeFormatter.print(System.currentTimeMillis());
        labelPaint.getTextBounds(maxTime, 0, maxTime.length(), timeBounds);

        // Measures with two fixed decimals (for example "2.00"), which is at least as wide as the
        // grid labels drawn with valueFormat.
        final String maxValue = measureFormat.format(this.maxValue / (1024d * 1024 /* MiB */));
        labelPaint.getTextBounds(maxValue, 0, maxValue.length(), valueBounds);

        // Label height is the text height plus 45% spacing. The same 45% margin widens the
        // value-label column.
        labelHeight = timeBounds.height() + timeBounds.height() * 0.45f;
        float labelMaxWidth = valueBounds.width() + valueBounds.width() * 0.45f;

        // Leaves a label row above and below the graph and one hour-label width on the right, so
        // the last centred label fits.
        graphRect.set(contentRect.left + labelMaxWidth, contentRect.top + labelHeight,
                contentRect.right - timeBounds.width(), contentRect.bottom - labelHeight);

        timeLabelRect
                .set(contentRect.left + labelMaxWidth, contentRect.bottom - labelHeight,
                        contentRect.right - timeBounds.width(), contentRect.bottom);

        // Value labels end at 80% of their column, which leaves a gap before the vertical axis.
        valueLabelRect.set(contentRect.left, contentRect.top + labelHeight,
                contentRect.left + labelMaxWidth - labelMaxWidth * 0.2f,
                contentRect.bottom - labelHeight);

        // Redraws because every drawing rectangle may have changed.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Sets the per-hour values to show for the day starting at {@code startTime}.
     */
    public void setData(long startTime, LongSparseArray<Long> valuesByHour) {
        synchronized (lock) {
            this.startTime = startTime;
            // The end is the same local time on the next calendar day.
            endTime = clock.withMillis(startTime).plusDays(1).getMillis();

            this.valuesByHour.clear();
            // Floor of 512 KiB, so an empty or tiny day still gets a non-zero scale.
            maxValue = 512 * 1024; // minimum granularity of 512KiB
            if (valuesByHour != null) {
                for (int i = 0; i < valuesByHour.size(); i++) {
                    long value = valuesByHour.valueAt(i);
                    maxValue = Math.max(value, maxValue);
                    this.valuesByHour.put(valuesByHour.keyAt(i), value);
                }
            }
            long lastMaxValue = 512 * 1024l;
            // Rounds up to the next 512 KiB multiple, for example 1,200,000 bytes becomes
            // 1,572,864 (three steps).
            while (lastMaxValue < maxValue) {
                lastMaxValue = lastMaxValue + (512 * 1024);
            }
            maxValue = lastMaxValue;
        }

        // A layout pass is needed because maxValue changes the measured value-label width in
        // onLayout.
        requestLayout();
    }

    /**
     * Drops trailing zeros, so the grid labels read like 2, 1.5, 1 and 0.5.
     */
    private static final NumberFormat valueFormat = new DecimalFormat("#0.##");

    private static final NumberFormat measureFormat = new DecimalFormat("#0.00");

    private String title;
}
