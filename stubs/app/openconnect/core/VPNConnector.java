// Stand-in for OpenConnect's VPNConnector: binds OpenVpnService and hands each of its state changes to onUpdate
// (the current state too, once bound). createService false only attaches to a service already running.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean createService) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, createService ? Context.BIND_AUTO_CREATE : 0);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** Stops the state updates; the service stays bound. */
    public void stop() {
        if (service != null) service.connectors.remove(this);
    }

    public void unbind() {
        stop();
        context.unbindService(connection);
        service = null;
    }
}
