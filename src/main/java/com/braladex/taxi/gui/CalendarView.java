package com.braladex.taxi.gui;

import android.content.Context;
import android.util.AttributeSet;

import utils.DateUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** A month calendar that reports a tap on a day that carries an event. */
public class CalendarView extends android.widget.CalendarView {

    public interface OnEventClickedListener {
        void onEventClicked(Calendar dateClicked);
    }

    private final Set<Long> eventDays = new HashSet<Long>();
    private OnEventClickedListener listener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDateChangeListener((view, year, month, day) -> {
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(year, month, day);
            if (listener != null && eventDays.contains(date.getTimeInMillis())) {
                listener.onEventClicked(date);
            }
        });
    }

    public void setCurrentDate(Calendar date) {
        setDate(date.getTimeInMillis());
    }

    /** Marks the day that the time falls on. */
    public void addEvent(long time) {
        eventDays.add(DateUtils.startOfDay(new java.util.Date(time)).getTime());
    }

    public void setOnEventClickedListener(OnEventClickedListener listener) {
        this.listener = listener;
    }
}
