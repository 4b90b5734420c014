package com.braladex.taxi.activity;

/** The shift timetable of servers older than 7.0.0.4022. */
public class DriverTimeTableOld extends PlainActivity {
}
