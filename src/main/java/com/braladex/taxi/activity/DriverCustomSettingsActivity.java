package com.braladex.taxi.activity;

import core.App;
import core.CustomSettings;

import com.braladex.taxi.R;

import android.os.Bundle;

public class DriverCustomSettingsActivity extends BaseActivity {

    public CustomSettings settings = new CustomSettings();

    void saveSettings() {

    }

    void loadSettings() {

    }

    /**
     * Order matters: fields go into settings first, then to the api, then they are sent and the
     * state is saved. Status is refreshed before the screen closes.
     */
    @Override
    public void onBackPressed() {
        saveSettings();
        App.state.customSettings = settings;
        App.tcpClient.sendFormData(App.state.customSettings);
        App.state.save();
        App.tcpClient.sendStatusReport(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_custom_settings);
        // Replaces the field's initial value from App.state.customSettings before loadSettings
        // fills the screen.
        settings = App.state.customSettings.clone();
        loadSettings();
    }
}
