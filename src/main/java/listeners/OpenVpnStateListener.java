package listeners;

import com.gartetra.Activities.ConnectedActivity;

import de.blinkt.openvpn.core.VpnStatus;
import state.AppState;

/**
 * ConnectedActivity's OpenVPN state listener: when the tunnel of an openvpn or game-openvpn last service is down, back to
 * the main screen (on the UI thread), as the screen's own onResume check does.
 */
public class OpenVpnStateListener implements VpnStatus.StateListener {
    public final ConnectedActivity activity;

    public OpenVpnStateListener(ConnectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void updateState(String state, String message, VpnStatus.ConnectionStatus level) {
        // getProtocol strips "game-", so openvpn and game-openvpn both match. Reconnecting or
        // other levels keep this screen.
        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && AppState.getProtocol(activity.getLastService()).equals("openvpn")) {
            activity.runOnUiThread(activity::goToMainActivity);
        }
    }
}
