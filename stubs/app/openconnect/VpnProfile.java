// Stand-in for OpenConnect's VpnProfile: a server address under a fresh UUID.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    public final String address;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String address) {
        this.address = address;
    }

    public UUID getUUID() {
        return uuid;
    }
}
