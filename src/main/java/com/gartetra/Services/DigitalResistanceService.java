/*
 * Started and bound service that runs local proxy daemons for one of three modes and tears them
 * down again. onStartCommand reads EVENT_KEY. On CONNECT it stores the server settings, and for a
 * MODE_KEY of CONNECT_SHADOWSOCKSR, CONNECT_STUNNEL or CONNECT_SUPERSOCKS it writes a config file
 * under the files directory, launches native binaries from the native library directory, marks the
 * service connected, shows a foreground notification and reports EVENT_SUCCESS. DISCONNECT runs
 * stopAll, which kills the daemons, stops the in-process proxy, stops the service and reports
 * EVENT_NOTCONNECTED. Bound clients get the instance through ServiceBinder and may set
 * eventListener, which is null-checked before every event.
 */
package com.gartetra.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.gartetra.Activities.MainActivity;
import com.gartetra.R;

import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.HttpProxyServerBootstrap;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

import tunnel.NativeProcess;
import tunnel.ServiceEventListener;
import tunnel.UpstreamProxyManager;

/**
 * Android Native Tunneling Service Daemon
 */
public class DigitalResistanceService extends Service {

    /**
     * Set from REMOTE_PORT on every CONNECT; getInt yields 0 when the extra is absent.
     */
    public int remotePort = 0;
    public String remoteServer = "", remoteEncryption = "", localUsername = "", localPassword = "", remotePassword = "", remoteProtocol = "", remoteProtocolParam = "", remoteObfs = "", remoteObfsParam = "", notificationChannelId = "";
    /**
     * Default local ports: socksPort is the local listen port the notification advertises as
     * SOCKS5, httpsPort is the in-process HTTP proxy, and httpProxyPort is the hop shared by soh,
     * stunnel and UpstreamProxyManager in CONNECT_SUPERSOCKS mode.
     */
    public int socksPort = 8001, httpsPort = 8002, httpProxyPort = 9092;
    public final ServiceBinder binder = new ServiceBinder();
    /**
     * True after a successful CONNECT branch and false after stopAll; a CONNECT with an unmatched
     * mode leaves it unchanged.
     */
    public boolean connected = false;
    /**
     * Last MODE_KEY received; showNotification checks it to decide whether to list the HTTPS port.
     */
    public String mode = "";
    public ServiceEventListener eventListener;
    /**
     * Only set in CONNECT_SUPERSOCKS mode; a new connect in that mode stops the previous process
     * first.
     */
    public NativeProcess sohProcess;
    public HttpProxyServer proxyServer;

    /**
     * PrintWriter creates or truncates the file and println adds a trailing line separator; a
     * FileNotFoundException is only printed, and callers still go on to launch their daemon.
     */
    public static void writeFile(File file, String str) {
        try {
            PrintWriter printWriter = new PrintWriter(file);
            printWriter.println(str);
            printWriter.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public final HttpProxyServer createProxyServer() {
        // Binds to loopback only, so the proxy listens for connections from this device alone.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", httpsPort);
        HttpProxyServerBootstrap builder = DefaultHttpProxyServer.bootstrap();
        builder.withPort(httpsPort);
        builder.withAddress(address);
        // Outbound traffic is chained via UpstreamProxyManager, given httpProxyPort and the local
        // credentials from the last CONNECT_SUPERSOCKS intent.
        builder.withChainProxyManager(new UpstreamProxyManager(this, httpProxyPort, localUsername, localPassword));
        // start() binds the port; the caller catches any exception it throws and leaves
        // proxyServer null.
        return builder.start();
    }


    /**
     * Tears down everything in order: stunnel and ssr by pid file, then the local proxy, then soh. Each
     * step ignores its own errors so that later steps still run.
     */
    public final void stopAll() {

        String[] programs = new String[]{"stunnel", "ssr"};


        for (String name : programs) {
            try {
                // Pid files are named <name>-telegram.pid in the files directory, the paths the
                // stunnel configs and the ssr command pass.
                File f = new File(getFilesDir().getPath() + "/" + name + "-telegram.pid");
                Integer pid;
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f))) {
                    // Only the first line is parsed; a missing file or a non-numeric line throws,
                    // and the catch below then skips the pkill and the delete for that name.
                    pid = Integer.valueOf(bufferedReader.readLine());
                }
                if (pid != null) {
                    android.os.Process.killProcess(pid);
                    net.android.tunneling.System.exec("kill -9 " + pid);
                }
                // Runs even after the pid was killed, removing any remaining process matched by
                // name.
                net.android.tunneling.System.exec("pkill -9 " + name);

                // Deleting the pid file keeps a later stopAll from reusing a stale pid.
                f.delete();

            } catch (Exception e) {
            }
        }

