/*
 * Offers two schedule actions for App.state.firstTrip and secondTrip. refreshSummary runs on
 * resume and for event 102 in handleMessage; it sets the summary and enables each button by its
 * trip's active flag, with labels chosen by whether notifyType is 0. A tap either hands the trip
 * to PlannedWorkIntervalActivity through App.state.currentTrip, or confirms and sends a driver
 * session update. Event 102 in onMessage clears pendingTripRequest and shows a done dialog whose
 * OK closes the screen.
 */
package com.braladex.taxi.activity;

import core.App;
import core.Trip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.network.Event;

import ui.DrawableUtil;
import ui.ResourceUtils;

import com.braladex.taxi.R;
import com.google.android.material.button.MaterialButton;

public class ChooseTimeTableActionActivity extends BaseActivity {

    TextView summaryView;
    MaterialButton firstActionButton;
    MaterialButton secondActionButton;
    MaterialButton backButton;

    /**
     * Leaves the screen if either trip is missing. Example: a firstTrip.notifyType of 0 labels the
     * first button timeTableEnter and any other value gives timeTableExit; an inactive trip
     * disables its button and tints its icon with colorControlNormal.
     */
    private void refreshSummary()
    {
        Trip firstTrip = App.state.firstTrip, secondTrip = App.state.secondTrip;
        if (firstTrip == null || secondTrip == null) {
            onBackPressed();
            return;
        }
        summaryView.setText(firstTrip.title + " " + firstTrip.getDescription());
        firstActionButton.setEnabled(firstTrip.active);
        firstActionButton.setIcon(DrawableUtil.getTintedDrawable(R.drawable.beenhere_24px, ResourceUtils.getThemeColor(firstTrip.active ? R.attr.buttonIconColor : R.attr.colorControlNormal)));
        firstActionButton.setText(firstTrip.notifyType == 0 ? R.string.timeTableEnter : R.string.timeTableExit);
        secondActionButton.setEnabled(secondTrip.active);
        secondActionButton.setIcon(DrawableUtil.getTintedDrawable(R.drawable.not_listed_location_24px, ResourceUtils.getThemeColor(secondTrip.active ? R.attr.colorControlPrimary : R.attr.colorControlNormal)));
        secondActionButton.setText(secondTrip.notifyType == 0 ? R.string.timeTableRegister : R.string.timeTableUnregister);
    }

    /**
     * Status 0 stores the trip as currentTrip and opens the interval screen. Any other status
     * asks for confirmation and then sends a session update. Status 4 adds an early-change warning
     * to the prompt.
     */
    private void confirmTimeTableAction(boolean first) {
        final Trip selectedTrip = first ? App.state.firstTrip : App.state.secondTrip;
        if (selectedTrip.notifyType == 0) {
            App.state.currentTrip = selectedTrip;
            startActivity(new Intent(this, PlannedWorkIntervalActivity.class));
        } else {
            // The trip description is formatted into the timeTableChangePrompt resource.
            String message = String.format(getString(R.string.timeTableChangePrompt), selectedTrip.getDescription());
            if (selectedTrip.notifyType == 4)
                message += "\n" + getString(R.string.earlyChangeDriverLineWarning);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.timeTableChange)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert);
            builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Both buttons stay disabled while the request is pending. An event 102 error
                    // restores them; on success the screen closes once OK is tapped.
                    firstActionButton.setEnabled(false);
                    secondActionButton.setEnabled(false);
                    App.tcpClient.sendDriverSessionUpdate(selectedTrip.sessionDate, selectedTrip.sessionType, true, 0, 0, 0, null);
                }
            });
            builder.setNegativeButton("Нет", null).show();
        }
    }

    /**
     * Only finds views and wires listeners; trip data is filled in onResume, so it is current each
     * time the screen comes back.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changetimetablescreen);
        summaryView = (TextView) findViewById(R.id.summaryView);
        firstActionButton = (MaterialButton) findViewById(R.id.firstActionButton);
        firstActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmTimeTableAction(true);
            }
        });
        secondActionButton = (MaterialButton) findViewById(R.id.secondActionButton);
        secondActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmTimeTableAction(false);
            }
        });
        backButton = (MaterialButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSummary();
    }

    @Override
    public boolean handleMessage(Event event) {
        boolean res = super.handleMessage(event);
        // The request failed, so the buttons take their trips' availability again for another try.
        if (event.type == 102)
        {
            refreshSummary();
        }
        return res;
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);

        switch (event.type) {
            case 102:
                // The pending request is cleared before the dialog opens, so it stays cleared even
                // if the dialog is dismissed without OK.
                App.state.pendingTripRequest = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.timeTableRequest).setMessage(getString(R.string.timeTableCreateDone)).setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onBackPressed();
                    }
                });
                builder.show();


                break;
        }
    }
}
