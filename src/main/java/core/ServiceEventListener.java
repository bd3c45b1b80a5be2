package core;

/**
 * DigitalResistanceService's events as the main screen takes them.
 */
public interface ServiceEventListener extends tunnel.ServiceEventListener {
    void onServiceEvent(String key);

    @Override
    default void onEvent(String event) {
        // The key is passed on unchanged; main screen code implements onServiceEvent only.
        onServiceEvent(event);
    }
}
