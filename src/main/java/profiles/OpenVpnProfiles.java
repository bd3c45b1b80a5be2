package profiles;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Ends the OpenVPN tunnel: the DISCONNECT_VPN action to the OpenVPN service.
 */
public class OpenVpnProfiles {
    public static void disconnect(Context context) {
        // startService hands the action to the service's onStartCommand.
        context.startService(new Intent(context, OpenVPNService.class).setAction(OpenVPNService.DISCONNECT_VPN));
    }
}
