package com.ruesga.timelinechart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the TimelineChartView widget library (not served here): draws the rows of the
 * cursor it is handed (a date column and one column per series) as bars in date order, newest at
 * the right, scrolls sideways, keeps a selected item, and reports selection, clearing, item clicks
 * and its series colours to its listeners.
 */
public class TimelineChartView extends View {
    public static class Item {
        public long timestamp;
        public double[] series;
    }

    public interface OnSelectedItemChangedListener {
        void onSelectedItemChanged(Item selectedItem, boolean fromUser);

        void onNothingSelected();
    }

    public interface OnColorPaletteChangedListener {
        void onColorPaletteChanged(int[] palette);
    }

    public interface OnClickItemListener {
        void onClickItem(Item item, int series);
    }

    private final List<Item> items = new ArrayList<Item>();
    private final List<OnSelectedItemChangedListener> selectionListeners = new ArrayList<OnSelectedItemChangedListener>();
    private final List<OnColorPaletteChangedListener> paletteListeners = new ArrayList<OnColorPaletteChangedListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float slotWidth = 24 * getResources().getDisplayMetrics().density;
    private final GestureDetector gestures;
    private OnClickItemListener clickListener;
    private int[] palette = new int[0];
    private int graphAreaBackground = Color.TRANSPARENT;
    private boolean alwaysEnsureSelection;
    private boolean animateCursorTransition;
    private boolean followCursorPosition;
    private int selected = -1;
    private int seriesCount;
    private double maxValue;
    private float scrollOffset;
    private float growth = 1f;
    private int soundRes;
    private SoundPool soundPool;
    private int soundId;

