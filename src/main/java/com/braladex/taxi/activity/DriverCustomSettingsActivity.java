package com.braladex.taxi.activity;

import core.App;
import core.CustomSettings;

import com.braladex.taxi.R;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.Map;

public class DriverCustomSettingsActivity extends BaseActivity {

    public CustomSettings settings = new CustomSettings();

    /** Each switch's value back into settings: "1" when on, else "0". */
    void saveSettings() {
        LinearLayout list = findViewById(R.id.settingsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            Switch view = (Switch) list.getChildAt(i);
            settings.values.put(view.getText().toString(), view.isChecked() ? "1" : "0");
        }
    }

    /** A switch for each value, labelled with its name, on for "1". */
    void loadSettings() {
        LinearLayout list = findViewById(R.id.settingsList);
        for (Map.Entry<String, String> value : settings.values.entrySet()) {
            Switch view = new Switch(this);
            view.setText(value.getKey());
            view.setChecked("1".equals(value.getValue()));
            list.addView(view);
        }
    }

    /**
     * Order matters: fields go into settings first, then into App.state, then they are sent and the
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
