package com.gartetra.Services;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import androidx.core.app.NotificationCompat;

import com.gartetra.Utils.PerAppTools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import accountserver.AccountServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;

import shadows.ShadowVpnServiceBuilder;
import testsupport.Phone;
import util.PreferenceStore;

/** J8: ProxyVPNService started with the intents MainActivity's connect methods build, and its stop paths. */
@RunWith(RobolectricTestRunner.class)
public class ProxyVPNServiceTest {
    private final Phone phone = new Phone();
    private final List<String> events = new ArrayList<>();
    private final List<String> commands = net.android.tunneling.System.commands;
    private ProxyVPNService service;

    @Before
    public void setUp() {
        commands.clear();
        net.android.tunneling.System.receivedFds.clear();
        NetworkMonitor.INSTANCE.stopWatcher(); // a process-wide object: left registered by the previous test
        service = phone.service(ProxyVPNService.class);
        ((ProxyVPNService.LocalBinder) service.onBind(new Intent(phone.app, ProxyVPNService.class)))
                .getService().registerCallback((data, event) -> events.add(event));
        events.clear();
    }

    static JSONObject server(String service, String country, int i) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(AccountServer.DATA))))
                .getJSONObject("Servers").getJSONObject(service).getJSONArray(country).getJSONObject(i);
    }

    /** As MainActivity.connectStunnel builds it. */
    private Intent stunnel(JSONObject server) {
        Intent intent = connect("CONNECT_STUNNEL", server);
        intent.putExtra("STUNNEL_BACKEND_MODE", server.optInt("Mode") == 0 ? "STUNNEL_HTTPS" : "STUNNEL_SOCKS5");
        JSONObject auth = server.optBoolean("ShouldAuth", true) ? null : server.optJSONObject("Authentication");
        intent.putExtra("LOCAL_USERNAME", auth == null ? PreferenceStore.getString(phone.app, "USERNAME", "") : auth.optString("username"));
        return intent.putExtra("LOCAL_PASSWORD", auth == null ? PreferenceStore.getString(phone.app, "PASSWORD", "") : auth.optString("password"));
    }

    private Intent connect(String mode, JSONObject server) {
        return new Intent(phone.app, ProxyVPNService.class).putExtra("EVENT_KEY", "CONNECT").putExtra("MODE_KEY", mode)
                .putExtra("REMOTE_SERVER", server.optString("Address")).putExtra("REMOTE_PORT", server.optInt("Port"))
                .putExtra("REMOTE_ENCRYPTION", server.optString("Encryption")).putExtra("REMOTE_PASSWORD", server.optString("Password"))
                .putExtra("REMOTE_PROTOCOL", server.optString("Protocol")).putExtra("REMOTE_OBFS", server.optString("Obfs"))
                .putExtra("REMOTE_OBFS_PARAM", "").putExtra("REMOTE_PROTOCOL_PARAM", "");
    }

    private void deliver(Intent intent) {
        phone.app.startService(intent);
        assertNotNull(phone.deliverUntil(ProxyVPNService.class));
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(service.getCacheDir(), name).toPath()));
    }

    private String command(String part) {
        for (String c : commands) if (c.contains(part)) return c;
        throw new AssertionError(part + " not in " + commands);
    }

    /** The VPN is up: tun2socks got the builder's descriptor, the callback EVENT_SUCCESS, the network is watched. */
    private void assertEstablished() throws InterruptedException {
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.last;
        assertEquals("Gartetra VPN", builder.session);
        assertEquals(List.of("26.26.26.1/24"), builder.addresses);
        assertEquals(List.of("4.2.2.4"), builder.dnsServers);
        assertEquals(List.of("0.0.0.0/0"), builder.routes);
        assertTrue(builder.disallowedApps.contains(phone.app.getPackageName()));
        String tun2socks = command("/libtun2socks.so");
        assertTrue(tun2socks, tun2socks.contains("--socks-server-addr 127.0.0.1:5080 ") && tun2socks.contains("--dnsgw 26.26.26.1:8053"));
        int fd = Integer.parseInt(tun2socks.replaceAll(".*--tunfd (\\d+).*", "$1"));
        List<Integer> received = net.android.tunneling.System.receivedFds;
        for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(20); // the stand-in reads on its own thread
        assertEquals(List.of(fd), received);
        assertEquals(List.of("EVENT_SUCCESS"), events);
        assertTrue(service.isConnected());
        assertEquals(1, Shadows.shadowOf(phone.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertEquals("Connected", NotificationCompat.getContentText(Shadows.shadowOf(service).getLastForegroundNotification()));
    }

    @Test
    public void stunnelHttpsBackendBridgesSocksToStunnelWithSavedAppsExcluded() throws Exception {
        PackageInfo excluded = new PackageInfo();
        excluded.packageName = "org.example.bank";
        Shadows.shadowOf(phone.app.getPackageManager()).installPackage(excluded);
        PreferenceStore.prefs(phone.app).edit().putStringSet(PerAppTools.EXCLUDED_APPS, Collections.singleton("org.example.bank")).apply();
        PreferenceStore.putString(phone.app, "USERNAME", "alice");
        PreferenceStore.putString(phone.app, "PASSWORD", "alice-pass");

        deliver(stunnel(server("stunnel", "NL", 0)));

        assertTrue(file("stunnel-vpn.conf").contains("accept = 127.0.0.1:8093\nconnect = st1.example.net:443\n"));
        String jsocks = file("jsocks-vpn.conf");
        assertTrue(jsocks, jsocks.contains("\"port\": 5080\n") && jsocks.contains("\"port\": 8093,\n")
                && jsocks.contains("\"user\": \"alice\"") && jsocks.contains("\"pass\": \"alice-pass\""));
        command("/libstunnel.so " + service.getCacheDir() + "/stunnel-vpn.conf");
        command("/libpdnsd.so -c " + service.getCacheDir() + "/pdnsd-vpn.conf");
        assertEquals(List.of("org.example.bank", phone.app.getPackageName()), ShadowVpnServiceBuilder.last.disallowedApps);
        assertEstablished();
    }

    @Test
    public void stunnelSocks5BackendListensForTun2socksItself() throws Exception {
        deliver(stunnel(server("stunnel", "NL", 1)));
        assertTrue(file("stunnel-vpn.conf").contains("accept = 127.0.0.1:5080\nconnect = st2.example.net:8443\n"));
        assertFalse(new File(service.getCacheDir(), "jsocks-vpn.conf").exists());
        assertEstablished();
    }

    @Test
    public void shadowsocksStartsLocalTunnelAndProtectedDns() throws Exception {
        deliver(connect("CONNECT_SHADOWSOCKS", server("tikfast", "US", 0)));
        String common = "{\"server\": \"tf1.example.net\", \"server_port\": 8388, \"local_port\": %d, \"password\": \"ss-secret\", \"method\":\"aes-256-cfb\"";
        assertTrue(file("ss-local-vpn.conf").startsWith(String.format(common, 5080)));
        assertTrue(file("ss-tunnel-vpn.conf").startsWith(String.format(common, 7053)));
        String pdnsd = file("pdnsd-vpn.conf");
        assertTrue(pdnsd, pdnsd.contains("protect = \"" + phone.app.getApplicationInfo().dataDir + "/protect_path\";") && pdnsd.contains("port = 7053;"));
        command("/libss-local.so -u -b 127.0.0.1 -t 600 -c " + service.getCacheDir() + "/ss-local-vpn.conf");
        command("/libss-tunnel.so -u -t 600 -b 127.0.0.1 -l 7053 -L 8.8.8.8:53");
        command("/libpdnsd-ssr.so -c ");
        assertEstablished();
    }

    @Test
    public void ssrStartsDaemonAndTunnelThenDisconnectKillsAll() throws Exception {
        deliver(connect("CONNECT_SSR", server("vpnplus", "DE", 0)));
        String ssr = file("ssr-vpn.conf");
        assertTrue(ssr, ssr.startsWith("{\"server\": \"vp1.example.net\", \"server_port\": 8989, \"local_port\": 5080, \"password\": \"ssr-secret\"")
                && ssr.contains("\"protocol\": \"auth_sha1_v4\", \"obfs\": \"tls1.2_ticket_auth\""));
        assertTrue(file("ssr-tunnel.conf").contains("\"local_port\": 7053"));
        command("/libssr.so -u -c " + service.getCacheDir() + "/ssr-vpn.conf");
        command("/libssr.so -u -c " + service.getCacheDir() + "/ssr-tunnel.conf");
        assertEstablished();

        events.clear();
        deliver(new Intent(phone.app, ProxyVPNService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        assertEquals(List.of("EVENT_NOTCONNECTED"), events);
        command("pkill -9 ssr-tunnel");
        assertFalse(service.isConnected());
    }

    @Test
    public void stopActionFromNotificationKillsByPidFileAndStopsWatching() throws Exception {
        deliver(connect("CONNECT_SHADOWSOCKS", server("shadowsocks", "NL", 0)));
        assertEstablished();
        File pid = new File(service.getCacheDir(), "ss-local-vpn.pid");
        Files.write(pid.toPath(), "4242\n".getBytes());
        events.clear();

        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        PendingIntent stop = NotificationCompat.getAction(notification, 0).getActionIntent();
        phone.app.startService(Shadows.shadowOf(stop).getSavedIntent());
        assertNotNull(phone.deliverUntil(ProxyVPNService.class));

        assertEquals(List.of("EVENT_NOTCONNECTED"), events);
        assertTrue(ShadowProcess.wasKilled(4242));
        command("kill -9 4242");
        assertFalse(pid.exists());
        for (String name : new String[]{"ss-local", "ss-tunnel", "pdnsd", "tun2socks"}) command("pkill -9 " + name);
        assertNull(service.vpnThread);
        assertEquals(0, Shadows.shadowOf(phone.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }
}
