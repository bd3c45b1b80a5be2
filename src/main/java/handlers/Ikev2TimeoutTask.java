package handlers;

import com.gartetra.Activities.MainActivity;

import org.strongswan.android.logic.VpnStateService;

import java.util.TimerTask;

/**
 * Fires 15 s after an IKEv2 connect unless openConnectedActivity cancelled it: when the tunnel is still not up,
 * every connection is stopped and the error shown.
 */
public class Ikev2TimeoutTask extends TimerTask {
    public final MainActivity activity;

    public Ikev2TimeoutTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        VpnStateService service = activity.strongSwanService;
        // A null service counts as not connected, so the timeout still tears everything down.
        if (service != null && service.getState() == VpnStateService.State.CONNECTED) return;
        // run() is on the Timer's thread, so the stop and the error are posted to the UI thread.
        activity.runOnUiThread(() -> {
            activity.stopAllConnections();
            activity.showConnectionError();
        });
    }
}
