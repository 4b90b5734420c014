/*
 * Shows the shared additional services in a ChoiceAdapter list and, when the button is pressed,
 * asks the server to cancel the order while sending the services in state 1 or 2. The button reads
 * the states from the same App.state.additionalServices objects the adapter was given. The screen
 * finishes itself when an event of type 98 arrives.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.braladex.taxi.R;

import app.network.Event;
import core.App;

/**
 * The additional services offered with an order; opened with a mode (2: the order is being
 * cancelled) and an orderId. Its button cancels the order with the services set to 1 or 2.
 */
public class SelectAddServicesActivity extends BaseActivity {
    private int orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_services);
        // With no orderId extra this is 0, and the cancel request is sent with 0.
        orderId = getIntent().getIntExtra("orderId", 0);
        ((ListView) findViewById(R.id.listView)).setAdapter(new ChoiceAdapter(this, App.state.additionalServices, 0));
        // Filters on the state held at tap time. For example, states 0, 1, 2, 3 on ids 4, 5, 6, 7
        // send {5, 6}.
        findViewById(R.id.actionButton).setOnClickListener(v -> App.tcpClient.sendCancelOrder(orderId,
                App.state.additionalServices.stream().filter(c -> c.state == 1 || c.state == 2).mapToInt(c -> c.id).toArray()));
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        // The cancel screen below closes itself once the order has gone.
        if (event.type == 98) {
            finish();
        }
    }
}
