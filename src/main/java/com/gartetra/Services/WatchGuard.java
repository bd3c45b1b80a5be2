package com.gartetra.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's watch service, started by the main and connected screens with Type=OfflineMode (they end the app when
 * it can't be started). It keeps the app's process alive while a tunnel may run: the system restarts it.
 */
public class WatchGuard extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing to do per start (the Type extra is not needed): START_STICKY alone keeps the process alive.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bind fail. The service is meant to be started, not bound.
        return null;
    }
}
