/*
 * Draws two concentric progress rings over a filled circle, with an outer primary ring and a
 * thinner inner secondary ring, each with its own track. setProgress turns percentages into target
 * angles and either snaps the sweeps to them or starts a shared animator that grows both sweeps
 * from zero. Color changes run as separate short animations and redraw the view unless a progress
 * run is active. The animator and its end, cancel and start callbacks share the start, sweep and
 * target fields, and snapToTargets is the one place the sweeps are set directly.
 */
package com.dradator.datasharing.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.dradator.datasharing.R;
import com.dradator.datasharing.util.AndroidHelper;

public class LimitsGraphView extends View {
    private Paint fillPaint;
    private Paint primaryPaint;
    private Paint primaryTrackPaint;
    private Paint secondaryPaint;
    private Paint secondaryTrackPaint;
    private RectF backgroundBounds;
    private RectF primaryBounds;
    private RectF secondaryBounds;

    /**
     * The sweeps are what onDraw draws, the starts are what the animator scales, and the targets
     * are the latest angles from setProgress, all in degrees from 0 to 360.
     */
    private float primarySweep;
    private float secondarySweep;
    private float primaryStart;
    private float secondaryStart;
    private float primaryTarget;
    private float secondaryTarget;

    private int primaryColor;
    private int secondaryColor;
    private int fillColor;

    /**
     * Space in pixels between the outer edge of the primary ring and the secondary ring, set from
     * 5 dp.
     */
    private float ringGap;

    private boolean animateOnAttach;
    private ValueAnimator animator;

    public LimitsGraphView(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public LimitsGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public LimitsGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    /**
     * Colors default to the theme's primary-dark and accent colors, with a dark grey track and a
     * white fill. The stroke widths default to 5 dp and 3 dp and may be overridden by view
     * attributes.
     */
    private void initAttributes(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        Resources.Theme theme = context.getTheme();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        primaryColor = typedValue.data;
        typedValue = new TypedValue();

        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        secondaryColor = typedValue.data;

        int backColor = Color.DKGRAY;
        fillColor = Color.WHITE;

        float progressWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        float secondaryProgressWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics);
        ringGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        // Read from the attributes but not applied
        boolean animate = true;

        TypedArray typedArray = theme.obtainStyledAttributes(attributeSet, R.styleable.LimitsGraphView, defStyleAttr, defStyleRes);

        try {
            for (int i = 0, count = typedArray.getIndexCount(); i < count; i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.LimitsGraphView_lgv_primaryColor)
                    primaryColor = typedArray.getColor(attr, primaryColor);
                else if (attr == R.styleable.LimitsGraphView_lgv_secondaryColor)
                    secondaryColor = typedArray.getColor(attr, secondaryColor);
                else if (attr == R.styleable.LimitsGraphView_lgv_backColor)
                    backColor = typedArray.getColor(attr, backColor);
                else if (attr == R.styleable.LimitsGraphView_lgv_fillColor)
                    fillColor = typedArray.getColor(attr, fillColor);
                else if (attr == R.styleable.LimitsGraphView_lgv_primaryWidth)
                    progressWidth = typedArray.getDimension(attr, progressWidth);
                else if (attr == R.styleable.LimitsGraphView_lgv_secondaryWidth)
                    secondaryProgressWidth = typedArray.getDimension(attr, secondaryProgressWidth);
                else if (attr == R.styleable.LimitsGraphView_lgv_animate)
                    animate = typedArray.getBoolean(attr, animate);
            }
        } finally {
            typedArray.recycle();
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setColor(fillColor);

        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setStrokeWidth(progressWidth);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setColor(primaryColor);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setStrokeWidth(secondaryProgressWidth);
        secondaryPaint.setStrokeCap(Paint.Cap.ROUND);
        secondaryPaint.setStrokeJoin(Paint.Join.ROUND);
        secondaryPaint.setColor(secondaryColor);

        // The track paints copy the progress paints, so they keep the same width and caps and
        // differ only in color.
        primaryTrackPaint = new Paint(primaryPaint);
        primaryTrackPaint.setColor(backColor);

        secondaryTrackPaint = new Paint(secondaryPaint);
        secondaryTrackPaint.setColor(backColor);

        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }

        backgroundBounds = new RectF();
        primaryBounds = new RectF();
        secondaryBounds = new RectF();

