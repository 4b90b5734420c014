/*
 * Lists the subregions of App.state.regionInfo and sends a region selection for the tapped row.
 * While not working, a tap first either starts PlannedWorkEndActivity from step 0, when a planned
 * work end is set, or asks the server to start working. The chosen id is stored in App.state only
 * once a message of type 6 arrives; then state is saved, a status report is sent and the screen is
 * replaced by Regions.
 */
package com.braladex.taxi.activity;

import core.App;
import core.RegionItem;

import adapters.RegionsAdapter;

import app.model.WorkMode;
import app.network.Event;

import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Subregions extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private int selectedRegion=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subregions);
        listView = (ListView) findViewById(R.id.listView);
        // With no region info the list gets no adapter or click listener, and onResume then closes
        // the screen.
        if (App.state.regionInfo == null) return;

        RegionsAdapter adapter = new RegionsAdapter(this, App.state.regionInfo.subregions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListView list = (ListView) parent;
        RegionItem item = (RegionItem) list.getItemAtPosition(position);
        // While not working, picking a region first either opens the planned-work-end screen or
        // switches to working.
        if (App.state.workMode == WorkMode.NOT_WORKING){
            if(App.state.plannedWorkEnd) {
                App.state.plannedWorkEndStep=0;
                Intent i = new Intent(this, PlannedWorkEndActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
            }else {
                App.tcpClient.setWorkMode(true);
            }
        }
        // Kept so that onMessage can store the choice when the server answers.
        selectedRegion = item.id;
        App.tcpClient.selectRegion(item.id);

        // A region change is flagged only when the pick differs from the current region and the
        // status equals the free status.
        if (App.state.regionId!= selectedRegion && App.state.status == App.state.getFreeStatus()){
            App.state.regionChanged = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.state.regionInfo == null) {
            this.onBackPressed();
        }
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        if (msg.type == 6) {
            // 0 means nothing was picked on this screen, so the stored region is left unchanged.
            if (selectedRegion != 0)
                App.state.regionId = selectedRegion;
            App.showMessage("Стоянка изменена");
            App.state.save();
            App.tcpClient.sendStatusReport(true);
            Regions.start(this);
            finish();
        }
    }
}
