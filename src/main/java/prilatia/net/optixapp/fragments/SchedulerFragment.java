/*
 * Draws a scrollable day timeline in a custom view and lets the user place a booking selection on
 * it, snapped to 15 minute steps. setup supplies the bookable window, the current selection,
 * existing bookings, duration limits and a callback, and derives the visible range rounded out to
 * whole hours. TimelineView reads the fragment's fields directly to draw and changes
 * selectionStart and selectionEnd on touch. Each change goes through notifyChange, which reports
 * the selection with the result of isValid. Before setup runs, the selection comes from the
 * instance argument and no callback is set.
 */
package prilatia.net.optixapp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.dataModels.SchedulerItemInfo;
import prilatia.net.optixapp.utilities.AppUtil;

/**
 * Day timeline for picking a booking: hour rows, existing bookings in grey, unavailable time
 * shaded, and a selection block that is moved by dragging (or tapping a free time) and resized by
 * dragging its lower edge, in 15 minute steps. Every change is reported with whether the selection
 * is bookable.
 */
public class SchedulerFragment extends Fragment {

    /**
     * Receives the selection in minutes of the day after setup and after every drag or tap that
     * changes it.
     */
    public interface SchedulerFragmentCallback {
        void selectionDidChange(int minutesStart, int minutesEnd, boolean valid);
    }

    private static final String ARG_START = "start_minutes";
    private static final int STEP = 15;

    private TimelineView timeline;
    /**
     * All values are minutes of the day. rangeStart..rangeEnd is what the timeline shows, and
     * netStart..netEnd is the bookable window, with time outside it shaded. Until setup runs, both
     * span the full day.
     */
    private int rangeStart = 0, rangeEnd = 24 * 60, netStart = 0, netEnd = 24 * 60;
    private int selectionStart, selectionEnd;
    /**
     * A maxMinutes of zero or less means there is no upper limit on duration.
     */
    private int minMinutes = STEP, maxMinutes;
    private List<SchedulerItemInfo> items = new ArrayList<>();
    private SchedulerFragmentCallback callback;

    /**
     * initialStartMinutes places the selection until setup() is called.
     */
    public static SchedulerFragment instance(int initialStartMinutes) {
        SchedulerFragment fragment = new SchedulerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_START, initialStartMinutes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // selectionEnd is still zero only when neither this code nor setup has set a selection.
        // That way a view recreated after setup keeps the current selection instead of resetting
        // it. The default duration is one hour.
        if (getArguments() != null && selectionEnd == 0) {
            selectionStart = getArguments().getInt(ARG_START);
            selectionEnd = selectionStart + 60;
        }
        ScrollView scrollView = new ScrollView(inflater.getContext());
        timeline = new TimelineView(inflater.getContext());
        scrollView.addView(timeline);
        return scrollView;
    }

    public int getStartTimeMinutes() {
        return selectionStart;
    }

    public int getDurationMinutes() {
        return selectionEnd - selectionStart;
    }

