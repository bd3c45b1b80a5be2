/*
 * Builds the VPN service's foreground notification. Both public methods call startForeground with
 * the same id, so "Connected" replaces "Connecting..." in place instead of adding a second
 * notification. On Android 8 and later, build creates the channel on every call; creating a
 * channel that already exists does nothing. The Disconnect PendingIntent targets the service's own
 * class, with the action taken from IVpnService, so the service receives it as a start command.
 */
package com.gartetra.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gartetra.R;

/**
 * The VPN service's foreground notification: "Connecting" while the tunnel is set up, "Connected" once it is up.
 * Both carry a Disconnect action that sends the service its stop action.
 */
public class GeneralNotificationHelper {
    public static final String CHANNEL_ID = "vpn_service";
    /**
     * One id for both states is what lets the second notification replace the first.
     */
    public static final int NOTIFICATION_ID = 1;

    public static void showInitialNotification(IVpnService vpn) {
        vpn.getService().startForeground(NOTIFICATION_ID, build(vpn, "Connecting..."));
    }

    public static void showNotification(IVpnService vpn) {
        vpn.getService().startForeground(NOTIFICATION_ID, build(vpn, "Connected"));
    }

    private static Notification build(IVpnService vpn, String text) {
        VpnService service = vpn.getService();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = service.getSystemService(NotificationManager.class);
            // IMPORTANCE_LOW posts the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        }
        Intent stop = new Intent(service, service.getClass()).setAction(vpn.getActionString());
        // With request code 0 and FLAG_UPDATE_CURRENT, both notifications share one PendingIntent,
        // which is updated in place. Android 12 and later require an explicit mutability flag such
        // as FLAG_IMMUTABLE.
        PendingIntent stopIntent = PendingIntent.getService(service, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .addAction(R.drawable.security, "Disconnect", stopIntent)
                .build();
    }
}
