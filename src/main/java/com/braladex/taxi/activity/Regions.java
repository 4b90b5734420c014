/*
 * Work menu built from App.state: the region's name when known, the order count when there are
 * orders, and the settings row. The rows are rebuilt on resume and after every server reply. A
 * click is routed by comparing the clicked label, since row positions shift as rows come and go.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braladex.taxi.R;

import app.network.Event;
import core.App;

import java.util.ArrayList;

/**
 * The work screen: the driver's region (its subregions), their orders while they have some, and
 * their own settings. Rows go by label, since the first two come and go.
 */
public class Regions extends BaseActivity implements AdapterView.OnItemClickListener {
    private final ArrayList<String> titles = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    /** Brings the running screen to the front, closing those above it. */
    public static void start(Context context) {
        Intent intent = new Intent(context, Regions.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance lower in the stack and closes the
        // screens above it, instead of opening a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        adapter = new ArrayAdapter<String>(this, R.layout.list_item, titles);
        ListView list = findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        // Any reply may change the region or the orders, so the rows are rebuilt each time one
        // arrives.
        refresh();
    }

    private void refresh() {
        // With a region and two orders, the rows become the region name, "Мои заказы (2)" and "Мои
        // настройки"; with neither, only the settings row remains.
        titles.clear();
        if (App.state.regionInfo != null) {
            titles.add(App.state.regionInfo.name);
        }
        if (!App.state.orders.isEmpty()) {
            titles.add("Мои заказы (" + App.state.orders.size() + ")");
        }
        titles.add("Мои настройки");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String title = titles.get(position);
        if (title.equals("Мои настройки")) {
            openActivity(DriverCustomSettingsActivity.class);
        } else if (title.startsWith("Мои заказы (")) {
            CurrentOrdersActivity.start(this);
        } else {
            // Only the region-name row is left at this point, so it opens the subregions.
            openActivity(Subregions.class);
        }
    }
}
