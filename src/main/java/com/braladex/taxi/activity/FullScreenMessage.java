/*
 * Shows a text passed in the intent on the plain screen; the static show methods build that intent
 * and onCreate reads it back.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.braladex.taxi.R;

/** A text on a screen of its own, under its title when one is given. */
public class FullScreenMessage extends BaseActivity {

    public static void show(Context context, String text) {
        // Passes a null title, which leaves the activity's own title in place.
        show(context, null, text);
    }

    public static void show(Context context, String title, String text) {
        Intent intent = new Intent(context, FullScreenMessage.class);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plain_screen);
        String title = getIntent().getStringExtra("title");
        // A missing or null title extra keeps the label the activity already has.
        if (title != null) {
            setTitle(title);
        }
        ((TextView) findViewById(R.id.plain_text)).setText(getIntent().getStringExtra("text"));
    }
}
