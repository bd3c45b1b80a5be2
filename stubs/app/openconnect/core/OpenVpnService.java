// Stand-in for OpenConnect's OpenVpnService. The OpenConnect engine can't run here: a started profile with
// credentials goes CONNECTING, then CONNECTED on the next main-loop turn; missing credentials or profile and stopVPN
// end DISCONNECTED. Each state is reported to the bound VPNConnectors.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import app.openconnect.VpnProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpenVpnService extends Service {
    public static final int CONNECTING = 1, CONNECTED = 5, DISCONNECTED = 6;
    public static final String EXTRA_UUID = "app.openconnect.UUID", EXTRA_USERNAME = "app.openconnect.USERNAME",
            EXTRA_PASSWORD = "app.openconnect.PASSWORD";

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private final IBinder binder = new LocalBinder();
    private int state = DISCONNECTED;
    private VpnProfile profile;

    public int getConnectionState() {
        return state;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile == null || TextUtils.isEmpty(intent.getStringExtra(EXTRA_USERNAME))
                || TextUtils.isEmpty(intent.getStringExtra(EXTRA_PASSWORD))) {
            setState(DISCONNECTED);
            return START_NOT_STICKY;
        }
        VpnProfile started = profile;
        setState(CONNECTING);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (profile == started && state == CONNECTING) setState(CONNECTED);
        });
        return START_NOT_STICKY;
    }

    public void stopVPN() {
        stopVPN(false);
    }

    /** Ends the tunnel; with keepProfile false the profile is dropped too. */
    public void stopVPN(boolean keepProfile) {
        if (!keepProfile) profile = null;
        setState(DISCONNECTED);
    }

    private void setState(int newState) {
        state = newState;
        for (VPNConnector connector : connectors) connector.onUpdate(this);
    }
}
