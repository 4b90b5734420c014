/*
 * Lists the interval choices for the temporary order held in App.state and sends the chosen
 * interval for that order over tcpClient. start passes the allowFree flag through the intent. The
 * screen closes itself when not connected or when no temporary order exists. Replies arrive as
 * type-11 events. onMessage applies the order, makes it current, drops it from the available
 * orders and opens the main activity. handleMessage opens Regions for listed statuses or error
 * code 39. Both handlers call resetOrderState.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Dialogs;
import core.Order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.network.Event;

import com.braladex.taxi.R;

public class Interval extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    ArrayAdapter<String> adapter;
    /**
     * Read from the "allowFree" extra (false when absent) and sent unchanged with every interval
     * request.
     */
    private boolean allowFree;

    private void updateAdapter() {
        // Title positions must line up with App.state.intervals, because onItemClick uses the
        // clicked position as an index into that array.
        adapter = new ArrayAdapter<>(this, R.layout.list_item, App.state.getIntervalTitles());
        listView.setAdapter(adapter);
    }

    @Override
    public boolean handleMessage(Event event) {
        super.handleMessage(event);
        if (event.type == 11) {
            Order order = App.state.getTmpOrder();
            if (order == null) return true;
            int status = order.status;
            // Error code 39 redirects whatever the status is. The redirect to Regions starts
            // before the payment state is reset below.
            if (status == 12 || status == 13 || status == 18 || status == 16 || status == 17 || status == 22 || status == 23
                    || event.errorCode == 39) {
                Regions.start(this);
            }
            resetOrderState(order);
        }
        // Returns true on every path, including when no temporary order exists.
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.state.connected == false) {
            onBackPressed();
            // Returning here skips setContentView and the listener setup, so the activity only
            // finishes.
            return;
        }

        setContentView(R.layout.list);
        listView = (ListView) findViewById(R.id.list_view);

        Intent intent = getIntent();
        if (intent != null) {
            allowFree = intent.getBooleanExtra("allowFree", false);
        }
        updateAdapter();
        listView.setOnItemClickListener(this);
    }

    public static void start(Activity activity, boolean allowFree) {
        Intent intent = new Intent(activity, Interval.class);
        intent.putExtra("allowFree", allowFree);
        activity.startActivity(intent);
    }


    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Order orderTmp = App.state.getTmpOrder();
        if (orderTmp == null) {
            onBackPressed();
            return;
        }

        // When the driver state is 0, driver state 1 is sent before the interval request.
        if (App.state.status == 0) {
            App.tcpClient.sendDriverState(1);
        }

        // For example, tapping the third row sends App.state.intervals[2].
        int interval = App.state.intervals[position];
        if (App.state.getTmpOrder() == null) {
            Dialogs.showError(this, "Не задан Program.Data.TmpOrder");
            return;
        }
        App.tcpClient.sendOrderInterval(App.state.getTmpOrder(), interval, allowFree);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen when the temporary order has been cleared while the screen was in the
        // background.
        if (App.state.getTmpOrder() == null) {
            onBackPressed();
        }
    }

    /**
     * Clears the pending payment or purchase for the given order state and ends paymentInProgress.
     * Other states leave both untouched. State 20 clears the purchase here even though handleMessage
     * does not redirect on it.
     */
    private void resetOrderState(Order order) {
        switch (order.status) {
            case 12:
            case 16:
            case 17:
            case 22:
                App.state.pendingPayment = null;
                App.state.paymentInProgress = false;
                break;
            case 13:
            case 23:
            case 18:
            case 20:
                App.state.setPendingPurchase(null);

                App.state.paymentInProgress = false;
        }
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        Order order = App.state.getTmpOrder();
        if (order == null) return;
        switch (event.type) {
            case 1:
                updateAdapter();
                break;
            case 11:
                resetOrderState(order);
                // Work mode is set to true here. MainInet sets it to false before opening Regions.
                App.tcpClient.setWorkMode(true);
                applyOrder(order);

                // Replaces the current order only when none exists or it has the same id, so a
                // different order already in progress is kept.
                if (App.state.currentOrder == null || App.state.currentOrder.id == order.id) {
                    App.state.setCurrentOrder(order);
                }
                if (App.state.availableOrders != null) {
                    App.state.removeOrder(order.id, App.state.availableOrders);
                }
                // The target class comes from App, not a fixed class.
                Intent intent = new Intent(this, App.getMainActivityClass());
                startActivity(intent);
        }

    }

}
