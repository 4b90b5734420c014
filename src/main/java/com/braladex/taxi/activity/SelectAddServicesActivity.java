package com.braladex.taxi.activity;

/** The additional services offered with an order; opened with a mode and an orderId. */
public class SelectAddServicesActivity extends PlainActivity {
}
