/*
 * Shows the title and full address of the order whose id is in App.state.selectedOrderId, read
 * once when the screen is created.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.braladex.taxi.R;

import core.App;
import core.Order;

/** Shows the order App.state.selectedOrderId names. */
public class ReviewOrder extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ReviewOrder.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_screen);
        Order order = App.state.findOrder(App.state.selectedOrderId);
        if (order == null) {
            // If the order is gone, the screen closes before any text is set; later changes to the
            // order are not shown.
            finish();
            return;
        }
        ((TextView) findViewById(R.id.plain_text)).setText(order.getTitle() + "\n" + order.getFullAddress());
    }
}
