/*
 * Starts DigitalResistanceService with the CONNECT and DISCONNECT intents the main screen builds,
 * then checks the files written to its files dir, the recorded command lines, the foreground
 * notification and the reported events. setUp clears the shared command list and attaches an event
 * listener through the binder before anything is delivered, so events holds only this test's
 * reports. Server rows come from ProxyVPNServiceTest.server.
 */
package com.gartetra.Services;

import static com.gartetra.Services.ProxyVPNServiceTest.server;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.Phone;

/** DigitalResistanceService started with the intents MainActivity's connectShadowsocksR / connectSuperSocks build. */
@RunWith(RobolectricTestRunner.class)
public class DigitalResistanceServiceTest {
    final Phone phone = new Phone();
    /**
     * commands is a static list filled by net.android.tunneling.System and shared by every test in
     * the process, which is why setUp clears it.
     */
    final List<String> events = new ArrayList<>(), commands = net.android.tunneling.System.commands;
    DigitalResistanceService service;

    @Before
    public void setUp() {
        commands.clear();
        service = phone.service(DigitalResistanceService.class);
        ((DigitalResistanceService.ServiceBinder) service.onBind(new Intent())).getService().eventListener = events::add;
    }

    void deliver(Intent intent) {
        phone.app.startService(intent);
        // deliverUntil must return non-null, which proves the queued start reached this service.
        assertNotNull(phone.deliverUntil(DigitalResistanceService.class));
    }

    Intent connect(String mode, JSONObject s) {
        // The obfs and protocol params are sent blank, as the main screen sends them.
        Intent intent = new Intent(phone.app, DigitalResistanceService.class).putExtra("EVENT_KEY", "CONNECT").putExtra("MODE_KEY", mode)
                .putExtra("REMOTE_PORT", s.optInt("Port")).putExtra("REMOTE_OBFS_PARAM", "").putExtra("REMOTE_PROTOCOL_PARAM", "");
        // Each entry is a JSON field and an extra suffix, so Address:SERVER puts the Address value
        // under REMOTE_SERVER. Unlike ProxyVPNServiceTest.connect, fields missing from the JSON
        // are left out rather than sent as empty strings.
        for (String key : new String[]{"Address:SERVER", "Encryption:ENCRYPTION", "Password:PASSWORD", "Protocol:PROTOCOL", "Obfs:OBFS"}) {
            if (s.has(key.split(":")[0])) intent.putExtra("REMOTE_" + key.split(":")[1], s.optString(key.split(":")[0]));
        }
        return intent;
    }

    String file(String name) throws Exception {
        return Files.readString(new File(service.getFilesDir(), name).toPath());
    }

    String notificationText() {
        // Reads the content text of the latest foreground notification.
        return NotificationCompat.getContentText(Shadows.shadowOf(service).getLastForegroundNotification()).toString();
    }

