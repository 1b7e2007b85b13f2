/*
 * Implements a bottom sheet that slides a drag view, with ViewDragHelper, between a collapsed
 * position (only the header shows at the bottom) and an anchor point 80% of the padded height
 * above the bottom. The intercept and touch handlers decide whether a gesture scrolls the event
 * list or drags the panel. DragCallback clamps every position and forwards it to
 * updateLayoutForHeight, which fades the header and overlay, resizes the views, notifies
 * PanelListeners and flips the expanded flag at either end. setEvents turns raw events into list
 * items and per-timestamp byte totals for the graph; showLoading resets both. The expanded flag
 * survives state save and restore.
 */
package com.dradator.datasharing.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradator.datasharing.AppPreferences;
import com.dradator.datasharing.R;
import com.dradator.datasharing.providers.Event;
import com.dradator.datasharing.providers.RealtimeStats;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.util.DataFormatter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class DayEventsLayout extends FrameLayout {
    /**
     * The only child ViewDragHelper may capture; its top decides every other view's size and
     * alpha.
     */
    private View dragView;
    private View overlay;
    private View headerLayout;
    private View header;
    private TextView headerCollapsed;
    private TextView headerExpanded;
    private DayEventsGraphView detailedGraph;
    private RecyclerView eventsList;
    private View loadingPrimary;
    private View loadingSecondary;
    private View emptyView;
    private boolean hasSimCardSupport;
    private EventLogAdapter adapter;

    private ViewDragHelper dragHelper;
    /**
     * Drag view height at ACTION_DOWN; on release, a change within touch slop counts as no
     * vertical movement.
     */
    private float dragStartHeight;
    private float lastY;
    private float downX;
    private float downY;
    private long touchDownTime;
    /**
     * -1 when the last move kept or increased y (finger going down), 1 when it went up; it picks
     * the release target after a long drag.
     */
    private int scrollDirection;
    private int tapTimeoutMs;
    private boolean touchStartedInHeader;
    /**
     * computeScroll keeps settling only while this is true; expand, collapse and moves of a
     * gesture begun in the header set it.
     */
    private boolean pendingSettle;
    private final List<PanelListener> listeners = new ArrayList<>();

    /**
     * Changed only when updateLayoutForHeight reaches an end position, and on state restore.
     */
    private boolean expanded;

    /**
     * Running sum of the list's vertical scroll deltas; above 0 means the list is scrolled away
     * from its top. Reset to 0 whenever setEvents installs a new adapter.
     */
    private int scrollOffset;
    /**
     * Shapes the overlay fade so it darkens slowly at first, then faster as the panel opens.
     */
    private final AccelerateInterpolator interpolator = new AccelerateInterpolator();

    public DayEventsLayout(Context context) {
        super(context);
        initDragHelper();
    }

    public DayEventsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public DayEventsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper();
    }

    private void initDragHelper() {
        // Sensitivity 1f keeps the helper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        // A release at most 80 ms after ACTION_DOWN counts as a tap.
        tapTimeoutMs = 80;
    }

    public void addListener(PanelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PanelListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        dragView = findViewById(R.id.drag_view);
        overlay = findViewById(R.id.overlay);
        headerLayout = findViewById(R.id.header_layout);
        int headerColor = AppPreferences.isAppDarkTheme(getContext()) ? R.color.blue_700_dark : R.color.blue_700;
        headerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), headerColor));
        header = findViewById(R.id.header);
        headerCollapsed = findViewById(R.id.header_collapsed);
        headerExpanded = findViewById(R.id.header_expanded);
        detailedGraph = findViewById(R.id.detailed_graph);
        FrameLayout graphFrame = findViewById(R.id.graph_frame);
        graphFrame.setBackgroundColor(ContextCompat.getColor(getContext(), headerColor));
        eventsList = findViewById(R.id.events);
        loadingPrimary = findViewById(R.id.loading1);
        loadingSecondary = findViewById(R.id.loading2);
        emptyView = findViewById(R.id.empty);

        // Starts in the collapsed look: no overlay, transparent header background, collapsed title
        // shown.
        overlay.setAlpha(0);
        headerLayout.getBackground().setAlpha(0);
        headerCollapsed.setAlpha(1);
        headerExpanded.setAlpha(0);

        eventsList.setLayoutManager(new LinearLayoutManager(getContext()));
        eventsList.setHasFixedSize(true);
        // Feeds scrollOffset, which onInterceptTouchEvent uses to leave gestures to a scrolled
        // list.
        eventsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
            }
        });

        // Must follow the lookups above, since showLoading uses the graph, the list and the
        // loading and empty views.
        showLoading();

        // 4 dp in pixels, e.g. 8 px at density 2, lifting the header above the list.
        float depth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        ViewCompat.setElevation(headerLayout, depth);
    }

    /**
     * The flag is stored so adapters built later by setEvents or showLoading get it as well.
     */
    public void setHasSimCardSupport(boolean hasSimCardSupport) {
        this.hasSimCardSupport = hasSimCardSupport;
        if (adapter != null) {
            adapter.setShowSimCard(hasSimCardSupport);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final float x = ev.getX();
        final float y = ev.getY();

        boolean interceptTap = false;
        try {
            // Called on every event so the helper tracks the gesture; when it throws, the tap flag
            // stays false.
            interceptTap = dragHelper.shouldInterceptTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignore
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragStartHeight = dragView.getHeight();
                touchDownTime = System.currentTimeMillis();
                // A press inside the list goes to the list, not the panel.
                if (isPointInView(eventsList, x, y)) {
                    return false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float adx = Math.abs(x - downX);
                float ady = Math.abs(y - downY);
                int slop = dragHelper.getTouchSlop();
                // Inside the list, the list keeps the gesture when the finger moved up or stayed
                // at its start while the list is at its top, or whenever the list is scrolled.
                // Only a downward pull from the list's top falls through to the panel.
                if (isPointInView(eventsList, x, y) && ((y <= downY && scrollOffset <= 0) || scrollOffset > 0)) {
                    dragHelper.cancel();
                    return false;
                } else if (ady < slop && adx > ady) {
                    dragHelper.cancel();
                    return false;
                }
                break;
        }

        // While collapsed every gesture is taken; while expanded only one the helper wants that
        // lies in the header.
        return !expanded || (interceptTap && isPointInView(headerLayout, x, y));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            dragHelper.processTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            dragHelper.cancel();
            return false;
        }

        final int action = ev.getActionMasked();
        final float x = ev.getX();
        final float y = ev.getY();

        boolean beforeDragStart;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // When expanded, any touch counts as a header drag, so the release logic below
                // applies.
                touchStartedInHeader = expanded || isPointInView(headerLayout, x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                // Record if drag needs to perform settle animation
                pendingSettle = touchStartedInHeader;
                // Compares with the previous move's y; lastY is not reset on DOWN, so the first
                // move compares with the prior gesture's last y.
                scrollDirection = (lastY - y <= 0) ? -1 : 1;
                lastY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Picks a target on release. With height 1000, no padding and header 100: anchor
                // 200, collapsed 900, default target 200. A tap while collapsed goes to 900. A
                // slow touch moving under 200 px while collapsed goes to 200. A move of 200 px or
                // more that changed the height beyond slop goes to 900 if it last moved down, else
                // 200. A short move while expanded stays at 200.
                if (touchStartedInHeader) {
                    final int dragLayoutHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
                    final int anchorPoint = this.getHeight() - this.getPaddingBottom() - (int) (dragLayoutHeight * 0.8);
                    final int collapsedTopMargin = this.getHeight() - this.getPaddingBottom() - header.getHeight();
                    boolean isTap = (System.currentTimeMillis() - touchDownTime <= tapTimeoutMs);
                    boolean isWithinHeader = Math.abs(downY - y) < (header.getHeight() * 2);
                    boolean hasNoVerticalMovement = Math.abs(dragStartHeight - dragView.getHeight()) <= dragHelper.getTouchSlop();
                    int targetHeight = anchorPoint;
                    if (isTap || !isWithinHeader || expanded) {
                        if (!isWithinHeader && !hasNoVerticalMovement) {
                            targetHeight = scrollDirection == -1 ? collapsedTopMargin : anchorPoint;
                        } else if (!expanded) {
                            targetHeight = collapsedTopMargin;
                        }
                    }
                    dragHelper.smoothSlideViewTo(dragView, dragView.getLeft(), targetHeight);
                    ViewCompat.postInvalidateOnAnimation(this);
                    // The slide is driven from computeScroll, so this event is not consumed
                    // further.
                    return false;
                }
                break;
        }

        // The gesture is kept only while it stays over the drag view and began in the header.
        beforeDragStart = dragHelper.isViewUnder(dragView, (int) x, (int) y);
        boolean wantTouchEvents = beforeDragStart && touchStartedInHeader;
        return wantTouchEvents;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child gets the parent's own specs; this view always takes the full spec sizes,
        // whatever its children measure.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0), resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the expanded flag is kept; the drag position is rebuilt from it on restore.
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.expanded = this.isExpanded();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        // Hands the wrapped parent state back before restoring this view's own flag.
        super.onRestoreInstanceState(savedState.getSuperState());

        expanded = savedState.expanded;

        // Runs on the next animation frame instead of during restore. It then slides to the saved
        // end and tells listeners the saved state.
        ViewCompat.postOnAnimation(this, new Runnable() {
            @Override
            public void run() {
                if (expanded)
                    expand();
                else
                    collapse();
                dispatchExpandState(expanded);
            }
        });
    }

    @Override
    public void computeScroll() {
        // Each step of a smooth slide moves the drag view, which calls onViewPositionChanged and
        // so updateLayoutForHeight.
        if (pendingSettle && dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Converts the local point to screen coordinates by adding this view's screen offset, e.g.
     * (10, 50) in a view at (0, 300) becomes (10, 350). Right and bottom edges are exclusive.
     */
    private boolean isPointInView(View view, float x, float y) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        int[] myLocation = new int[2];
        getLocationOnScreen(myLocation);

        x += myLocation[0];
        y += myLocation[1];

        return x >= viewLocation[0] && x < viewLocation[0] + view.getWidth() &&
                y >= viewLocation[1] && y < viewLocation[1] + view.getHeight();
    }

    private void dispatchExpandState(boolean expanded) {
        for (PanelListener listener : listeners) {
            if (expanded) {
                listener.onExpanded();
            } else {
                listener.onCollapsed();
            }
        }
    }

    private void dispatchSlide(float top) {
        for (PanelListener listener : listeners) {
            listener.onSlide(top);
        }
    }

    /**
     * Here anchorPoint is the collapsed top (900 with height 1000 and header 100). Above 800 the
     * header is fully shown and the overlay alpha is the interpolated 0.9 minus top/900. At top
     * 200 that is 0.678, giving about 0.46.
     */
    private void updateLayoutForHeight(int top) {
        final int anchorPoint = this.getHeight() - this.getPaddingBottom() - header.getHeight();

        if (top < anchorPoint - header.getHeight()) { // top header bar is shown
            headerLayout.getBackground().setAlpha(255);
            headerExpanded.setAlpha(1);
            headerCollapsed.setAlpha(0);
            float a = 0.9f - (float) top / anchorPoint;
            float alpha = interpolator.getInterpolation(a);
            overlay.setAlpha(alpha);
            final int dragLayoutHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
            final int anchorPointNew = this.getHeight() - this.getPaddingBottom() - (int) (dragLayoutHeight * 0.8);
            // Reaching the 80% anchor (top 200 above) while collapsed sends onExpanded instead of
            // onSlide and sets expanded.
            if (expanded || anchorPointNew != top) {
                dispatchSlide(this.getHeight() - top);
            } else {
                dispatchExpandState(true);
                expanded = true;
            }
        } else {
            // Between 800 and 900 the header cross-fades. At top 850, offsetH is 50 and offset
            // 0.5, so background alpha is 255 - 127 = 128 and both titles are at 0.5.
            int delta = header.getHeight();
            int offsetH = Math.abs(anchorPoint - header.getHeight() - top);
            float offset = (float) offsetH / delta;
            headerLayout.getBackground().setAlpha(255 - offsetH * 255 / delta);
            headerExpanded.setAlpha(1f - offset);
            headerCollapsed.setAlpha(offset);
            overlay.setAlpha(0);
            // At the collapsed end (offset 1) while expanded, onCollapsed is sent instead of
            // onSlide and expanded is cleared.
            if (!expanded || offset != 1) {
                dispatchSlide(this.getHeight() - top);
            } else {
                dispatchExpandState(false);
                expanded = false;
            }
        }
        // The drag view fills from top to bottom and the overlay covers what is above, e.g. top
        // 200 gives 800 and 200.
        dragView.getLayoutParams().height = this.getHeight() - top;
        overlay.getLayoutParams().height = top;
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Slides to the 80% anchor, e.g. to top 200 when the height is 1000 with no padding; expanded
     * changes only when updateLayoutForHeight sees that top.
     */
    public void expand() {
        pendingSettle = true;
        final int dragLayoutHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        final int anchorPoint = this.getHeight() - this.getPaddingBottom() - (int) (dragLayoutHeight * 0.8);
        dragHelper.smoothSlideViewTo(dragView, dragView.getLeft(), anchorPoint);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Slides back so only the header, header.getHeight() tall, stays visible above the bottom
     * padding.
     */
    public void collapse() {
        pendingSettle = true;
        final int anchorPoint = this.getHeight() - this.getPaddingBottom() - header.getHeight();
        dragHelper.smoothSlideViewTo(dragView, dragView.getLeft(), anchorPoint);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * The pair's first list feeds the list items and the second the graph totals. A span of -1 or
     * no items shows the empty view.
     */
    public void setEvents(long spanMillis, Pair<List<Event>, List<RealtimeStats>> events) {
        List<EventLogAdapter.EventLogItem> items = buildItems(events);
        LongSparseArray<Long> limits = buildLimits(events);

        detailedGraph.setData(spanMillis, limits);
        adapter = new EventLogAdapter(getContext(), items, hasSimCardSupport);
        eventsList.setAdapter(adapter);

        emptyView.setVisibility(spanMillis != -1 && !items.isEmpty() ? View.GONE : View.VISIBLE);
        loadingPrimary.setVisibility(View.GONE);
        loadingSecondary.setVisibility(View.GONE);
        scrollOffset = 0;
    }

    public void showLoading() {
        // A span of -1 with no limits is the graph's empty input, matching the empty adapter
        // below.
        detailedGraph.setData(-1, null);
        adapter = new EventLogAdapter(getContext(), new ArrayList<>(), hasSimCardSupport);
        eventsList.setAdapter(adapter);

        emptyView.setVisibility(View.GONE);
        loadingPrimary.setVisibility(View.VISIBLE);
        loadingSecondary.setVisibility(View.VISIBLE);
    }

    /**
     * Events are walked in order. Type 0 sets both flags and type 1 sets only hasStop. Type 0 is
     * skipped while hasStart, and types 1 to 3 are skipped after a type 1 until the next type 0.
     * E.g. 0,0,2,1,2,0 keeps 0,2,1,0. Type 4 never becomes an item.
     */
    private List<EventLogAdapter.EventLogItem> buildItems(Pair<List<Event>, List<RealtimeStats>> events) {
        // Indexed by event type, it gives the fallback description when the event has no title.
        String[] eventList = getResources().getStringArray(R.array.tether_events_descriptions);
        DateTimeFormatter format;
        if (DateFormat.is24HourFormat(getContext())) {
            format = DateTimeFormat.forPattern("H:mm");
        } else {
            format = DateTimeFormat.forPattern("h:mm a");
        }
        format.withLocale(AndroidHelper.getConfiguredLocale(getContext()));

        List<EventLogAdapter.EventLogItem> items = new ArrayList<>();

        boolean hasStop = false;
        boolean hasStart = false;
        int expectStatsIndex = -1;
        for (Event event : events.first) {
            if (hasStart && event.event == 0 || hasStop && !hasStart && (event.event == 2 || event.event == 3 || event.event == 1)) {
                continue;
            }
            if (event.event == 0) {
                hasStart = true;
                hasStop = true;
            } else if (event.event == 1) {
                hasStart = false;
                hasStop = true;
            }
            EventDetails details = parseEventInfo(event);
            if (event.event != 4) {
                EventLogAdapter.EventLogItem item = new EventLogAdapter.EventLogItem();
                item.type = event.event;
                item.mac = details.mac;
                item.desc = TextUtils.isEmpty(details.title) ? eventList[event.event] : details.title;
                item.datetime = format.print(event.date.getTime());
                item.ifaceType = details.ifaceType;
                item.simCardSlot = details.subId;
                items.add(item);

                if (event.event == 1) {
                    // Only a type 1 item directly before a type 4 receives its stats; any other
                    // item breaks the link.
                    expectStatsIndex = items.size() - 1;
                } else {
                    expectStatsIndex = -1;
                }
            } else if (expectStatsIndex != -1) {
                // This drop only happens when the awaiting item is the very first one. The flags
                // are then reset as if a type 1 entry had been seen, so type 1, 2 and 3 entries
                // keep being skipped until the next type 0, and no later type 4 entry waits for the
                // removed item.
                if (details.ifaceType == 0 && details.timeText == null && expectStatsIndex == 0) { // remove initial stop event with empty stats
                    items.remove(0);
                    hasStart = false;
                    hasStop = true;
                    expectStatsIndex = -1;
                } else {
                    items.get(expectStatsIndex).statsTime = details.timeText;
                    items.get(expectStatsIndex).statsRx = details.rxText;
                    items.get(expectStatsIndex).statsTx = details.txText;
                    items.get(expectStatsIndex).simCardSlot = details.subId;
                }

            }
        }

        return items;
    }

    /**
     * Sums stats per timestamp. Mode 0 counts only received bytes, others add sent bytes too. E.g.
     * two entries at one time with rx 100, tx 50 and rx 30, tx 20 give 130 in mode 0 and 200
     * otherwise.
     */
    private LongSparseArray<Long> buildLimits(Pair<List<Event>, List<RealtimeStats>> events) {
        int mode = AppPreferences.getDataUsageMode(getContext());
        LongSparseArray<Long> limits = new LongSparseArray<>();
        for (RealtimeStats s : events.second) {
            final long key = s.date.getTime();
            Long val = limits.get(key);
            if (val == null) {
                val = 0L;
            }
            Long newVal;
            if (mode == 0) {
                newVal = val + s.rxBytes;
            } else {
                newVal = val + s.rxBytes + s.txBytes;
            }
            limits.put(key, newVal);
        }
        return limits;
    }

    /**
     * Starts from defaults (iface 0, empty title and mac, unknown data and time texts, sub id 1).
     * It then reads the JSON message: device fields for types other than 4, stats fields for type
     * 4, and sub_id for both. Any exception keeps whatever was set before it, e.g. a missing mac
     * leaves every default.
     */
    private EventDetails parseEventInfo(Event event) {
        EventDetails details = new EventDetails();
        details.ifaceType = 0;
        details.title = "";
        details.mac = "";
        details.rxText = getResources().getString(R.string.unknown_limit_data_value);
        details.txText = getResources().getString(R.string.unknown_limit_data_value);
        details.timeText = getResources().getString(R.string.unknown_limit_time_value);

        if (!TextUtils.isEmpty(event.message)) {
            try {
                JsonObject json = new JsonParser().parse(event.message).getAsJsonObject();
                if (event.event != 4) {
                    details.mac = json.get("mac").getAsString();
                    if (json.has("iface")) {
                        details.ifaceType = json.get("iface").getAsInt();
                    }
                    String hostname = null;
                    if (json.has("hostname")) {
                        if (!json.get("hostname").isJsonNull()) {
                            hostname = json.get("hostname").getAsString();
                        }
                    }
                    String display_name = null;
                    if (json.has("display_name")) {
                        if (!json.get("display_name").isJsonNull()) {
                            display_name = json.get("display_name").getAsString();
                        }
                    }

                    // A non-empty display_name wins over the hostname; with neither, the title
                    // stays empty and buildItems uses the type description.
                    if (!TextUtils.isEmpty(display_name)) {
                        details.title = display_name;
                    } else if (!TextUtils.isEmpty(hostname)) {
                        details.title = hostname;
                    }
                } else {
                    if (json.has("rx")) {
                        details.rxText = DataFormatter.formatLimit(getContext(), json.get("rx").getAsLong());
                    }
                    if (json.has("tx")) {
                        details.txText = DataFormatter.formatLimit(getContext(), json.get("tx").getAsLong());
                    }
                    if (json.has("time")) {
                        long time = json.get("time").getAsLong();
                        // More than 172,800,000 ms (48 hours) is treated as empty stats; a null
                        // timeText with iface 0 is the case buildItems may drop.
                        if (time > 172800000L) { // more than 2 days
                            details.ifaceType = 0;
                            details.timeText = null;
                        } else {
                            details.timeText = AndroidHelper.formatDurationFull(getContext(), time);
                        }
                    }
                }
                if (json.has("sub_id")) {
                    details.subId = json.get("sub_id").getAsInt();
                }
            } catch (Exception e) {
                // malformed event info keeps the defaults
            }
        }
        return details;
    }

    /**
     * Carries parsed fields from parseEventInfo into buildItems.
     */
    private static class EventDetails {
        int ifaceType;
        String title;
        String mac;
        String rxText;
        String txText;
        String timeText;
        int subId = 1;
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the drag view can be captured, so touches elsewhere never start a drag.
            return dragView == child;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            final int dragLayoutHeight = DayEventsLayout.this.getHeight() - DayEventsLayout.this.getPaddingTop() - DayEventsLayout.this.getPaddingBottom();
            final int anchorPoint = DayEventsLayout.this.getHeight() - DayEventsLayout.this.getPaddingBottom() - (int) (dragLayoutHeight * 0.8);
            return Math.max(Math.min(top, DayEventsLayout.this.getHeight() - getPaddingBottom() - header.getHeight()), anchorPoint);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return DayEventsLayout.this.getHeight() - DayEventsLayout.this.getPaddingBottom() - header.getHeight();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            updateLayoutForHeight(top);
        }
    }

    /**
     * Carries only the expanded flag, as an int of 1 or 0.
     */
    static class SavedState extends BaseSavedState {
        boolean expanded;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: parent state first, then the flag.
            expanded = in.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(expanded ? 1 : 0);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * onSlide gets the drag view's visible height (this height minus its top), not the top itself.
     */
    public interface PanelListener {

        void onSlide(float top);

        void onExpanded();

        void onCollapsed();
    }
}
