/*
 * Shows the app's name and installed version on the plain text screen.
 */
package com.braladex.taxi.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.braladex.taxi.R;

/** The app's name and version. */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_screen);
        String version;
        try {
            // The version comes from the package manager; if the lookup of the app's own package
            // fails, the version is left empty and the label still shows.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.plain_text)).setText(getString(R.string.app_name) + "\nВерсия " + version);
    }
}
