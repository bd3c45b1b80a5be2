/*
 * Exercises ProxyVPNService's connect modes and its stop paths. Each test delivers a CONNECT
 * intent built the way the main screen builds it, then checks the config files in the cache dir,
 * the command lines recorded by net.android.tunneling.System, the VPN builder settings and the
 * callback events. connect asserts what all modes share: TUN address, DNS, route, tun2socks on
 * local port 5080, one network callback and the Connected notification. It then clears events, so
 * each test sees only what follows. setUp resets the static lists and the process-wide network
 * watcher before creating the service.
 */
package com.gartetra.Services;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import androidx.core.app.NotificationCompat;

import com.gartetra.Utils.PerAppTools;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import accountserver.AccountServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

import shadows.ShadowVpnServiceBuilder;
import testsupport.Phone;
import util.PreferenceStore;

/** ProxyVPNService started with the intents MainActivity's connect methods build, and its stop paths. */
@RunWith(RobolectricTestRunner.class)
public class ProxyVPNServiceTest {
    final Phone phone = new Phone();
    final List<String> events = new ArrayList<>(), commands = net.android.tunneling.System.commands;
    ProxyVPNService service;

    @Before
    public void setUp() {
        commands.clear();
        // receivedFds is static as well; stale fds would break the exact list comparison in
        // connect.
        net.android.tunneling.System.receivedFds.clear();
        NetworkMonitor.INSTANCE.stopWatcher(); // process-wide: left watching by the previous test
        service = phone.service(ProxyVPNService.class);
        ((ProxyVPNService.LocalBinder) service.onBind(new Intent())).getService().registerCallback((data, event) -> events.add(event));
        events.clear();
    }

    static JSONObject server(String service, String country, int i) throws Exception {
        // Walks Servers, then the service, then the country array, then index i in the account
        // server's data file; a missing level throws JSONException.
        return new JSONObject(Files.readString(Paths.get(AccountServer.DATA)))
                .getJSONObject("Servers").getJSONObject(service).getJSONArray(country).getJSONObject(i);
    }

