package com.gartetra.Services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import connection.StateCallback;

/**
 * The game proxy's service, bound by the connected screen. It tells its UI listener when its proxy stops
 * (EVENT_NOTCONNECTED); nothing in the app starts the proxy, so it reports not running until then.
 */
public class GameProxyService extends Service {
    /**
     * getService returns the instance itself, so this binder works only within this process.
     */
    public final LocalBinder binder = new LocalBinder();
    public StateCallback uiListener;
    public boolean proxyRunning;

    public class LocalBinder extends Binder {
        public GameProxyService getService() {
            return GameProxyService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setUiListener(StateCallback listener) {
        uiListener = listener;
    }

    public boolean isProxyRunning() {
        return proxyRunning;
    }

    public void stopProxy() {
        proxyRunning = false;
        // Called after the flag is cleared, so isProxyRunning is already false inside the
        // callback. The listener is told even if the proxy was not running.
        if (uiListener != null) uiListener.closeDrawerOnEvent("EVENT_NOTCONNECTED");
    }
}
