/*
 * Shows the shift timetable in two tabs: the first tab shows sessions 0 to 13 of
 * App.state.timetable and the second shows sessions 14 to 27. If shifts are enabled and no
 * timetable is held, onResume asks the server for it. The reply, an event of type 100, is parsed
 * into Trip objects and also sets the minimum and alien session hour limits in App.state. Tapping
 * a row stores its two sessions in App.state and opens ChooseTimeTableActionActivity.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Dialogs;
import core.Trip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.network.Event;
import app.network.XmlMessage;

import xml.XmlUtils;

import com.braladex.taxi.R;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class DriverTimeTable extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private TabLayout tabLayout;
    private PairAdapter adapter;
    private TextView emptyText;
    private ArrayList<Trip> visibleSessions = new ArrayList<>();
    private long lastTabTime = 0;

    /**
     * Optional fields such as Enabled or DriverCount default to 0, so a session counts as inactive
     * unless Enabled is non-zero. On any exception an error dialog is shown and null is returned.
     * That leaves App.state.timetable null, so a later onResume with shifts enabled requests the
     * timetable again.
     */
    private ArrayList<Trip> parseTimeTable(String xml) {
        try {
            ArrayList<Trip> list = new ArrayList<>();
            Element root = XmlUtils.parse(xml);

            App.state.minSessionHours = XmlUtils.getInt(root, "MinSessionWorkHours");
            App.state.maxAlienSessionHours = XmlUtils.getInt(root, "MaxAlienSessionHours");

            for (Element e : XmlUtils.getElements(root, "Session")) {
                Trip trip = new Trip();
                trip.title = XmlUtils.getString(e, "DateString");
                trip.dayOfWeek = XmlUtils.getInt(e, "DayOfWeek");
                trip.sessionDate = XmlUtils.getDate(e, "SessionDate");
                trip.sessionType = XmlUtils.getInt(e, "SessionType");
                trip.startHour = XmlUtils.getInt(e, "SessionStartH");
                trip.endHour = XmlUtils.getInt(e, "SessionEndH");
                trip.active = XmlUtils.getIntOrDefault(e, "Enabled", 0) != 0;
                trip.driversCount = XmlUtils.getIntOrDefault(e, "DriverCount", 0);
                trip.vacantPremiumCount = XmlUtils.getIntOrDefault(e, "VacantPremiumCount", 0);
                trip.vacantVipCount = XmlUtils.getIntOrDefault(e, "VacantVIPCount", 0);
                trip.notifyType = XmlUtils.getIntOrDefault(e, "DriverStatus", 0);
                trip.startWorkH = XmlUtils.getIntOrDefault(e, "StartWorkH", 0);
                trip.endWorkH = XmlUtils.getIntOrDefault(e, "EndWorkH", 0);

                list.add(trip);
            }

            return list;
        } catch (Exception e) {
            Dialogs.error(App.class, e.toString());
            return null;
        }
    }

    private void refreshTable() {
        if (App.state.timetable == null)
            return;

        // With no tab selected the position is -1, and nothing is shown.
        if (tabLayout.getSelectedTabPosition() < 0)
            return;

        // Any tab other than the first shows the second block of 14. Example: with 20 sessions,
        // tab 0 shows indexes 0 to 13 and tab 1 shows 14 to 19, with the size bound ending the
        // loop early.
        int startIndex = tabLayout.getSelectedTabPosition() == 0 ? 0 : 14;
        int endIndex = startIndex + 14;
        visibleSessions.clear();
        for (int i = startIndex; i < endIndex && i < App.state.timetable.size(); i++)
            visibleSessions.add(App.state.timetable.get(i));

        // The adapter is created once and reused; later calls only hand it the new list.
        if (adapter == null) {
            adapter = new PairAdapter(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        adapter.setTrips(visibleSessions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetable);
        listView = findViewById(R.id.timetable_lv);
        emptyText = findViewById(R.id.tv_empty_list);
        tabLayout = findViewById(R.id.timetable_tl);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab == null)
                    return;

                refreshTable();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Row i covers sessions 2i and 2i+1, so there are half as many rows as sessions. Example:
        // 14 sessions give rows 0 to 6, and row 3 uses sessions 6 and 7.
        if (i < 0 || i >= visibleSessions.size() / 2)
            return;

        Trip first = visibleSessions.get(i * 2);
        Trip second = visibleSessions.get(i * 2 + 1);
        if (!first.active && !second.active)
            return;

        App.state.firstTrip = first;
        App.state.secondTrip = second;
        // Cleared so the next screen starts with no action chosen; the pair opens only if at least
        // one session is active.
        App.state.selectedTripAction = null;
        Intent intent=new Intent(this, ChooseTimeTableActionActivity.class);
        startActivity(intent);
    }

    /**
     * Overrides without calling super, so the framework does not restore the saved view state,
     * such as the selected tab.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.state.shiftsEnabled && App.state.timetable == null) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            App.tcpClient.requestTimeTable();
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            refreshTable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMessage(Event msg) {
        super.onMessage(msg);
        if (msg.type != 100)
            return;

        // A timetable already held is kept and the new reply is not parsed; only the view is
        // refreshed.
        if (App.state.timetable == null) {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            App.state.timetable = parseTimeTable(((XmlMessage) msg).xml);
        }

        refreshTable();
    }
}
