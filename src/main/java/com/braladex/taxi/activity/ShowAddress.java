/*
 * Stateless helper that picks the order's pickup or destination and passes it with the caller's
 * context to MapLauncher.open.
 */
package com.braladex.taxi.activity;

import android.content.Context;

import core.MapLauncher;
import core.Order;

/** Shows an end of an order's route in a map app. */
public class ShowAddress {

    /** The pickup when from is true, else the destination. */
    public static void launchAddress(Context context, Order order, boolean from) {
        MapLauncher.open(context, from ? order.getPickup() : order.getDestination());
    }
}
