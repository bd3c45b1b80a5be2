// Stand-in for strongSwan's VpnProfile: the IKEv2 profile the app hands over as a bundle
// (keys uuid, name, gateway, username, password).
package org.strongswan.android.data;

import android.os.Bundle;

import java.util.UUID;

public class VpnProfile {
    public final String name, gateway, username, password;
    private final UUID uuid;

    public VpnProfile(Bundle bundle) {
        String id = bundle.getString("uuid");
        uuid = id == null ? UUID.randomUUID() : UUID.fromString(id);
        name = bundle.getString("name", "");
        gateway = bundle.getString("gateway", "");
        username = bundle.getString("username", "");
        password = bundle.getString("password", "");
    }

    public UUID getUUID() {
        return uuid;
    }
}
