package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the DiscreteSeekBar widget library (not served here): a seek bar that moves in
 * whole steps between min and max, draws its track, scrubber and thumb in the colours set, and
 * reports progress changes (with fromUser) and touch tracking to its listener.
 */
public class DiscreteSeekBar extends View {
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private int min;
    private int max = 100;
    private int progress;
    private int thumbColor = Color.GRAY;
    private int thumbPressedColor = Color.GRAY;
    private int scrubberColor = Color.DKGRAY;
    private OnProgressChangeListener listener;

    /**
     * The library reads its range, value and colours from XML attributes; this stub ignores attrs,
     * so they come only from the setters and the field defaults.
     */
    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    public void setMin(int min) {
        this.min = min;
        max = Math.max(min, max);
        setProgress(progress, false);
    }

    public void setMax(int max) {
        this.max = max;
        min = Math.min(min, max);
        setProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        value = Math.max(min, Math.min(max, value));
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    /** This stand-in draws no value popup, so there is nothing to turn on or off. */
    public void setIndicatorPopupEnabled(boolean enabled) {
    }

    public void setThumbColor(int color, int pressedColor) {
        thumbColor = color;
        thumbPressedColor = pressedColor;
        invalidate();
    }

    public void setScrubberColor(int color) {
        scrubberColor = color;
        invalidate();
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float trackStart() {
        return getPaddingLeft() + 8 * density;
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - 8 * density - trackStart());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = trackStart() + (max == min ? 0 : trackWidth() * (progress - min) / (max - min));
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x, y, trackStart() + trackWidth(), y, paint);
        paint.setColor(scrubberColor);
        canvas.drawLine(trackStart(), y, x, y, paint);
        paint.setColor(isPressed() ? thumbPressedColor : thumbColor);
        canvas.drawCircle(x, y, (isPressed() ? 8 : 6) * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point sets the progress at once
            case MotionEvent.ACTION_MOVE:
                float fraction = (event.getX() - trackStart()) / trackWidth();
                setProgress(min + Math.round(fraction * (max - min)), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
        }
        return false;
    }
}