        // An animator is always created here, even though animateOnAttach starts false, so
        // setProgress with animate true can run before setAnimate is called.
        createAnimator();
    }

    /**
     * snapToTargets also invalidates the view, so it is used here to redraw with the new fill.
     */
    public void setFillBackgroundColor(int color) {
        fillColor = color;
        fillPaint.setColor(fillColor);
        if (ViewCompat.isAttachedToWindow(this)) {
            // Short-circuit order matters: a released animator is never touched. While a progress
            // run is active, the view is not snapped, so the run is not cut short.
            if (animator == null || !animator.isRunning()) {
                snapToTargets();
            }
        }
    }

    /**
     * Blends the secondary color from its value at call time to the new color over 400 ms, or in
     * one step when animate is false. Each frame redraws by snapping, which also applies any
     * pending progress targets.
     */
    public void animateSecondaryColor(int color, boolean animate) {
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final int startColor = secondaryColor;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = animation.getAnimatedFraction();
                secondaryColor = AndroidHelper.blendColors(startColor, color, v);
                secondaryPaint.setColor(secondaryColor);
                if (ViewCompat.isAttachedToWindow(LimitsGraphView.this)) {
                    if (animator == null || !animator.isRunning()) {
                        snapToTargets();
                    }
                }
            }
        });
        anim.setDuration(animate ? 400 : 0).start();
    }

    /**
     * Works like animateSecondaryColor but on the outer primary ring. The starting color is
     * captured when the call is made, so calling again mid-blend starts from that moment's color.
     */
    public void animatePrimaryColor(int color, boolean animate) {

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final int startColor = primaryColor;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = animation.getAnimatedFraction();
                primaryColor = AndroidHelper.blendColors(startColor, color, v);
                primaryPaint.setColor(primaryColor);
                if (ViewCompat.isAttachedToWindow(LimitsGraphView.this)) {
                    if (animator == null || !animator.isRunning()) {
                        snapToTargets();
                    }
                }
            }
        });
        anim.setDuration(animate ? 400 : 0).start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animateOnAttach) {
            runProgressAnimation();
        }
    }

    /**
     * The work is posted to the next animation frame. Any run in progress is cancelled first, and
     * that cancel snaps to the targets before the new run restarts the sweeps from zero.
     */
    public void runProgressAnimation() {
        ViewCompat.postOnAnimation(this, new Runnable() {
            @Override
            public void run() {
                if (animator != null && animator.isRunning())
                    animator.cancel();
                // With both targets at zero, or the animator released, there is nothing to grow,
                // so the view just snaps.
                if (animator != null && (primaryTarget != 0 || secondaryTarget != 0)) {
                    animator.start();
                } else {
                    snapToTargets();
                }
            }
        });
    }

    /**
     * The animated value ends at 1 and eases out over 850 ms. Each frame multiplies the start
     * angles by it, so with a 180° target a value of 0.5 gives a 90° sweep.
     */
    private void createAnimator() {
        animator = ValueAnimator.ofFloat(1f);
        animator.setDuration(850);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                primarySweep = primaryStart * value;
                secondarySweep = secondaryStart * value;
                ViewCompat.postInvalidateOnAnimation(LimitsGraphView.this);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The targets are copied into the starts when a run begins, so targets set by
                // setProgress during a run do not change the run in progress.
                primaryStart = primaryTarget;
                secondaryStart = secondaryTarget;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snapping at the end applies the targets as they are now, so a target changed
                // during the run appears as a jump when the run finishes.
                snapToTargets();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                snapToTargets();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the background circle
        canvas.drawArc(backgroundBounds, -90, 360, false, fillPaint);
        // draw the track circle
        canvas.drawArc(primaryBounds, ((-90) + primarySweep), 360 - primarySweep, false, primaryTrackPaint);
        // draw the progress circle
        canvas.drawArc(primaryBounds, (-90), primarySweep, false, primaryPaint);
        // draw the track secondary circle
        canvas.drawArc(secondaryBounds, (-90) + secondarySweep, 360 - secondarySweep, false, secondaryTrackPaint);
        // draw the progress secondary circle
        canvas.drawArc(secondaryBounds, -90, secondarySweep, false, secondaryPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        backgroundBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        primaryBounds.set(backgroundBounds);
        float progressInset = primaryPaint.getStrokeWidth() / 2f;
        primaryBounds.inset(progressInset, progressInset);

        secondaryBounds.set(primaryBounds);
        float secondaryInset = primaryPaint.getStrokeWidth() / 2f + ringGap;
        secondaryBounds.inset(secondaryInset, secondaryInset);
    }

    /**
     * Creates or releases the animation object
     *
     * @param animate true to animate, false for immediate changes
     */
    public void setAnimate(boolean animate) {
        if (animateOnAttach != animate) {
            animateOnAttach = animate;

            if (animateOnAttach) {
                createAnimator();
            } else {
                if (animator.isRunning())
                    animator.cancel();
                animator = null;
            }
        }
    }

    /**
     * Percentages become whole-degree targets through integer division. For example, 50 gives 180
     * and 33 gives 118, since 11880 / 100 truncates. Nothing is applied while detached, or while a
     * run is active, in which case the run's end snaps to the new targets.
     */
    public void setProgress(byte primary, byte secondary, boolean animate) {
        primaryTarget = (primary * 360) / 100;
        secondaryTarget = (secondary * 360) / 100;

        if (ViewCompat.isAttachedToWindow(this) && (animator == null || !animator.isRunning())) {
            if (animate) {
                runProgressAnimation();
            } else {
                snapToTargets();
            }
        }
    }

    /**
     * Sets sweeps and starts together, so a later frame of a stopped run cannot restore older
     * angles.
     */
    private void snapToTargets() {
        primarySweep = primaryStart = primaryTarget;
        secondarySweep = secondaryStart = secondaryTarget;
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
