package tunnel;

/**
 * Receives DigitalResistanceService's events (EVENT_SUCCESS, EVENT_NOTCONNECTED).
 */
public interface ServiceEventListener {
    /**
     * The event arrives as its name; compare it with equals, not ==.
     */
    void onEvent(String event);
}
