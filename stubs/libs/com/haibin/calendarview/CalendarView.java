// Stands in for CalendarView (com.haibin:calendarview, JitPack only): a plain view that keeps today,
// the month it shows and the marked (scheme) days, without drawing the month grid.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends FrameLayout {
    private final java.util.Calendar today = java.util.Calendar.getInstance();
    private final Map<String, Calendar> schemes = new HashMap<>();
    private int shownYear;
    private int shownMonth;
    private boolean monthViewScrollable = true;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shownYear = getCurYear();
        shownMonth = getCurMonth();
    }

    public int getCurYear() {
        return today.get(java.util.Calendar.YEAR);
    }

    /** 1..12. */
    public int getCurMonth() {
        return today.get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return today.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Marks the days of the map (keys Calendar.toString()), replacing the marks before. */
    public void setSchemeDate(Map<String, Calendar> mSchemeDates) {
        schemes.clear();
        schemes.putAll(mSchemeDates);
        invalidate();
    }

    /** Whether swiping may change the month; the buttons' scrollToPre/scrollToNext always do. */
    public void setMonthViewScrollable(boolean scrollable) {
        monthViewScrollable = scrollable;
    }

    public void scrollToPre() {
        if (--shownMonth < 1) {
            shownMonth = 12;
            shownYear--;
        }
        invalidate();
    }

    public void scrollToNext() {
        if (++shownMonth > 12) {
            shownMonth = 1;
            shownYear++;
        }
        invalidate();
    }
}
