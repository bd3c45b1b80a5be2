// Stand-in for the entry that hands an OpenVPN profile (.ovpn text) to OpenVPN for Android's engine: it reads the
// profile, refuses one without a remote, and starts OpenVPNService on the first remote.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;

public class OpenVpnApi {
    /** Starts the profile's tunnel; throws when the profile names no remote. */
    public static void startVpn(Context context, String profile) throws IOException {
        for (String line : profile.split("\r?\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1) {
                String remote = words.length > 2 ? words[1] + ":" + words[2] : words[1];
                context.startService(new Intent(context, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_REMOTE, remote));
                return;
            }
        }
        throw new IOException("profile has no remote");
    }
}