        try
        {
            if(proxyServer!=null)
                proxyServer.stop();
        }
        catch (Exception e)
        {
        }

        try
        {
            if(sohProcess!=null)
                sohProcess.stop();
        }
        catch (Exception e)
        {
        }
        finally {
            // Runs in finally, so soh processes are killed by name even when sohProcess is null or
            // its stop threw.
            net.android.tunneling.System.exec("pkill -9 soh");
        }

        connected = false;
        stopSelf();
        if (eventListener != null) {
            eventListener.onEvent("EVENT_NOTCONNECTED");
        }

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id is the class's toString text; below Android O the id stays empty,
            // which NotificationCompat ignores on those versions.
            String channelId = getClass().toString();

            // High importance lets the foreground notification appear as a heads-up.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Proxy Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationChannelId = channelId;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    public final void showNotification() {

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require an explicit mutability flag; FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing matching PendingIntent.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        String str = "tg://socks?server=127.0.0.1&port=" + socksPort;

        // Request code 0 is shared with the content intent, but the two Intents differ in action
        // and data, so the PendingIntents stay distinct.
        PendingIntent addProxyIntentPending = PendingIntent.getActivity(this, 0, new Intent("android.intent.action.VIEW", Uri.parse(str)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationText = "Listening On Port " + socksPort + " (Socks5)\n";

        // The HTTPS line appears only in CONNECT_SUPERSOCKS mode and only when createProxyServer
        // succeeded.
        if (mode.equals("CONNECT_SUPERSOCKS") && proxyServer != null)
            notificationText += "Listening On Port " + httpsPort + " (Https) \n";


        NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        compatBuilder.setContentTitle(getString(R.string.app_name));
        compatBuilder.setContentText(notificationText);
        compatBuilder.setSmallIcon(R.mipmap.ic_launcher);
        compatBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        compatBuilder.setWhen(System.currentTimeMillis());
        compatBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        compatBuilder.setContentIntent(notificationPendingIntent);
        compatBuilder.addAction(new NotificationCompat.Action(R.drawable.security, "Configure Proxy", addProxyIntentPending));
        Notification notification = compatBuilder.build();
        // Later calls with the same id replace the shown notification rather than adding a second
        // one.
        startForeground(1048576, notification);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent, which lands here and starts
        // nothing.
        if (intent == null || intent.getExtras() == null) {
            return START_STICKY;
        }
        BaseBundle extras = intent.getExtras();

        // A missing EVENT_KEY counts as DISCONNECT; a value that is neither CONNECT nor DISCONNECT
        // does nothing.
        String str = extras.getString("EVENT_KEY", "DISCONNECT");
        if (str.equals("CONNECT")) {
            // Without MODE_KEY the mode is CONNECT_SHADOWSOCKS, which matches no branch below, so
            // only the fields set just here change.
            str = extras.getString("MODE_KEY", "CONNECT_SHADOWSOCKS");
            this.mode = str;
            this.remoteServer = extras.getString("REMOTE_SERVER");
            this.remotePort = extras.getInt("REMOTE_PORT");

            if (str.equals("CONNECT_SHADOWSOCKSR")) {

                this.remoteEncryption = extras.getString("REMOTE_ENCRYPTION");
                this.remotePassword = extras.getString("REMOTE_PASSWORD");
                this.remoteObfs = extras.getString("REMOTE_OBFS");
                this.remoteObfsParam = extras.getString("REMOTE_OBFS_PARAM");
                this.remoteProtocol = extras.getString("REMOTE_PROTOCOL");
                this.remoteProtocolParam = extras.getString("REMOTE_PROTOCOL_PARAM");

                // Values are quoted as JSON strings (an absent one as ""), so a quote in any field keeps the JSON valid.
                str = String.format(Locale.ENGLISH, "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600, \"protocol\": %s, \"obfs\": %s, \"obfs_param\": %s, \"protocol_param\": %s}", JSONObject.quote(this.remoteServer), this.remotePort, socksPort, JSONObject.quote(this.remotePassword), JSONObject.quote(this.remoteEncryption), JSONObject.quote(this.remoteProtocol), JSONObject.quote(this.remoteObfs), JSONObject.quote(this.remoteObfsParam), JSONObject.quote(this.remoteProtocolParam));

                // Rewritten on each SSR connect, so it holds the settings of the latest intent.
                writeFile(new File(getFilesDir().getPath() + "/ssr-telegram.conf"), str);

                // Joined with spaces below into one command line; the argument after -f is the
                // ssr-telegram.pid path that stopAll reads.
                String[] ssrcommand = {getApplicationInfo().nativeLibraryDir + "/libssr.so", "-u", "-c", getFilesDir().getPath() + "/ssr-telegram.conf", "-f ", getFilesDir().getPath() + "/ssr-telegram.pid"};
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    stringBuilder.append(ssrcommand[i]);
                    stringBuilder.append(" ");
                }
                Log.d("DigitalResistance", stringBuilder.toString());

                net.android.tunneling.System.exec(stringBuilder.toString());
                Log.v("DigitalResistance", "[+] SpeedPlus For Telegram Has been Started.");
                this.connected = true;
                showNotification();
                if (this.eventListener != null) {
                    this.eventListener.onEvent("EVENT_SUCCESS");
                }
            } else if (str.equals("CONNECT_STUNNEL")) {
                this.localUsername = extras.getString("LOCAL_USERNAME");
                this.localPassword = extras.getString("LOCAL_PASSWORD");

                str = String.format(Locale.ENGLISH, "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n", getFilesDir().getPath() + "/stunnel-telegram.pid", socksPort, this.remoteServer, this.remotePort);

                // Same config and pid paths as CONNECT_SUPERSOCKS uses, so stopAll's stunnel entry
                // covers both modes.
                writeFile(new File(getFilesDir().getPath() + "/stunnel-telegram.conf"), str);

                str = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir().getPath() + "/stunnel-telegram.conf";

                net.android.tunneling.System.exec(str);

                Log.v("DigitalResistance", "[+] Stunnel Telegram Daemon has been Started.");
                Log.v("DigitalResistance", str);

                showNotification();
                this.connected = true;

                if (eventListener != null) {
                    this.eventListener.onEvent("EVENT_SUCCESS");
                }
            } else if (str.equals("CONNECT_SUPERSOCKS")) {
                this.localUsername = extras.getString("LOCAL_USERNAME");
                this.localPassword = extras.getString("LOCAL_PASSWORD");

                // The soh config names its SOCKS listener on socksPort and an HTTP entry on
                // httpProxyPort carrying the quoted local credentials; logs go to the cache
                // directory at debug level.
                str = String.format(
                        Locale.ENGLISH,
                        "{\n" +
                                "    \"log\": {\n" +
                                "        \"dir\": \"%s\",\n" +
                                "        \"level\": \"debug\"\n" +
                                "    },\n" +
                                "    \"settings\": {\n" +
                                "        \"readBufferSize\": 4096,\n" +
                                "        \"writeBufferSize\": 4096\n" +
                                "    },\n" +
                                "    \"proxies\": [\n" +
                                "        {\n" +
                                "            \"socks\": {\n" +
                                "                \"address\": \"127.0.0.1\",\n" +
                                "                \"port\": %d\n" +
                                "            },\n" +
                                "            \"http\": {\n" +
                                "                \"address\": \"127.0.0.1\",\n" +
                                "                \"port\": %d,\n" +
                                "                \"user\": %s,\n" +
                                "                \"pass\": %s\n" +
                                "            }\n" +
                                "        }\n" +
                                "    ]\n" +
                                "}",
                        getCacheDir(),
                        socksPort,
                        httpProxyPort,
                        JSONObject.quote(this.localUsername),
                        JSONObject.quote(this.localPassword)
                );

                File configFile = new File(getFilesDir().getPath() + "/jsocks-vpn.conf");

                writeFile(configFile, str);

                str = configFile.getPath();

                // Stopping any earlier soh first keeps a single NativeProcess tracked in the
                // field.
                if (this.sohProcess != null)
                    this.sohProcess.stop();


                this.sohProcess = new NativeProcess(getApplicationInfo().nativeLibraryDir + "/libsoh.so", "-c", str);
                this.sohProcess.thread.start();



                try
                {
                    this.proxyServer = createProxyServer();
                }
                catch (Exception err)
                {
                    // A failed start leaves the other daemons running; only the notification's
                    // HTTPS line depends on this field.
                    this.proxyServer = null;
                }

                // Unlike CONNECT_STUNNEL, stunnel here accepts on httpProxyPort (9092 by default),
                // the port that soh's HTTP entry and UpstreamProxyManager point at, and forwards
                // it to the remote server.
                str = String.format(Locale.ENGLISH, "pid = %s\n[proxy]\naccept = 127.0.0.1:%d\nconnect = %s:%d\nclient = yes\n", getFilesDir().getPath() + "/stunnel-telegram.pid", httpProxyPort, this.remoteServer, this.remotePort);

                writeFile(new File(getFilesDir().getPath() + "/stunnel-telegram.conf"), str);

                str = getApplicationInfo().nativeLibraryDir + "/libstunnel.so " + getFilesDir().getPath() + "/stunnel-telegram.conf";

                net.android.tunneling.System.exec(str);

                Log.v("DigitalResistance", "[+] Stunnel Telegram Daemon has been Started.");
                Log.v("DigitalResistance", str);

                showNotification();

                this.connected = true;

                if (eventListener != null) {
                    this.eventListener.onEvent("EVENT_SUCCESS");
                }
            }
        } else if (str.equals("DISCONNECT")) {
            // Also reached when EVENT_KEY is absent but other extras exist.
            this.stopAll();
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }


    /**
     * Binding clients (MainActivity, ConnectedActivity) get the service itself through it.
     */
    public final class ServiceBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }


