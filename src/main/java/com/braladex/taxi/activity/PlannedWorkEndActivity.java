package com.braladex.taxi.activity;

/** Asks when the driver plans to end work, before they go on line. */
public class PlannedWorkEndActivity extends PlainActivity {
}
