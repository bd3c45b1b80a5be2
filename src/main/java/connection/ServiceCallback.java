package connection;

import tunnel.ServiceEventListener;

/**
 * DigitalResistanceService's events as the connected screen takes them.
 */
public interface ServiceCallback extends ServiceEventListener {
    void onSocksNotConnected(String event);

    @Override
    default void onEvent(String event) {
        // Every event, whatever its key, is passed on unchanged.
        onSocksNotConnected(event);
    }
}
