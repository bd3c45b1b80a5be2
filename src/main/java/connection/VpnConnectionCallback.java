package connection;

import com.gartetra.Services.IProxyVPNService;

/**
 * ProxyVPNService's events as the connected screen takes them.
 */
public interface VpnConnectionCallback extends IProxyVPNService {
    void onVpnNotConnected(String event);

    @Override
    default void onProxyVPNServiceMessage(String data, String event) {
        // The data part is dropped; only the event key reaches the screen.
        onVpnNotConnected(event);
    }
}
