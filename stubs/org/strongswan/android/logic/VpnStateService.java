// Stand-in for strongSwan's VpnStateService. The strongSwan engine can't run here: connect takes the profile from the
// bundle and goes CONNECTING, then on the next main-loop turn CONNECTED, or DISABLED with an error state when the
// profile has no gateway (LOOKUP_FAILED) or no credentials (AUTH_FAILED); disconnect goes DISABLED. Listeners are
// told of every change; a listener registered twice is held once.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, AUTH_FAILED, LOOKUP_FAILED }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Set<VpnStateListener> listeners = new CopyOnWriteArraySet<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private VpnProfile profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    /** Starts the bundle's profile (always from scratch here: the previous error state is dropped). */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfile started = profile = new VpnProfile(profileInfo);
        errorState = ErrorState.NO_ERROR;
        setState(State.CONNECTING);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (profile != started || state != State.CONNECTING) return;
            if (started.gateway.isEmpty()) errorState = ErrorState.LOOKUP_FAILED;
            else if (started.username.isEmpty() || started.password.isEmpty()) errorState = ErrorState.AUTH_FAILED;
            setState(errorState == ErrorState.NO_ERROR ? State.CONNECTED : State.DISABLED);
        });
    }

    /**
     * Skips DISCONNECTING, which strongSwan passes through before DISABLED.
     */
    public void disconnect() {
        if (state != State.DISABLED) setState(State.DISABLED);
    }

    /**
     * Changes and notifies at once on the caller's thread; strongSwan posts both to the main
     * thread.
     */
    private void setState(State newState) {
        state = newState;
        for (VpnStateListener listener : listeners) listener.stateChanged();
    }
}
