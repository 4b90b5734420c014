/*
 * An Android service whose start runs the location tracker and the network client. START_STICKY
 * asks the system to recreate it and call onStartCommand again after it is killed.
 */
package com.braladex.taxi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import core.App;

/** Keeps the location updates and the connection to the dispatch server running. */
public class KeepAliveService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every startService call, so both starts can be reached more than once.
        App.locator.start(this);
        App.tcpClient.start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service only runs when started.
        return null;
    }
}
