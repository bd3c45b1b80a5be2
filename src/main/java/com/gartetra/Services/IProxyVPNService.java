package com.gartetra.Services;

/**
 * Receives ProxyVPNService's events (EVENT_SUCCESS, EVENT_ERROR, EVENT_NOTCONNECTED, EVENT_LOG) with their data.
 */
public interface IProxyVPNService {
    /**
     * Implementations that need only the key ignore data, as the default methods of the
     * sub-interfaces do.
     */
    void onProxyVPNServiceMessage(String data, String event);
}
