package com.braladex.taxi.activity;

/** A new order from the roadside: the route request in App.state. */
public class OrderOverview extends PlainActivity {
}
