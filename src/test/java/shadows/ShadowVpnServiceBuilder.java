/*
 * Records what the app sets on VpnService.Builder, one shadow per builder, so a test can check
 * those settings afterwards. Each setter stores its argument in a public field or list and returns
 * the real builder, so chained calls keep working as they do on the device. establish() stores
 * this shadow in the static last and returns a read-write descriptor on a new temporary file, so
 * the settings can be read through last once the tunnel is set up.
 */
package shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The phone's VPN device, which Robolectric lacks (addAddress ends in NoSuchMethodError there): keeps what the
 * builder is given; establish() hands out a descriptor (a temporary file) and makes this builder `last`.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * Static and never cleared here, so it keeps the most recent established builder until the
     * next establish() replaces it, even across tests.
     */
    public static ShadowVpnServiceBuilder last;
    @RealObject
    VpnService.Builder real;
    public String session;
    public final List<String> addresses = new ArrayList<>(), dnsServers = new ArrayList<>(), routes = new ArrayList<>(),
            disallowedApps = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    /** As on the phone, the package must be installed. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed, before anything is
        // recorded, so disallowedApps only ever holds installed packages.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        // The descriptor points at a plain file, not a tun device. Each call creates a new file,
        // which is deleted when the JVM exits.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
