package com.braladex.taxi.activity;

/** After an order is cancelled; opened with deferredFine. */
public class AfterCancelOrderActivity extends PlainActivity {
}