    @Test
    public void telegramSsrListensOn8001WithConfigureProxyActionThenStopAllKillsSsr() throws Exception {
        // The quote and backslash in the password test JSON escaping in the written config.
        Intent intent = connect("CONNECT_SHADOWSOCKSR", server("socks5", "NL", 0).put("Password", "ssr\"se\\cret"));
        intent.removeExtra("REMOTE_OBFS_PARAM"); // an optional field absent
        deliver(intent);
        // The config begins with a fixed field order, so a prefix check pins the host, port 8989
        // and local port 8001.
        assertTrue(file("ssr-telegram.conf").startsWith("{\"server\": \"tg1.example.net\", \"server_port\": 8989, \"local_port\": 8001, \"password\": "));
        // Parsing the file back proves that escaping round-trips and that a missing
        // REMOTE_OBFS_PARAM becomes an empty obfs_param.
        JSONObject conf = new JSONObject(file("ssr-telegram.conf"));
        assertEquals("ssr\"se\\cret", conf.getString("password"));
        assertEquals("", conf.getString("obfs_param"));
        String dir = service.getFilesDir().getPath();
        // The command line is compared exactly, including the double space after -f.
        assertTrue(commands.get(0).endsWith("/libssr.so -u -c " + dir + "/ssr-telegram.conf -f  " + dir + "/ssr-telegram.pid"));
        assertEquals("Listening On Port 8001 (Socks5)\n", notificationText());
        NotificationCompat.Action action = NotificationCompat.getAction(Shadows.shadowOf(service).getLastForegroundNotification(), 0);
        assertEquals("Configure Proxy", action.getTitle());
        // The action's saved intent carries a tg socks link to the local SOCKS5 port 8001.
        assertEquals("tg://socks?server=127.0.0.1&port=8001", Shadows.shadowOf(action.getActionIntent()).getSavedIntent().getDataString());
        assertEquals(List.of("EVENT_SUCCESS"), events);

        // The test writes the pid file itself so that DISCONNECT has a pid to read. DISCONNECT
        // kills that pid and then kills the process by name.
        Files.writeString(new File(service.getFilesDir(), "ssr-telegram.pid").toPath(), "4242\n");
        deliver(new Intent(phone.app, DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        assertTrue(commands.containsAll(List.of("kill -9 4242", "pkill -9 ssr")));
    }

    @Test
    public void supersocksChainsLocalProxyToStunnelWithBasicAuthThenStopAll() throws Exception {
        CompletableFuture<List<String>> upstream = new CompletableFuture<>();
        // The test listens on 9092 itself, which is the accept port in the written stunnel config,
        // so the chained proxy's upstream request arrives here.
        try (ServerSocket stunnel = new ServerSocket(9092, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = stunnel.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    List<String> head = new ArrayList<>();
                    // Collects request headers up to the blank line. A stream closed early makes
                    // readLine return null, which throws and fails the future.
                    for (String line; !(line = in.readLine()).isEmpty(); ) head.add(line);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    upstream.complete(head);
                } catch (Exception e) {
                    upstream.completeExceptionally(e);
                }
            }).start();
            // a ShouldAuth server: MainActivity sends the signed-in USERNAME / PASSWORD
            deliver(connect("CONNECT_SUPERSOCKS", server("supersocks", "DE", 0)).putExtra("LOCAL_USERNAME", "alice").putExtra("LOCAL_PASSWORD", "alice-pass"));
            assertTrue(file("stunnel-telegram.conf").contains("accept = 127.0.0.1:9092\nconnect = sup1.example.net:443\n"));
            assertTrue(file("jsocks-vpn.conf").contains("\"port\": 9092,\n                \"user\": \"alice\",\n                \"pass\": \"alice-pass\""));
            // The in-process soh proxy thread must already have been started by the connect.
            assertNotEquals(Thread.State.NEW, service.sohProcess.thread.getState());
            assertEquals("Listening On Port 8001 (Socks5)\nListening On Port 8002 (Https) \n", notificationText());
            assertEquals(List.of("EVENT_SUCCESS"), events);

            // A plain HTTP proxy request to local port 8002 travels through the chain; the first
            // reply line is the 200 written by the listener above.
            try (Socket client = new Socket("127.0.0.1", 8002)) {
                client.getOutputStream().write("GET http://example.test/ HTTP/1.1\r\nHost: example.test\r\n\r\n".getBytes());
                assertEquals("HTTP/1.1 200 OK", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
            }
            // Basic auth is the base64 of user:password, built from the credentials put in the
            // intent.
            String auth = Base64.encodeToString("alice:alice-pass".getBytes(), Base64.NO_WRAP);
            assertTrue(upstream.get(10, TimeUnit.SECONDS).contains("Proxy-Authorization: Basic " + auth));
        }
        // Written after the listener has closed, so DISCONNECT finds pid 4343 to kill.
        Files.writeString(new File(service.getFilesDir(), "stunnel-telegram.pid").toPath(), "4343\n");
        events.clear();
        deliver(new Intent(phone.app, DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        assertTrue(commands.containsAll(List.of("kill -9 4343", "pkill -9 stunnel", "pkill -9 soh")));
        // Once stopped, port 8002 refuses connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8002).close());
        assertFalse(service.connected);
        assertEquals(List.of("EVENT_NOTCONNECTED"), events);
    }
}
