package handlers;

import app.openconnect.core.OpenVpnService;

import com.gartetra.Activities.MainActivity;

import java.util.TimerTask;

/**
 * Fires 15 s after a Cisco (OpenConnect) connect unless openConnectedActivity cancelled it: when the tunnel is
 * still not up, every connection is stopped and the error shown.
 */
public class CiscoTimeoutTask extends TimerTask {
    public final MainActivity activity;

    public CiscoTimeoutTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on the Timer thread. A manager or service that does not exist yet counts as not
        // connected.
        OpenVpnService service = activity.openConnectManager == null ? null : activity.openConnectManager.service;
        if (service != null && service.getConnectionState() == OpenVpnService.CONNECTED) return;
        // Stopping and showing the error touch views, so both go to the UI thread.
        activity.runOnUiThread(() -> {
            activity.stopAllConnections();
            activity.showConnectionError();
        });
    }
}