    /**
     * Shows the bookable range netStart..netEnd (minutes of the day) with the selection. With
     * showPrevious or showAfter, an hour before or after the range is shown too, shaded.
     */
    public void setup(int netStartMinutes, int netEndMinutes, int selectedStartMinutes, int selectedEndMinutes,
                      boolean showPrevious, boolean showAfter, List<SchedulerItemInfo> bookedItems,
                      int minBookingMinutes, int maxBookingMinutes, SchedulerFragmentCallback callback) {
        this.netStart = netStartMinutes;
        this.netEnd = netEndMinutes;
        this.selectionStart = selectedStartMinutes;
        // Forces at least one 15 minute step. For example, start 600 and end 590 gives an end of
        // 615.
        this.selectionEnd = Math.max(selectedEndMinutes, selectedStartMinutes + STEP);
        // The minimum duration is never below one step.
        this.minMinutes = Math.max(STEP, minBookingMinutes);
        this.maxMinutes = maxBookingMinutes;
        this.items = bookedItems == null ? new ArrayList<SchedulerItemInfo>() : bookedItems;
        this.callback = callback;
        // Rounds the earlier of window start and selection start down to the hour, subtracts an
        // optional hour, and stops at midnight. For example, netStart 570, selection 600 and
        // showPrevious give 540 - 60 = 480.
        rangeStart = Math.max(0, Math.min(netStart, selectionStart) / 60 * 60 - (showPrevious ? 60 : 0));
        // Rounds the later end up to the hour, adds an optional hour, and caps the result at
        // 24:00. For example, netEnd 1050 with showAfter gives 1080 + 60 = 1140.
        rangeEnd = Math.min(24 * 60, (Math.max(netEnd, selectionEnd) + 59) / 60 * 60 + (showAfter ? 60 : 0));
        // If the view already exists, it is remeasured for the new range and redrawn.
        if (timeline != null) {
            timeline.requestLayout();
            timeline.invalidate();
            // The offset is computed now with the new rangeStart but applied after layout, so the
            // scroll view knows the new height. It leaves 48dp of context above the selection and
            // is clamped at the top.
            final int y = timeline.yOf(selectionStart) - AppUtil.dpToPixel(48f);
            timeline.post(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) timeline.getParent()).smoothScrollTo(0, Math.max(0, y));
                }
            });
        }
        // Reports at once, so the caller learns the initial validity without any touch.
        notifyChange();
    }

    private boolean isValid() {
        int duration = selectionEnd - selectionStart;
        // The selection must lie inside the bookable window and be at least minMinutes long.
        if (selectionStart < netStart || selectionEnd > netEnd || duration < minMinutes) return false;
        if (maxMinutes > 0 && duration > maxMinutes) return false;
        for (SchedulerItemInfo item : items) {
            // This is a half-open overlap test, so bookings that only touch the selection do not
            // conflict. For example, booking 540..600 and selection 600..660 pass, because 600 >
            // 600 is false.
            if (item.startTimeMinutes < selectionEnd && item.endTimeMinutes > selectionStart) return false;
        }
        return true;
    }

    private void notifyChange() {
        if (callback != null) callback.selectionDidChange(selectionStart, selectionEnd, isValid());
    }

    /**
     * The scale is hourHeight pixels per 60 minutes, with y = 0 at rangeStart. The left labelWidth
     * pixels hold the hour labels, and all blocks span from there to the right edge.
     */
    private final class TimelineView extends View {

        private final int hourHeight = AppUtil.dpToPixel(64f);
        private final int labelWidth = AppUtil.dpToPixel(64f);
        private final int handle = AppUtil.dpToPixel(24f);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shade = new Paint();
        private final Paint booked = new Paint();
        private final Paint selection = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint selectionBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 0 means no drag (a tap), 1 means moving the whole selection, and 2 means resizing its
         * end.
         */
        private int dragMode;
        /**
         * The minutes between the touch point and selectionStart. Keeping this offset stops the
         * block jumping under the finger while it is moved.
         */
        private int dragOffset;

        TimelineView(Context context) {
            super(context);
            line.setColor(0x1F000000);
            text.setColor(ContextCompat.getColor(context, R.color.black_secondary));
            text.setTextSize(AppUtil.dpToPixelFloat(12f));
            shade.setColor(0x0F000000);
            booked.setColor(ContextCompat.getColor(context, R.color.black_quaternary));
            int primary = ContextCompat.getColor(context, R.color.colorPrimary);
            // The primary colour with its alpha replaced, so the selection block is translucent
            // over bookings and hour lines.
            selection.setColor((primary & 0x00FFFFFF) | 0x55000000);
            selectionBorder.setColor(primary);
            selectionBorder.setStyle(Paint.Style.STROKE);
            selectionBorder.setStrokeWidth(AppUtil.dpToPixelFloat(2f));
        }

        int yOf(int minutes) {
            // Integer pixel offset. For example, 90 minutes after rangeStart is one and a half
            // hourHeights down.
            return (minutes - rangeStart) * hourHeight / 60;
        }

        private int minutesAt(float y) {
            // The inverse of yOf, rounded to the nearest step. For example, a touch at 0.6
            // hourHeight is 36 minutes, which rounds to 30 minutes past rangeStart.
            return rangeStart + Math.round(y * 60f / hourHeight / STEP) * STEP;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height covers the whole range, and the extra pixel lets the last hour line at
            // yOf(rangeEnd) be drawn.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), yOf(rangeEnd) + 1);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            // Shades the part of the range before netStart and after netEnd. Each shaded rectangle
            // has zero height when the window reaches that edge of the range.
            canvas.drawRect(labelWidth, yOf(rangeStart), width, yOf(Math.max(rangeStart, netStart)), shade);
            canvas.drawRect(labelWidth, yOf(Math.min(rangeEnd, netEnd)), width, yOf(rangeEnd), shade);
            for (int minutes = rangeStart; minutes <= rangeEnd; minutes += 60) {
                int y = yOf(minutes);
                canvas.drawLine(labelWidth, y, width, y, line);
                // The text baseline sits one text size below the hour line, so each label appears
                // just under its line.
                canvas.drawText(AppUtil.timeString(getContext(), minutes), AppUtil.dpToPixelFloat(8f), y + text.getTextSize(), text);
            }
            for (SchedulerItemInfo item : items) {
                canvas.drawRect(labelWidth, yOf(item.startTimeMinutes), width, yOf(item.endTimeMinutes), booked);
            }
            // Fill and then outline of the same rectangle, drawn last so the selection stays above
            // the bookings.
            canvas.drawRect(labelWidth, yOf(selectionStart), width, yOf(selectionEnd), selection);
            canvas.drawRect(labelWidth, yOf(selectionStart), width, yOf(selectionEnd), selectionBorder);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int minutes = minutesAt(event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float top = yOf(selectionStart), bottom = yOf(selectionEnd);
                    // The lower-edge band is checked first and extends handle pixels on both
                    // sides. So a touch near the bottom resizes even when it is slightly outside
                    // the block.
                    if (event.getY() >= bottom - handle && event.getY() <= bottom + handle) {
                        dragMode = 2;
                    } else if (event.getY() >= top && event.getY() <= bottom) {
                        dragMode = 1;
                        dragOffset = minutes - selectionStart;
                    } else {
                        dragMode = 0;
                    }
                    // The enclosing ScrollView is kept from taking the gesture only while
                    // dragging, so a touch outside the block can still scroll the timeline.
                    getParent().requestDisallowInterceptTouchEvent(dragMode != 0);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragMode == 1) moveTo(minutes - dragOffset);
                    if (dragMode == 2) resizeTo(minutes);
                    return true;
                case MotionEvent.ACTION_UP:
                    // A touch that began outside the block moves the selection to start at the
                    // point where the finger lifted, keeping its duration. If the scroll view took
                    // over, a cancel arrives instead, and the default branch only releases the
                    // parent.
                    if (dragMode == 0) moveTo(minutes);
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
        }

        private void moveTo(int start) {
            int duration = selectionEnd - selectionStart;
            // Keeps the whole block inside the visible range with its duration unchanged. It is
            // not limited to the bookable window; isValid reports that instead.
            int clamped = Math.max(rangeStart, Math.min(start, rangeEnd - duration));
            // Small moves within one step change nothing, so nothing is redrawn or reported.
            if (clamped == selectionStart) return;
            selectionStart = clamped;
            selectionEnd = clamped + duration;
            invalidate();
            notifyChange();
        }

        private void resizeTo(int end) {
            // The end stays at least one step after the start and never goes past rangeEnd.
            int clamped = Math.max(selectionStart + STEP, Math.min(end, rangeEnd));
            if (clamped == selectionEnd) return;
            selectionEnd = clamped;
            invalidate();
            notifyChange();
        }
    }
}
