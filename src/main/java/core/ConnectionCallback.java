package core;

import com.gartetra.Services.IProxyVPNService;

/**
 * ProxyVPNService's events as the main screen takes them: the event key alone.
 */
public interface ConnectionCallback extends IProxyVPNService {
    void onProxyEvent(String key);

    @Override
    default void onProxyVPNServiceMessage(String data, String event) {
        // Log lines and other payloads go no further than this method.
        onProxyEvent(event);
    }
}
