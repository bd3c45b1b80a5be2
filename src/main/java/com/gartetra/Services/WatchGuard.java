package com.gartetra.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's watch service, started by the main and connected screens with Type=OfflineMode (they end the app when
 * it can't be started). It keeps the app's process alive while a tunnel may run: the system restarts it.
 */
public class WatchGuard extends Service {
    public String type;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) type = intent.getStringExtra("Type");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
