/*
 * Shows the route of one order as a list of stop rows, with insertion rows between them when extra
 * stops are allowed, and lets the user send one request to add a stopover. The order id comes from
 * the launching Intent in onCreate, and refreshList rebuilds the rows from App.state on each
 * resume and after a click. A click on an unlocked row sends the request with the current location
 * status and, in some order states, the last fix accuracy. A message of type 88 closes the screen
 * through either onMessage or handleMessage.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Order;
import core.RouteInfo;

import app.network.Event;

import geo.LocationFix;

import geo.LocationStatus;

import com.braladex.taxi.R;

import util.AlertUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class StopoverActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    private StopoverAdapter adapter;

    /**
     * Set after the first request is sent and never cleared in this class, so later taps on the
     * same screen instance are ignored.
     */
    private boolean clickLocked;

    int orderId; // Идентификатор заказа, к которому добавляется остановка

    private void readOrderId(){
        try{
            Intent i = getIntent();
            if (i==null) return;
            // A missing extra leaves 0; when findOrder returns no order for that id, refreshList
            // closes the screen.
            orderId =i.getIntExtra("orderId",0);
        }catch(Exception e){
            AlertUtils.logException(e);
        }
    }

    private void refreshList(){
        Order order = App.state.findOrder(orderId);
        // The screen closes instead of showing a list when the order is gone or stopovers are
        // turned off for it.
        if (order==null || !order.stopoversEnabled){
            this.onBackPressed();
            return;
        }
        ArrayList <StopoverAdapter.StopoverItem> data = new ArrayList<>();
        boolean passed = false;
        // Walks the route from the end so passed can latch: once a point with passedTime set is
        // met, that point and every earlier one are locked and get no insertion rows. Example:
        // four points with point 1 passed give, after the reverse, rows 0, 1, insert(1), 2,
        // insert(2), 3, with only point 2 and the two insertion rows unlocked.
        for (int i=order.route.size()-1; i>=0; i--){
            RouteInfo.RoutePoint point = order.route.get(i);
            passed = passed || point.passedTime > 0;
            StopoverAdapter.StopoverItem item = new StopoverAdapter.StopoverItem();
            item.address = point.address;
            item.index = i; // индекс пункта маршрута
            // The first and last points are always locked, so the start and the destination can't
            // be picked.
            item.locked = passed || i == order.route.size()-1 || i==0;
            data.add(item);

            if (i > 0) {
                if (!passed && order.extraStopsAllowed) {
                    // строка для вставки новой остановки перед пунктом i
                    StopoverAdapter.StopoverItem separator = new StopoverAdapter.StopoverItem();
                    // An insertion row carries the index of the point just before the gap it
                    // stands for.
                    separator.index = i-1;
                    separator.address = "";
                    separator.details = "";
                    separator.insertion = true;
                    data.add(separator);
                }
            }
        }
        // Rows were added last point first; reversing puts them in route order.
        Collections.reverse(data);
        adapter =  new StopoverAdapter(this,data);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readOrderId();
        setContentView(R.layout.stopover);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        switch (msg.type) {
            case 88:
                this.onBackPressed();
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (clickLocked) return;
        StopoverAdapter.StopoverItem item = (StopoverAdapter.StopoverItem) parent.getItemAtPosition(position);

        if (item.locked) return; // заблокированные пункты не выбираются
        LocationStatus status = App.locator.getStatus();
        if (item.insertion && status.isEmpty()) {
            App.showMessage("Местоположение не определено. Для добавления остановки необходимы данные о текущем местоположении");
            return;
        }
        Order order = App.state.findOrder(orderId);
        if (order==null) {
            this.onBackPressed();
            return;
        }
        int accuracy =-1;
        // accuracy stays -1 unless the order status is 0, or 1 and confirmed, and a last fix exists.
        if (order.status==0||(order.status==1 && order.isConfirmed())) {
            LocationFix fix = App.locator.getLastFix();
            if (fix!=null)
                accuracy = fix.accuracy;
        }


        // item.index together with item.insertion tells the server whether an existing point was
        // picked or the gap after that point.
        App.tcpClient.addStopover(orderId, item.index, item.insertion, App.locator.getStatus(), accuracy);

        clickLocked = true;
        App.tcpClient.sendStatusReport(false);
        // Rebuilding may close the screen if the order has disappeared or stopovers were turned
        // off meanwhile.
        refreshList();
    }

    @Override
    public boolean handleMessage(Event msg) {
        super.handleMessage(msg);
        switch (msg.type) {
            case 88:
                this.onBackPressed();
                return false;
        }
        return false;
    }
}