    public TimelineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollOffset = Math.max(0f, Math.min(maxScroll(), scrollOffset - distanceX));
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX());
                return true;
            }
        });
    }

    public void setGraphAreaBackground(int color) {
        graphAreaBackground = color;
        updatePalette();
        invalidate();
    }

    public void setAlwaysEnsureSelection(boolean ensure) {
        alwaysEnsureSelection = ensure;
    }

    /** When set, new data grows its bars from zero. */
    public void setAnimateCursorTransition(boolean animate) {
        animateCursorTransition = animate;
    }

    /** When set, new data moves the selection to the newest item; otherwise the selected date is kept. */
    public void setFollowCursorPosition(boolean follow) {
        followCursorPosition = follow;
    }

    /** The raw sound resource played when the user taps an item; 0 for none. */
    public void setSelectionSoundEffectSource(int rawRes) {
        releaseSound();
        soundRes = rawRes;
        loadSound();
    }

    public void addOnSelectedItemChangedListener(OnSelectedItemChangedListener listener) {
        selectionListeners.add(listener);
    }

    public void addOnColorPaletteChangedListener(OnColorPaletteChangedListener listener) {
        paletteListeners.add(listener);
        if (palette.length > 0) {
            listener.onColorPaletteChanged(palette.clone());
        }
    }

    public void setOnClickItemListener(OnClickItemListener listener) {
        clickListener = listener;
    }

    /** Reads every row of the cursor: the date column gives the item's time, the other columns its series. */
    public void setData(Cursor cursor, int dateColumn) {
        long selectedTime = selected >= 0 ? items.get(selected).timestamp : -1L;
        items.clear();
        seriesCount = Math.max(0, cursor.getColumnCount() - 1);
        maxValue = 0;
        for (int row = 0; row < cursor.getCount() && cursor.moveToPosition(row); row++) {
            Item item = new Item();
            item.timestamp = cursor.getLong(dateColumn);
            item.series = new double[seriesCount];
            for (int column = 0, s = 0; column <= seriesCount; column++) {
                if (column != dateColumn) {
                    item.series[s] = cursor.getDouble(column);
                    maxValue = Math.max(maxValue, item.series[s++]);
                }
            }
            items.add(item);
        }
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return a.timestamp < b.timestamp ? -1 : (a.timestamp == b.timestamp ? 0 : 1);
            }
        });
        updatePalette();
        int index = followCursorPosition ? -1 : indexOf(selectedTime);
        if (index < 0 && alwaysEnsureSelection) {
            index = items.size() - 1;
        }
        scrollOffset = Math.min(scrollOffset, maxScroll());
        select(index, false);
        if (animateCursorTransition) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    growth = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
    }

    /** Selects the item of that time, if the chart holds one, and scrolls it into view. */
    public void selectItem(long timestamp) {
        int index = indexOf(timestamp);
        if (index >= 0) {
            float right = slotRight(index);
            if (right > getWidth() - getPaddingRight()) {
                scrollOffset -= right - (getWidth() - getPaddingRight());
            } else if (right - slotWidth < getPaddingLeft()) {
                scrollOffset += getPaddingLeft() - (right - slotWidth);
            }
            select(index, false);
        }
    }

    private int indexOf(long timestamp) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).timestamp == timestamp) {
                return i;
            }
        }
        return -1;
    }

    private void select(int index, boolean fromUser) {
        selected = index;
        for (OnSelectedItemChangedListener listener : new ArrayList<OnSelectedItemChangedListener>(selectionListeners)) {
            if (index >= 0) {
                listener.onSelectedItemChanged(items.get(index), fromUser);
            } else {
                listener.onNothingSelected();
            }
        }
        invalidate();
    }

    /** Series colours are the graph background blended toward white, lighter for earlier series. */
    private void updatePalette() {
        int[] colors = new int[seriesCount];
        for (int i = 0; i < seriesCount; i++) {
            float f = 1f - 0.45f * i / Math.max(1, seriesCount - 1);
            int bg = graphAreaBackground;
            colors[i] = Color.rgb((int) (Color.red(bg) + (255 - Color.red(bg)) * f),
                    (int) (Color.green(bg) + (255 - Color.green(bg)) * f),
                    (int) (Color.blue(bg) + (255 - Color.blue(bg)) * f));
        }
        if (!Arrays.equals(colors, palette)) {
            palette = colors;
            for (OnColorPaletteChangedListener listener : paletteListeners) {
                listener.onColorPaletteChanged(colors.clone());
            }
        }
    }

    private float maxScroll() {
        return Math.max(0f, items.size() * slotWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private float slotRight(int index) {
        return getWidth() - getPaddingRight() - (items.size() - 1 - index) * slotWidth + scrollOffset;
    }

    private void onTap(float x) {
        int index = items.size() - 1 - (int) Math.floor((getWidth() - getPaddingRight() + scrollOffset - x) / slotWidth);
        if (index < 0 || index >= items.size()) {
            if (!alwaysEnsureSelection) {
                select(-1, true);
            }
            return;
        }
        playSound();
        float barWidth = (slotWidth * 0.7f) / Math.max(1, seriesCount);
        int series = (int) ((x - (slotRight(index) - slotWidth * 0.85f)) / barWidth);
        series = Math.max(0, Math.min(seriesCount - 1, series));
        if (clickListener != null) {
            clickListener.onClickItem(items.get(index), series);
        } else {
            select(index, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() && gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        paint.setColor(graphAreaBackground);
        canvas.drawRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom, paint);
        canvas.save();
        canvas.clipRect(getPaddingLeft(), top, getWidth() - getPaddingRight(), bottom);
        float barWidth = (slotWidth * 0.7f) / Math.max(1, seriesCount);
        for (int i = 0; i < items.size(); i++) {
            float left = slotRight(i) - slotWidth;
            if (left > getWidth() || left + slotWidth < 0) {
                continue;
            }
            if (i == selected) {
                paint.setColor(Color.argb(0x40, 0xff, 0xff, 0xff));
                canvas.drawRect(left, top, left + slotWidth, bottom, paint);
            }
            double[] series = items.get(i).series;
            for (int s = 0; s < series.length; s++) {
                float height = maxValue <= 0 ? 0f : (float) (series[s] / maxValue) * (bottom - top) * growth;
                float x = left + slotWidth * 0.15f + s * barWidth;
                paint.setColor(palette[s]);
                canvas.drawRect(x, bottom - height, x + barWidth, bottom, paint);
            }
        }
        canvas.restore();
    }

    private void loadSound() {
        if (soundRes != 0 && soundPool == null) {
            //noinspection deprecation
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            soundId = soundPool.load(getContext(), soundRes, 1);
        }
    }

    private void playSound() {
        loadSound();
        if (soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
        }
    }

    private void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseSound();
        super.onDetachedFromWindow();
    }
}
