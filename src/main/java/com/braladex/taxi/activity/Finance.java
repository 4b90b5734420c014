package com.braladex.taxi.activity;

/** The driver's money. */
public class Finance extends PlainActivity {
}
