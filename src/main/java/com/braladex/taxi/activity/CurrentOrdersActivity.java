/*
 * Lists current orders through an OrdersAdapter and redraws them once a second while the screen is
 * in the foreground. onResume refreshes at once, starts the one-second cycle and sends a status
 * report. onPause removes the pending callback, so no refresh runs while paused. Tapping an order
 * opens App's order activity class with the order's id as the "orderId" extra. Back clears the
 * current orders in App.state and goes to Regions instead of the previous screen.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Order;

import adapters.OrdersAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.braladex.taxi.R;

public class CurrentOrdersActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private OrdersAdapter ordersAdapter;
    private Handler handler = new Handler();
    /**
     * Each run refreshes and then posts itself again, so the cycle keeps going until onPause
     * removes it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshOrders();
            scheduleRefresh();
        }
    };

    public static void start(final Context context) {
        Intent intent = new Intent(context, CurrentOrdersActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance to the top and removes the
        // activities above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void scheduleRefresh() {
        handler.postDelayed(refreshRunnable, 1000);
    }

    private void refreshOrders() {
        ordersAdapter.refresh();
        listView.invalidateViews();
    }

    @Override
    public void onBackPressed() {
        App.state.resetCurrentOrders();
        Regions.start(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.current_orders_list);

        listView = findViewById(R.id.lv_current);
        ordersAdapter = new OrdersAdapter(this, true);
        listView.setAdapter(ordersAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = (Order) listView.getItemAtPosition(position);
        if(order==null)
            return;

        Intent intent = new Intent(this, App.getOrderActivityClass());
        intent.putExtra("orderId", order.id);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOrders();
        scheduleRefresh();
        App.tcpClient.sendStatusReport(false);
    }
}
