// Stand-in for OpenConnect's ProfileManager: keeps the VPN profiles the app creates, by UUID.
package app.openconnect.core;

import android.content.Context;

import app.openconnect.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized void init(Context appContext) {
        profiles.clear();
    }

    /** A new profile for the server address, kept under its UUID. */
    public static synchronized VpnProfile create(String address) {
        VpnProfile profile = new VpnProfile(address);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
