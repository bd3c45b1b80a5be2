package handlers;

import com.gartetra.Activities.MainActivity;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * MainActivity's OpenVPN state listener: once the tunnel is connected, the connected screen opens (on the UI thread).
 */
public class OpenVpnStateListener implements VpnStatus.StateListener {
    public final MainActivity activity;

    public OpenVpnStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void updateState(String state, String message, VpnStatus.ConnectionStatus level) {
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            // updateState may arrive off the UI thread, hence the post. Levels other than
            // connected are ignored, and failure is left to the timeout.
            activity.runOnUiThread(activity::openConnectedActivity);
        }
    }
}
