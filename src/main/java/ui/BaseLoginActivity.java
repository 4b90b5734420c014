/*
 * Login screen: the fields start from App.settings, the login button saves them and restarts
 * App.tcpClient, and an event of type 2 from the connection opens the main activity.
 */
package ui;

import android.os.Bundle;
import android.widget.EditText;

import com.braladex.taxi.R;
import com.braladex.taxi.activity.BaseActivity;
import com.braladex.taxi.activity.Config;

import app.network.Event;
import core.App;

/** Logs in to the dispatch server with the taxi id, login and password the driver enters. */
public class BaseLoginActivity extends BaseActivity {
    private EditText taxiIdField;
    private EditText loginField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        taxiIdField = findViewById(R.id.taxiIdField);
        loginField = findViewById(R.id.loginField);
        passwordField = findViewById(R.id.passwordField);
        findViewById(R.id.loginButton).setOnClickListener(v -> login());
        findViewById(R.id.settingsButton).setOnClickListener(v -> openActivity(Config.class));
    }

    /** The fields show what the settings hold each time, also after Config changed them. */
    @Override
    protected void onResume() {
        super.onResume();
        taxiIdField.setText(App.settings.getTaxiId());
        loginField.setText(App.settings.getLogin());
        passwordField.setText(App.settings.getPassword());
    }

    private void login() {
        // Taxi id and login are trimmed; the password is kept exactly as typed.
        App.settings.setTaxiId(taxiIdField.getText().toString().trim());
        App.settings.setLogin(loginField.getText().toString().trim());
        App.settings.setPassword(passwordField.getText().toString());
        // Everything is saved, auto-login included, before the restart; the login test expects the
        // entered login and password to take effect through it.
        App.settings.setAutoLogin(true);
        App.tcpClient.restart();
    }

    @Override
    public void onMessage(Event event) {
        super.onMessage(event);
        // Other event types get only the base class handling.
        if (event.type == 2) {
            openActivity(App.getMainActivityClass());
        }
    }
}
