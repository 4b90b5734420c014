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

import res.IdRes;
import res.LayoutIds;

public class Interval extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    ArrayAdapter<String> adapter;
    private boolean allowFree;

    private void update_adapter() {
        adapter = new ArrayAdapter<>(this, LayoutIds.list_item, App.data.getIntervalTitles());
        listView.setAdapter(adapter);
    }

    @Override
    public boolean handleEvent(Event event) {
        super.handleEvent(event);
        // For type 11, these order states or event code 39 send the user back to region selection.
        // Payment flags are cleared in either case.
        if (event.type == 11) {
            Order order = App.data.getTmpOrder();
            if (order == null) return true;
            int state = order.state;
            if (state == 12 || state == 13 || state == 18 || state == 16 || state == 17 || state == 22 || state == 23
                    || event.code == 39) {
                Regions.show(this);
            }
            resetOrderState(order);
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a connection no interval can be sent, so the screen closes right away.
        if (App.data.connected == false) {
            onBackPressed();
            return;
        }

        setContentView(LayoutIds.list);
        listView = (ListView) findViewById(IdRes.list_view);

        Intent intent = getIntent();
        if (intent != null) {
            allowFree = intent.getBooleanExtra("allowFree", false);
        }
        update_adapter();
        listView.setOnItemClickListener(this);
    }

    public static void start(Activity activity, boolean allowFree) {
        Intent intent = new Intent(activity, Interval.class);
        intent.putExtra("allowFree", allowFree);
        activity.startActivity(intent);
    }


    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Order orderTmp = App.data.getTmpOrder();
        if (orderTmp == null) {
            onBackPressed();
            return;
        }

        // A driver in state 0 is moved to state 1 before the interval is sent.
        if (App.data.state == 0) {
            App.server.sendDriverState(1);
        }

        // intervals is indexed in step with getIntervalTitles(), which the adapter was built from,
        // so a list position maps directly to an interval.
        int sTime = App.data.intervals[position];
        if (App.data.getTmpOrder() == null) {
            Dialogs.showError(this, "Не задан Program.Data.TmpOrder");
            return;
        }
        App.server.sendOrderInterval(App.data.getTmpOrder(), sTime, allowFree);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.data.getTmpOrder() == null) {
            onBackPressed();
        }
    }

    /**
     * Clears the pending payment or purchase for the given order state and ends paymentInProgress.
     * Other states leave both untouched. State 20 clears the purchase here even though handleEvent
     * does not redirect on it.
     */
    private void resetOrderState(Order order) {
        switch (order.state) {
            case 12:
            case 16:
            case 17:
            case 22:
                App.data.pendingPayment = null;
                App.data.paymentInProgress = false;
                break;
            case 13:
            case 23:
            case 18:
            case 20:
                App.data.setPendingPurchase(null);

                App.data.paymentInProgress = false;
        }
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        Order order = App.data.getTmpOrder();
        if (order == null) return;
        // Type 1 rebuilds the interval titles. Type 11 accepts the order and opens the main
        // screen.
        switch (event.type) {
            case 1:
                update_adapter();
                break;
            case 11:
                resetOrderState(order);
                App.server.setWorkMode(true);
                applyOrder(order);

                // The current order is replaced only when there is none or it is this same order,
                // so a different active order is kept.
                if (App.data.getCurrentOrder() == null || App.data.getCurrentOrder().id == order.id) {
                    App.data.setCurrentOrder(order);
                }
                if (App.data.availableOrders != null) {
                    App.data.removeOrder(order.id, App.data.availableOrders);
                }
                Intent intent = new Intent(this, App.getMainActivityClass());
                startActivity(intent);
        }

    }

}
