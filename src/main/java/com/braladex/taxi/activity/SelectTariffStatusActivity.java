/*
 * Shows the current trip's description with the chosen hour range, and sends a driver session
 * update for that trip's date and type with those hours. The button is disabled while the request
 * is out. handleMessage enables it again on event type 102, and onMessage then shows a
 * confirmation dialog. Its OK returns to DriverTimeTable, reusing that screen when it is already
 * in the task.
 */
package com.braladex.taxi.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braladex.taxi.R;

import app.network.Event;
import core.App;
import core.Trip;

/**
 * Signs the driver up for the session App.state.currentTrip names, in the hours chosen before;
 * opened with its startHour and endHour.
 */
public class SelectTariffStatusActivity extends BaseActivity {
    private View actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tariff_status);
        // Read once in onCreate. App.state.currentTrip must be set before this screen opens, or
        // getDescription fails on null.
        final Trip trip = App.state.currentTrip;
        // Missing hours default to 0. Hours 8 and 17 show as "08:00 - 17:00".
        final int startHour = getIntent().getIntExtra("startHour", 0);
        final int endHour = getIntent().getIntExtra("endHour", 0);
        ((TextView) findViewById(R.id.summaryView)).setText(String.format("%s\n%02d:00 - %02d:00",
                trip.getDescription(), startHour, endHour));
        actionButton = findViewById(R.id.actionButton);
        actionButton.setOnClickListener(v -> {
            // Disabled so a second tap cannot send another request before the reply.
            actionButton.setEnabled(false);
            App.tcpClient.sendDriverSessionUpdate(trip.sessionDate, trip.sessionType, false, startHour, endHour, 0, null);
        });
    }

    @Override
    public boolean handleMessage(Event event) {
        boolean result = super.handleMessage(event);
        // Only a reply of type 102 enables the button again; any other event leaves it as it is.
        if (event.type == 102) {
            actionButton.setEnabled(true);
        }
        return result;
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        if (event.type == 102) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.timeTableRequest)
                    .setMessage(R.string.timeTableCreateDone)
                    .setPositiveButton("ОК", (dialog, which) -> {
                        Intent timetable = new Intent(this, DriverTimeTable.class);
                        // Screens above an existing DriverTimeTable are closed, and that instance
                        // receives the intent instead of a new one being created.
                        timetable.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(timetable);
                    })
                    .show();
        }
    }
}
