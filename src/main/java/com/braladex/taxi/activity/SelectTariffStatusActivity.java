package com.braladex.taxi.activity;

/** Chooses the status of the planned work interval; opened with its startHour and endHour. */
public class SelectTariffStatusActivity extends PlainActivity {
}