    /** Delivers the extras MainActivity's connectStunnel / connectShadowsocks / connectSpeedPlus put; checks the VPN is up. */
    void connect(String mode, JSONObject s) throws Exception {
        JSONObject auth = s.optJSONObject("Authentication");
        Intent intent = new Intent(phone.app, ProxyVPNService.class).putExtra("EVENT_KEY", "CONNECT").putExtra("MODE_KEY", mode)
                .putExtra("STUNNEL_BACKEND_MODE", s.optInt("Mode") == 0 ? "STUNNEL_HTTPS" : "STUNNEL_SOCKS5")
                .putExtra("LOCAL_USERNAME", auth == null ? PreferenceStore.getString(phone.app, "USERNAME", "") : auth.getString("username"))
                .putExtra("LOCAL_PASSWORD", auth == null ? PreferenceStore.getString(phone.app, "PASSWORD", "") : auth.getString("password"))
                .putExtra("REMOTE_PORT", s.getInt("Port")).putExtra("REMOTE_OBFS_PARAM", "").putExtra("REMOTE_PROTOCOL_PARAM", "");
        for (String key : new String[]{"Address:SERVER", "Encryption:ENCRYPTION", "Password:PASSWORD", "Protocol:PROTOCOL", "Obfs:OBFS"}) {
            // Every field is sent, and optString turns a missing field into an empty string.
            intent.putExtra("REMOTE_" + key.split(":")[1], s.optString(key.split(":")[0]));
        }
        deliver(intent);
        ShadowVpnServiceBuilder b = ShadowVpnServiceBuilder.last;
        // Joining the builder fields lets one assertion pin the session name, TUN address, DNS
        // server and default route.
        assertEquals("Gartetra VPN [26.26.26.1/24] [4.2.2.4] [0.0.0.0/0]", b.session + " " + b.addresses + " " + b.dnsServers + " " + b.routes);
        String tun2socks = commands.stream().filter(c -> c.contains("/libtun2socks.so")).findFirst().get();
        // tun2socks must point at local SOCKS port 5080 and send DNS to port 8053 on the TUN
        // address.
        assertTrue(tun2socks, tun2socks.contains("--socks-server-addr 127.0.0.1:5080 ") && tun2socks.contains("--dnsgw 26.26.26.1:8053"));
        List<Integer> received = net.android.tunneling.System.receivedFds;
        // Polls up to 100 times at 20 ms intervals, about 2 s in all, for the fd to arrive.
        for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(20); // read on the stand-in's thread
        // The fd received must equal the number after --tunfd in the tun2socks command; for
        // example, "--tunfd 37 " yields 37.
        assertEquals(List.of(Integer.valueOf(tun2socks.replaceAll(".*--tunfd (\\d+).*", "$1"))), received);
        assertEquals(List.of("EVENT_SUCCESS"), events);
        // Exactly one network callback is registered while connected; the stop test expects 0
        // afterwards.
        assertEquals(1, Shadows.shadowOf(phone.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertEquals("Connected", NotificationCompat.getContentText(Shadows.shadowOf(service).getLastForegroundNotification()));
        // Cleared so that each test's later assertions see only the events that follow the
        // connect.
        events.clear();
    }

    void deliver(Intent intent) {
        phone.app.startService(intent);
        assertNotNull(phone.deliverUntil(ProxyVPNService.class));
    }

    void has(String file, String part) throws Exception {
        String text = Files.readString(new File(service.getCacheDir(), file).toPath());
        assertTrue(text, text.contains(part));
    }

    void ran(String... parts) {
        // Each part must occur inside some recorded command; on failure the message lists all
        // commands.
        for (String part : parts) assertTrue(part + " not in " + commands, commands.stream().anyMatch(c -> c.contains(part)));
    }

    @Test
    public void stunnelHttpsBridgesSocksToStunnelAndExcludesSavedApps() throws Exception {
        PackageInfo bank = new PackageInfo();
        bank.packageName = "org.example.bank";
        Shadows.shadowOf(phone.app.getPackageManager()).installPackage(bank);
        // The excluded set holds one installed package and one that is not installed; only the
        // installed one ends up disallowed, followed by the app's own package.
        PreferenceStore.prefs(phone.app).edit().putStringSet(PerAppTools.EXCLUDED_APPS, Set.of("org.example.bank", "org.example.gone")).apply();
        PreferenceStore.putString(phone.app, "USERNAME", "alice");
        PreferenceStore.putString(phone.app, "PASSWORD", "alice-pass");
        // NL row 0 takes the HTTPS backend path, so a jsocks bridge on 8093 carries the signed-in
        // credentials to stunnel.
        connect("CONNECT_STUNNEL", server("stunnel", "NL", 0));
        has("stunnel-vpn.conf", "accept = 127.0.0.1:8093\nconnect = st1.example.net:443\n");
        has("jsocks-vpn.conf", "\"port\": 8093,\n                \"user\": \"alice\",\n                \"pass\": \"alice-pass\"");
        ran("/libstunnel.so " + service.getCacheDir() + "/stunnel-vpn.conf", "/libpdnsd.so -c " + service.getCacheDir() + "/pdnsd-vpn.conf");
        assertEquals(List.of("org.example.bank", phone.app.getPackageName()), ShadowVpnServiceBuilder.last.disallowedApps);
    }

    @Test
    public void shadowsocksStartsLocalTunnelAndProtectedDns() throws Exception {
        connect("CONNECT_SHADOWSOCKS", server("tikfast", "US", 0).put("Password", "ss\"secret"));
        // %d is the local port: 5080 for ss-local and 7053 for ss-tunnel; the escaped quote checks
        // how the password is written.
        String conf = "{\"server\": \"tf1.example.net\", \"server_port\": 8388, \"local_port\": %d, \"password\": \"ss\\\"secret\", \"method\":\"aes-256-cfb\"";
        has("ss-local-vpn.conf", String.format(conf, 5080));
        has("ss-tunnel-vpn.conf", String.format(conf, 7053));
        // pdnsd is pointed at the protect_path socket in the app's data dir.
        has("pdnsd-vpn.conf", "protect = \"" + phone.app.getApplicationInfo().dataDir + "/protect_path\";");
        ran("/libss-local.so -u -b 127.0.0.1 -t 600 -c " + service.getCacheDir() + "/ss-local-vpn.conf",
                "/libss-tunnel.so -u -t 600 -b 127.0.0.1 -l 7053 -L 8.8.8.8:53", "/libpdnsd-ssr.so -c ");
    }

    @Test
    public void ssrStartsDaemonAndTunnelThenDisconnectKillsAll() throws Exception {
        connect("CONNECT_SSR", server("vpnplus", "US", 0));
        has("ssr-vpn.conf", "\"vp1.example.net\", \"server_port\": 8989, \"local_port\": 5080, \"password\": \"ssr-secret\", \"method\":\"aes-256-cfb\", \"timeout\": 600, \"protocol\": \"auth_sha1_v4\", \"obfs\": \"tls1.2_ticket_auth\"");
        has("ssr-tunnel.conf", "\"local_port\": 7053");
        ran("/libssr.so -u -c " + service.getCacheDir() + "/ssr-vpn.conf", "/libssr.so -u -c " + service.getCacheDir() + "/ssr-tunnel.conf");
        // DISCONNECT must report EVENT_NOTCONNECTED, kill the SSR tunnel by name and leave
        // isConnected false.
        deliver(new Intent(phone.app, ProxyVPNService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        assertEquals(List.of("EVENT_NOTCONNECTED"), events);
        ran("pkill -9 ssr-tunnel");
        assertFalse(service.isConnected());
    }

    @Test
    public void stunnelSocks5ListensForTun2socksThenStopActionKillsByPidFile() throws Exception {
        // Row 1 is a SOCKS5 backend: stunnel itself accepts on 5080 for tun2socks, so no jsocks
        // config is written.
        connect("CONNECT_STUNNEL", server("stunnel", "NL", 1));
        has("stunnel-vpn.conf", "accept = 127.0.0.1:5080\nconnect = st2.example.net:8443\n");
        assertFalse(new File(service.getCacheDir(), "jsocks-vpn.conf").exists());
        File pid = new File(service.getCacheDir(), "stunnel-vpn.pid");
        Files.writeString(pid.toPath(), "4242\n");
        // The first action of the Connected notification is the stop action; its saved intent is
        // started directly, as a tap would start it.
        NotificationCompat.Action stop = NotificationCompat.getAction(Shadows.shadowOf(service).getLastForegroundNotification(), 0);
        phone.app.startService(Shadows.shadowOf(stop.getActionIntent()).getSavedIntent());
        assertNotNull(phone.deliverUntil(ProxyVPNService.class));
        assertEquals(List.of("EVENT_NOTCONNECTED"), events);
        // The stop must both kill pid 4242 through Process and delete the pid file.
        assertTrue(ShadowProcess.wasKilled(4242) && !pid.exists());
        ran("kill -9 4242", "pkill -9 stunnel", "pkill -9 pdnsd", "pkill -9 tun2socks");
        // The network callback registered by connect is gone after the stop.
        assertEquals(0, Shadows.shadowOf(phone.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }
}
