package com.braladex.taxi.activity;

import android.content.Context;
import android.content.Intent;

/** The parking regions the driver works from. */
public class Regions extends PlainActivity {

    /** Brings the running screen to the front, closing those above it. */
    public static void start(Context context) {
        Intent intent = new Intent(context, Regions.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
