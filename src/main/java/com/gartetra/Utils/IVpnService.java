package com.gartetra.Utils;

import android.net.VpnService;

/**
 * A VPN service as GeneralNotificationHelper sees it: the service itself and the action that stops it.
 */
public interface IVpnService {
    VpnService getService();

    /**
     * The intent action the service treats as stop. It is set on the notification's Disconnect
     * button.
     */
    String getActionString();
}
