// Stand-in for OpenVPN for Android's VpnStatus: the tunnel's last state level and the listeners told of each change.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus { LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NOTCONNECTED }

    public interface StateListener {
        void updateState(String state, String message, ConnectionStatus level);
    }

    public static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        // OpenVPN for Android tells a newly added listener the last state at once; this stub only
        // adds it.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateState(String state, String message, ConnectionStatus level) {
        lastLevel = level;
        for (StateListener listener : listeners) listener.updateState(state, message, level);
    }
}
