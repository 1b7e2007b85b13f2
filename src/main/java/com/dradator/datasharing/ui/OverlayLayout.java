/*
 * An overlay view that takes every touch while it is visible at all and lets touches pass to the
 * views beneath once its alpha reaches zero.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OverlayLayout extends View {
    public OverlayLayout(Context context) {
        super(context);
    }

    public OverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event. Only a fully transparent overlay returns false and
        // passes the touch on.
        return getAlpha() != 0f;
    }
}
