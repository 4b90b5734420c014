/*
 * Shows the section names held in App.state.corpInfoItems as a list and, when one is tapped, asks
 * the server through App.tcpClient for that section by name. The list is built in onCreate and
 * rebuilt on an event of type 2. An event of type 86 is shown full screen, passing its second
 * string before its first.
 */
package com.braladex.taxi.activity;

import core.App;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.network.Event;
import app.network.StringListMessage;

import com.braladex.taxi.R;

import java.util.ArrayList;
import java.util.Collections;

public class CorpInfoSectionList extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    ArrayList<String> items;

    /**
     * When no items have arrived, the list and adapter are left untouched and items stays null.
     * Otherwise the array is copied into a fresh list, so an empty array gives an empty list
     * rather than null.
     */
    private void loadItems() {
        if(App.state.corpInfoItems==null)
            return;

        items = new ArrayList<>();

        Collections.addAll(items, App.state.corpInfoItems);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_single, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_listview);

        listView = findViewById(R.id.lv_gen);
        loadItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(position>=0 && position<items.size()) {
            App.tcpClient.requestCorpInfoSection(items.get(position));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null list means data never came, so the screen stays open waiting for it. Only a list
        // built with no entries closes the screen on return.
        if(items!=null && items.size()==0)
            onBackPressed();
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        switch(event.type) {
            case 2:
                loadItems();
                break;
            case 86:
                StringListMessage slm = (StringListMessage)event;
                FullScreenMessage.show(this, slm.strings.get(1), slm.strings.get(0));
                break;
        }
    }
}
