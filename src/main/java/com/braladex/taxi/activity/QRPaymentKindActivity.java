/*
 * A screen with no layout that forwards to QRCodeActivity and closes itself at once.
 */
package com.braladex.taxi.activity;

import android.content.Intent;
import android.os.Bundle;

import core.App;
import core.Order;

/** Hands the order (orderId) and its payment kind on to the QR code screen. */
public class QRPaymentKindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int orderId = getIntent().getIntExtra("orderId", 0);
        // A missing extra gives 0; if no order matches, nothing opens and the screen just
        // finishes.
        Order order = App.state.findOrder(orderId);
        if (order != null) {
            Intent intent = new Intent(this, QRCodeActivity.class);
            intent.putExtra("orderId", Integer.valueOf(orderId));
            intent.putExtra("paymentMethod", Integer.valueOf(order.paymentKind));
            startActivity(intent);
        }
        // Runs on both paths, so this screen never stays on the back stack.
        finish();
    }
}
