package com.gartetra.Services;

import static com.gartetra.Services.ProxyVPNServiceTest.server;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testsupport.Phone;
import util.PreferenceStore;

/** J9: DigitalResistanceService started with the intents MainActivity's connectShadowsocksR / connectSuperSocks build. */
@RunWith(RobolectricTestRunner.class)
public class DigitalResistanceServiceTest {
    private final Phone phone = new Phone();
    private final List<String> events = new ArrayList<>();
    private final List<String> commands = net.android.tunneling.System.commands;
    private DigitalResistanceService service;

    @Before
    public void setUp() {
        commands.clear();
        service = phone.service(DigitalResistanceService.class);
        ((DigitalResistanceService.ServiceBinder) service.onBind(new Intent(phone.app, DigitalResistanceService.class)))
                .getService().eventListener = events::add;
    }

    private void deliver(Intent intent) {
        phone.app.startService(intent);
        assertNotNull(phone.deliverUntil(DigitalResistanceService.class));
    }

    private Intent connect(String mode, JSONObject server) {
        return new Intent(phone.app, DigitalResistanceService.class).putExtra("EVENT_KEY", "CONNECT").putExtra("MODE_KEY", mode)
                .putExtra("REMOTE_SERVER", server.optString("Address")).putExtra("REMOTE_PORT", server.optInt("Port"));
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(service.getFilesDir(), name).toPath()));
    }

    @Test
    public void telegramSsrListensOn8001WithConfigureProxyAction() throws Exception {
        JSONObject server = server("socks5", "NL", 0);
        deliver(connect("CONNECT_SHADOWSOCKSR", server).putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"))
                .putExtra("REMOTE_PASSWORD", server.getString("Password")).putExtra("REMOTE_PROTOCOL", server.getString("Protocol"))
                .putExtra("REMOTE_OBFS", server.getString("Obfs")).putExtra("REMOTE_OBFS_PARAM", "").putExtra("REMOTE_PROTOCOL_PARAM", ""));

        assertTrue(file("ssr-telegram.conf").startsWith("{\"server\": \"tg1.example.net\", \"server_port\": 8989, \"local_port\": 8001, \"password\": \"ssr-secret\""));
        String dir = service.getFilesDir().getPath();
        assertTrue(commands.get(0), commands.get(0).endsWith("/libssr.so -u -c " + dir + "/ssr-telegram.conf -f  " + dir + "/ssr-telegram.pid"));
        Notification notification = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("Listening On Port 8001 (Socks5)\n", NotificationCompat.getContentText(notification));
        NotificationCompat.Action action = NotificationCompat.getAction(notification, 0);
        assertEquals("Configure Proxy", action.getTitle());
        assertEquals("tg://socks?server=127.0.0.1&port=8001", Shadows.shadowOf(action.getActionIntent()).getSavedIntent().getDataString());
        assertEquals(List.of("EVENT_SUCCESS"), events);
        assertTrue(service.connected);
    }

    @Test
    public void supersocksChainsLocalProxyToStunnelWithBasicAuthThenStopAll() throws Exception {
        PreferenceStore.putString(phone.app, "USERNAME", "alice");
        PreferenceStore.putString(phone.app, "PASSWORD", "alice-pass");
        CompletableFuture<List<String>> upstream = new CompletableFuture<>();
        try (ServerSocket stunnel = new ServerSocket(9092, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = stunnel.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    List<String> head = new ArrayList<>();
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) head.add(line);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    upstream.complete(head);
                } catch (Exception e) {
                    upstream.completeExceptionally(e);
                }
            }).start();

            // As MainActivity.connectSuperSocks builds it for a ShouldAuth server: the signed-in credentials.
            deliver(connect("CONNECT_SUPERSOCKS", server("supersocks", "DE", 0))
                    .putExtra("LOCAL_USERNAME", PreferenceStore.getString(phone.app, "USERNAME", ""))
                    .putExtra("LOCAL_PASSWORD", PreferenceStore.getString(phone.app, "PASSWORD", "")));

            assertTrue(file("stunnel-telegram.conf").contains("accept = 127.0.0.1:9092\nconnect = sup1.example.net:443\n"));
            assertTrue(file("jsocks-vpn.conf").contains("\"port\": 9092,\n                \"user\": \"alice\",\n                \"pass\": \"alice-pass\""));
            assertNotEquals(Thread.State.NEW, service.sohProcess.thread.getState());
            assertEquals("Listening On Port 8001 (Socks5)\nListening On Port 8002 (Https) \n",
                    NotificationCompat.getContentText(Shadows.shadowOf(service).getLastForegroundNotification()));
            assertEquals(List.of("EVENT_SUCCESS"), events);

            try (Socket client = new Socket("127.0.0.1", 8002)) {
                OutputStream out = client.getOutputStream();
                out.write("GET http://example.test/ HTTP/1.1\r\nHost: example.test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String status = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                assertEquals("HTTP/1.1 200 OK", status);
            }
            String auth = Base64.encodeToString("alice:alice-pass".getBytes(), Base64.NO_WRAP);
            assertTrue(upstream.get(10, TimeUnit.SECONDS).contains("Proxy-Authorization: Basic " + auth));
        }

        Files.write(new File(service.getFilesDir(), "stunnel-telegram.pid").toPath(), "4343\n".getBytes());
        events.clear();
        deliver(new Intent(phone.app, DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        assertTrue(commands.containsAll(List.of("kill -9 4343", "pkill -9 stunnel", "pkill -9 soh")));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8002).close());
        assertFalse(service.connected);
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("EVENT_NOTCONNECTED"), events);
    }
}
