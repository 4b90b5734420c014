/*
 * Sets the plain screen and writes the activity's title into its text; subclasses with empty
 * bodies show exactly this.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.braladex.taxi.R;

/** A screen that so far only shows its title (its label in the manifest). */
public class PlainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_screen);
        ((TextView) findViewById(R.id.plain_text)).setText(getTitle());
    }
}
