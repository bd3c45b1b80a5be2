package handlers;

import android.content.Context;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.gartetra.Activities.MainActivity;

/**
 * MainActivity's OpenConnect connector: binds the OpenConnect service (creating it) and opens the connected screen
 * once it reports CONNECTED.
 */
public class OpenConnectManager extends VPNConnector {
    public final MainActivity activity;

    public OpenConnectManager(Context context, MainActivity activity) {
        super(context, true);
        this.activity = activity;
    }

    @Override
    public void onUpdate(OpenVpnService service) {
        // Every other state is ignored here. A tunnel that never connects is handled by the
        // timeout task.
        if (service.getConnectionState() == OpenVpnService.CONNECTED) {
            activity.openConnectedActivity();
        }
    }
}
