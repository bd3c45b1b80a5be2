package connection;

/**
 * Told by GameProxyService when its proxy starts or stops (EVENT_CONNECTED / EVENT_NOTCONNECTED).
 */
public interface StateCallback {
    /**
     * The key arrives as a string, for example EVENT_NOTCONNECTED from stopProxy.
     */
    void closeDrawerOnEvent(String event);
}
