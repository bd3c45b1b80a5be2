// Stand-in for OpenVPN for Android's OpenVPNService. The OpenVPN engine can't run here: a started profile's tunnel
// reports CONNECTING, then CONNECTED on the next main-loop turn; stopping it (management stopVPN, the DISCONNECT_VPN
// action, the service's end) reports NOTCONNECTED.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class OpenVPNService extends Service {
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_REMOTE = "de.blinkt.openvpn.REMOTE";

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** The running tunnel's control. */
    public class Management {
        public final String remote;

        Management(String remote) {
            this.remote = remote;
        }

        public boolean stopVPN() {
            management = null;
            VpnStatus.updateState("NOPROCESS", "disconnected from " + remote, ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Management management;

    /** Null while no tunnel runs. */
    public Management getManagement() {
        return management;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            if (management != null) management.stopVPN();
            stopSelf();
        } else if (intent != null && intent.hasExtra(EXTRA_REMOTE)) {
            Management started = management = new Management(intent.getStringExtra(EXTRA_REMOTE));
            VpnStatus.updateState("CONNECTING", "connecting to " + started.remote, ConnectionStatus.LEVEL_CONNECTING);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (management == started) VpnStatus.updateState("CONNECTED", "connected to " + started.remote, ConnectionStatus.LEVEL_CONNECTED);
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (management != null) management.stopVPN();
        super.onDestroy();
    }
}
