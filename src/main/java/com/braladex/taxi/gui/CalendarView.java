/*
 * Wraps the platform CalendarView so that each date change is passed to one optional listener as a
 * Calendar. The listener decides what the date means. addEvent keeps nothing, so event days leave
 * no trace.
 */
package com.braladex.taxi.gui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * A month calendar that reports every tapped day; its listener judges whether the day can be
 * chosen. The platform calendar draws no marks, so the days given to addEvent are not shown.
 */
public class CalendarView extends android.widget.CalendarView {

    public interface OnEventClickedListener {
        void onEventClicked(Calendar dateClicked);
    }

    private OnEventClickedListener listener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The month arrives zero-based, as the platform gives it, and is set unchanged.
        setOnDateChangeListener((view, year, month, day) -> {
            Calendar date = Calendar.getInstance();
            // Clearing first zeroes the hour, minute, second and millisecond. Without it the
            // Calendar keeps the current time of day.
            date.clear();
            date.set(year, month, day);
            if (listener != null) {
                listener.onEventClicked(date);
            }
        });
    }

    /**
     * Moves the shown and selected date to that moment.
     */
    public void setCurrentDate(Calendar date) {
        setDate(date.getTimeInMillis());
    }

    /** A day that carries an event; the platform calendar has no way to mark it. */
    public void addEvent(long time) {
    }

    /**
     * Only one listener is held: a new call replaces it, and null stops the reports.
     */
    public void setOnEventClickedListener(OnEventClickedListener listener) {
        this.listener = listener;
    }
}
