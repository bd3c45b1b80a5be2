package handlers;

import com.gartetra.Activities.MainActivity;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.TimerTask;

/**
 * Fires 15 s after an OpenVPN connect unless openConnectedActivity cancelled it: when the tunnel is still not
 * up, every connection is stopped and the error shown.
 */
public class OpenVpnTimeoutTask extends TimerTask {
    public final MainActivity activity;

    public OpenVpnTimeoutTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // lastLevel is the engine's latest reported level. Only LEVEL_CONNECTED counts, so a
        // tunnel still negotiating at 15 s is torn down.
        if (VpnStatus.lastLevel == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) return;
        activity.runOnUiThread(() -> {
            activity.stopAllConnections();
            activity.showConnectionError();
        });
    }
}