    /**
     * LittleProxy chained-proxy entry that sends requests through host:port and adds Basic proxy
     * authentication when a username is set.
     */
    public static final class AuthenticatedProxy extends ChainedProxyAdapter {

        public Integer port;
        public String host, username, password;

        public AuthenticatedProxy(String hostname,
                                  Integer port,
                                  String username,
                                  String password) {
            this.host = hostname;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        /**
         * Resolves the host on each call; a lookup failure becomes an unchecked RuntimeException.
         */
        @Override
        public final InetSocketAddress getChainedProxyAddress() {
            try {
                return new InetSocketAddress(InetAddress.getByName(this.host), this.port);
            } catch (UnknownHostException e) {
                throw new RuntimeException("Unable to resolve " + this.host);
            }
        }

        @Override
        public final void filterRequest(HttpObject httpRequestMessage) {
            // Only request heads get the header; body chunks pass unchanged, as does everything
            // when username is null.
            if ((httpRequestMessage instanceof HttpRequest) && (this.username != null)) {

                HttpRequest httpReq = (HttpRequest) httpRequestMessage;

                String authString = this.username + ":" + this.password;

                // NO_WRAP keeps the encoding on one line; for example, username u and password p
                // give u:p, encoded as dTpw, for a header value of Basic dTpw.
                String encodedAuthString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);

                String scheme = "Basic";

                String auth = new StringBuilder(scheme).append(" ").append(encodedAuthString).toString();

                // add appends the header rather than replacing an existing Proxy-Authorization
                // value.
                httpReq.headers()
                        .add("Proxy-Authorization", auth);

            }
        }

    }
}
