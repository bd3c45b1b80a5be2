/*
 * Runs a local VPN whose traffic tun2socks hands to a chain of native proxy and DNS daemons,
 * chosen by the mode in the start intent. onStartCommand stores the remote settings from the
 * intent extras in fields, writes each daemon's config into the cache directory and launches the
 * daemons for that mode. startVPN then builds the tun interface, starts tun2socks and passes it
 * the tun descriptor over a local socket. The daemons meet on fixed loopback ports: tun2socks
 * talks SOCKS to mTun2SocksPort and sends DNS to mDnsPort, which pdnsd forwards either to
 * mDnsTunnelPort or straight to public servers. Each daemon writes a pid file named after it plus
 * "-vpn.pid", which killProcesses reads on disconnect, revoke or failed setup, and progress
 * reaches the one registered callback as ServiceKeys event strings.
 */
package com.gartetra.Services;

import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.gartetra.Utils.GeneralNotificationHelper;
import com.gartetra.Utils.IVpnService;
import com.gartetra.R;
import com.gartetra.Utils.PerAppTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

import o5.c_2;

import com.gartetra.Application;

import p5.b_2;

import tunnel.NativeProcess;

public class ProxyVPNService extends VpnService  implements IVpnService {

    /**
     * Keys and values carried in the start intent's extras, plus the event strings sent to the
     * callback; MODE_* values pick the daemon set in onStartCommand and STUNNEL_* values pick the
     * stunnel backend.
     */
    public static class ServiceKeys{
        public static final String MODE_KEY = "MODE_KEY";
        public static final String EVENT_KEY = "EVENT_KEY";
        public static final String EVENT_CONNECT = "CONNECT";
        public static final String EVENT_DISCONNECT = "DISCONNECT";
        public static final String EVENT_SUCCESS = "EVENT_SUCCESS";
        public static final String EVENT_LOG = "EVENT_LOG";
        public static final String EVENT_ERROR = "EVENT_ERROR";
        public static final String EVENT_NOTCONNECTED = "EVENT_NOTCONNECTED";

        public static final String MODE_SHADOWSOCKS = "CONNECT_SHADOWSOCKS";
        public static final String MODE_STUNNEL = "CONNECT_STUNNEL";
        public static final String MODE_SHADOWSOCKSR = "CONNECT_SSR";
        public static final String MODE_STUNNEL_BACKEND = "STUNNEL_BACKEND_MODE";
        public static final String STUNNEL_SOCKS5 = "STUNNEL_SOCKS5";
        public static final String STUNNEL_HTTPS = "STUNNEL_HTTPS";
        public static final String LOCAL_USERNAME = "LOCAL_USERNAME";
        public static final String LOCAL_PASSWORD = "LOCAL_PASSWORD";
        public static final String REMOTE_SERVER = "REMOTE_SERVER";
        public static final String REMOTE_PORT = "REMOTE_PORT";
        public static final String REMOTE_PASSWORD = "REMOTE_PASSWORD";
        public static final String REMOTE_ENCRYPTION = "REMOTE_ENCRYPTION";
        public static final String REMOTE_OBFS = "REMOTE_OBFS";
        public static final String REMOTE_PROTOCOL = "REMOTE_PROTOCOL";
        public static final String REMOTE_OBFS_PARAM = "REMOTE_OBFS_PARAM";
        public static final String REMOTE_PROTOCOL_PARAM = "REMOTE_PROTOCOL_PARAM";
    }
    private final String mTag = "VPNSERVICE";
    /**
     * Handed to clients that bind with any action other than VpnService.SERVICE_INTERFACE.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * The tun interface returned by Builder.establish; null while no tunnel is up, and closed and
     * cleared by killProcesses.
     */
    private ParcelFileDescriptor mConnection = null;
    /**
     * Set true only after tun2socks has received the tun descriptor; registerCallback reports it
     * to a new listener.
     */
    private boolean isConnected = false;
    /**
     * The single listener for events; registerCallback replaces it and unregisterCallback clears
     * it.
     */
    private IProxyVPNService mCallback;

    /**
     * These ports connect the daemons to each other.
     */
    private final int mDnsPort = 8053;
    /**
     * Local SOCKS port tun2socks connects to; depending on mode it is the listening port of
     * ss-local, ssr, the stunnel SOCKS5 backend or the native SOCKS bridge.
     */
    private final int mTun2SocksPort = 5080;
    private final int mDnsTunnelPort = 7053;
    /**
     * stunnel's listener in HTTPS backend mode; the native SOCKS bridge forwards to it as its http
     * entry.
     */
    private final int mStunnelPort = 8093;


    /**
     * Positional order for this template is server, server_port, local_port, password, method. The
     * strings go in already quoted (JSONObject.quote), so quotes and backslashes in them stay valid JSON.
     */
    private final String mShadowsocksConfig = "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600}";
    /**
     * Same as mShadowsocksConfig with protocol, obfs, obfs_param and protocol_param appended in
     * that order, all as quoted strings.
     */
    private final String mShadowsocksRConfig = "{\"server\": %s, \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":%s, \"timeout\": 600, \"protocol\": %s, \"obfs\": %s, \"obfs_param\": %s, \"protocol_param\": %s}";
    /**
     * Remote settings filled from the start intent; the String ones stay "" until a mode that
     * reads them runs, and become null when that mode's key is missing.
     */
    private int mRemotePort = 0;
    private String mRemoteServer="";
    private String mRemoteEncryption="";
    private String mUsername="";
    private String mPassword="";
    private String mRemotePassword="";
    private String mRemoteProtocol="";
    private String mRemoteProtocolParam="";
    private String mRemoteObfs="";
    private String mRemoteObfsParam="";
    /**
     * Mode string from MODE_KEY; only the three MODE_* values lead on to startVPN.
     */
    private String mMode;
    /**
     * In-process SOCKS server thread and its runnable, created by startSocksDaemon and torn down
     * by killProcesses.
     */
    private Thread mJsocksThread;
    private JSocks mJsocksRunnable;

    /**
     * Started before the Shadowsocks and SSR daemons, then stopped and cleared in killProcesses.
     */
    ShadowsocksVPNThread vpnThread;

    /**
     * Native SOCKS bridge process; startJSocksNative stops any running one before replacing it.
     */
    NativeProcess mJsocksNative;


    /**
     * Part of IVpnService; returns this service itself.
     */
    @Override
    public VpnService getService(){
        return this;
    }

    public class JSocks implements Runnable
    {
        public int LPort, RPort;
        public String User, Pass;
        public c_2 ProxyServer;
        /**
         * Builds a b_2 config, attaches it to a new c_2 and calls e(Port) on it; returns true once
         * e returns, and false after printing any exception.
         */
        private boolean startJsocksServer(int Port, int RPortSocks, String Username, String Password)
        {
            try {
                b_2 config = new b_2();

                config.a = null;
                config.b = null;
                config.c = new Vector();
                config.d = new Vector();

                o5.a_2 userObj = new o5.a_2();
                userObj.a();

                // c and d are filled in parallel: one a_2 goes into c and a null into d at the
                // same index.
                synchronized (config) {
                    config.c.addElement(userObj);
                    config.d.addElement(null);
                }
                ProxyServer = new c_2();
                ProxyServer.h0 = null;
                ProxyServer.i0 = null;
                ProxyServer.j0 = null;
                ProxyServer.k0 = null;
                ProxyServer.l0 = null;


                ProxyServer.Z = config;

                // Example: Username "u" and Password "p" give "u:p"; null values give "null:null"
                // through string concatenation.
                String UserPass = Username + ":" + Password;
                // upstream tunnel endpoint and HTTP credentials are shared static settings
                c_2.v0 = "127.0.0.1";
                c_2.w0 = RPortSocks;
                c_2.u0 = new b5.a_2(UserPass);
                ProxyServer.e(Port);
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

        }
        public JSocks(int LPort, int RPort, String User, String Pass) {
            this.LPort = LPort;
            this.RPort = RPort;
            this.User = User;
            this.Pass = Pass;
        }
        /**
         * Returns null until run has reached the assignment in startJsocksServer; startSocksDaemon
         * and killProcesses cope with that by catching the resulting exception.
         */
        public c_2 getProxyServer(){
            return ProxyServer;
        }
        @Override
        public void run()
        {
            // The boolean result is dropped, so a failed start shows only as a printed stack
            // trace.
            startJsocksServer(LPort, RPort, User, Pass);
        }
    }

    private String makeCommand(String[] input){
        String res = "";
        for (int j = 0; j < input.length; j++) {
            res += input[j]+" ";
        }
        return res;
    }
    /**
     * Stops any previous native bridge first so this field tracks a single instance, then starts
     * the library with "-c" and the config path on the NativeProcess thread.
     */
    private void startJSocksNative(String configPath) {
        if (mJsocksNative != null) {
            mJsocksNative.stop();
        }
        String[] command = {
                getApplicationInfo().nativeLibraryDir + "/libsoh.so",
                "-c",
                configPath,
        };

        mJsocksNative = new NativeProcess(command);
        mJsocksNative.thread.start();
    }

    private void startSSRDaemon(){
        // The local port is mTun2SocksPort because tun2socks connects there. Locale.ENGLISH keeps
        // %d as ASCII digits.
        String conf = String.format(Locale.ENGLISH,mShadowsocksRConfig,JSONObject.quote(mRemoteServer),mRemotePort,mTun2SocksPort,JSONObject.quote(mRemotePassword),JSONObject.quote(mRemoteEncryption),JSONObject.quote(mRemoteProtocol),JSONObject.quote(mRemoteObfs),JSONObject.quote(mRemoteObfsParam),JSONObject.quote(mRemoteProtocolParam));

        File ssrConfFile = new File(getCacheDir()+"/ssr-vpn.conf");
        printToFile(ssrConfFile,conf);
        // "-f" names the pid file killProcesses reads: ssr-vpn.pid matches its "ssr" entry. "-P"
        // passes the app data directory.
        String[] cmd = {
                getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c",
                getCacheDir()+"/ssr-vpn.conf",
                "-f",
                getCacheDir()+"/ssr-vpn.pid",
                "-P",
                getApplicationInfo().dataDir
        };
        String command = makeCommand(cmd);
        Log.d(mTag,command);
        net.android.tunneling.System.exec(command);
        Log.v(mTag,"[+] SSR Has been Started.");
    }
    private void startSSRTunnel(){
        String conf = String.format(Locale.ENGLISH,mShadowsocksRConfig,JSONObject.quote(mRemoteServer),mRemotePort,mDnsTunnelPort,JSONObject.quote(mRemotePassword),JSONObject.quote(mRemoteEncryption),JSONObject.quote(mRemoteProtocol),JSONObject.quote(mRemoteObfs),JSONObject.quote(mRemoteObfsParam),JSONObject.quote(mRemoteProtocolParam));

        File ssrConfFile = new File(getCacheDir()+"/ssr-tunnel.conf");
        printToFile(ssrConfFile,conf);
        String[] cmd = {
                getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-c",
                getCacheDir()+"/ssr-tunnel.conf",
                "-f",
                getCacheDir()+"/ssr-tunnel-vpn.pid",
                "-P",
                getApplicationInfo().dataDir,
                "-L 8.8.8.8:53"
        };
        String command = makeCommand(cmd);
        Log.d(mTag,command);
        net.android.tunneling.System.exec(command);
        Log.v(mTag,"[+] SSR Tunnel Has been Started.");
    }
    private void startShadowsocksDaemon() {
        String conf = String.format(Locale.ENGLISH, mShadowsocksConfig,
                        JSONObject.quote(mRemoteServer), mRemotePort, mTun2SocksPort,JSONObject.quote(mRemotePassword),JSONObject.quote(mRemoteEncryption));

        File ssConfFile = new File(getCacheDir()+"/ss-local-vpn.conf");
        printToFile(ssConfFile, conf);

        // The pid file is ss-local-vpn.pid, the name killProcesses reads for "ss-local".
        String[] command = {
                getApplicationInfo().nativeLibraryDir + "/libss-local.so",
                "-u",
                "-b",
                "127.0.0.1",
                "-t",
                "600",
                "-c",
                getCacheDir()+"/ss-local-vpn.conf",
                "-f ",
                getCacheDir()+"/ss-local-vpn.pid"
        };
        String cmd = makeCommand(command);
        Log.d(mTag,cmd);
        Log.v(mTag, "[+] ShadowSocks Has been Started. PID=" +  net.android.tunneling.System.exec(cmd));
    }
    private void startShadowsocksTunnel(){
        String conf = String.format(Locale.ENGLISH, mShadowsocksConfig,
                JSONObject.quote(mRemoteServer), mRemotePort, mDnsTunnelPort,JSONObject.quote(mRemotePassword),JSONObject.quote(mRemoteEncryption));
        File tunnelFile = new File(getCacheDir()+"/ss-tunnel-vpn.conf");
        printToFile(tunnelFile, conf);

        String[] command = {
                getApplicationInfo().nativeLibraryDir + "/libss-tunnel.so",
                "-u",
                "-t",
                "600",
                "-b",
                "127.0.0.1",
                "-l",
                String.valueOf(mDnsTunnelPort),
                "-L",
                "8.8.8.8:53",
                "-c",
                getCacheDir()+"/ss-tunnel-vpn.conf",
                "-f",
                getCacheDir()+"/ss-tunnel-vpn.pid"
        };
        String cmd = makeCommand(command);
        Log.d(mTag,cmd);
        Log.v(mTag, "[+] DNS Tunnel Has been Started. PID = " +  net.android.tunneling.System.exec(cmd));
    }

    /**
     * Shuts down any previous in-process JSocks by closing its proxy server's k0 and interrupting
     * the thread. It then starts a new one listening on mTun2SocksPort with mStunnelPort as
     * upstream. Exceptions during teardown, including a null proxy server, are swallowed so the
     * new server still starts.
     */
    private void startSocksDaemon(){
        try {
            if (mJsocksThread != null && mJsocksRunnable != null) {
                c_2 ProxyServer = mJsocksRunnable.getProxyServer();
                try {

                    if (ProxyServer.k0 != null) {
                        ProxyServer.k0.close();
                    }
                } catch (IOException ignored) {

                }
                mJsocksThread.interrupt();
                mJsocksThread = null;
            }
        }catch (Exception e){}


        mJsocksRunnable = new JSocks(mTun2SocksPort, mStunnelPort, mUsername, mPassword);
        mJsocksThread = new Thread(mJsocksRunnable, "JSocks Thread");
        mJsocksThread.start();
    }

    private void startSocksDaemonNative() {
        // The socks port is where tun2socks connects, and the http entry is the stunnel listener
        // on mStunnelPort. The user and pass values go in as quoted JSON strings.
        String conf = String.format(Locale.ENGLISH,"{\n" +
                        "    \"log\": {\n" +
                        "        \"dir\": \"%s\",\n" +
                        "        \"level\": \"none\"\n" +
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
                getCacheDir(),mTun2SocksPort,mStunnelPort,JSONObject.quote(mUsername),JSONObject.quote(mPassword));
        File f = new File(getCacheDir()+"/jsocks-vpn.conf");
        printToFile(f, conf);
        // The native bridge is restarted here, which replaces any bridge left from an earlier
        // connect.
        startJSocksNative(f.getPath());
    }

    private void startStunnelDaemon() {
        String conf = "pid = "+ getCacheDir()+"/stunnel-vpn.pid\n"+
                "[proxy]\n"+
                "accept = 127.0.0.1:"+mStunnelPort+"\n"+
                "connect = "+mRemoteServer+":"+mRemotePort+"\n"+
                "client = yes\n";

        File f = new File(getCacheDir()+"/stunnel-vpn.conf");
        printToFile(f, conf);
        String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so "+getCacheDir()+"/stunnel-vpn.conf";
        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag,command);
    }

    /**
     * Same stunnel config but accepting on mTun2SocksPort, so tun2socks's SOCKS stream goes
     * straight over TLS to the remote server with no local bridge. Both variants write
     * stunnel-vpn.conf and stunnel-vpn.pid at the same paths.
     */
    private void startStunnelDaemonSocks5() {
        String conf = "pid = "+ getCacheDir()+"/stunnel-vpn.pid\n"+
                "[proxy]\n"+
                "accept = 127.0.0.1:"+mTun2SocksPort+"\n"+
                "connect = "+mRemoteServer+":"+mRemotePort+"\n"+
                "client = yes\n";

        File f = new File(getCacheDir()+"/stunnel-vpn.conf");
        printToFile(f, conf);
        String command = getApplicationInfo().nativeLibraryDir + "/libstunnel.so "+getCacheDir()+"/stunnel-vpn.conf";
        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] Stunnel Daemon has been Started.");
        Log.v(mTag,command);
    }
    /**
     * pdnsd config for the stunnel modes: listen on mDnsPort and ask the fixed servers below over
     * TCP only, with no tunnel in between. The three format slots are the cache dir, mDnsPort and
     * the pid file path, in that order.
     */
    private void startStunnelDns() {
        String conf =  String.format(Locale.ENGLISH,"global {\n" +
                " perm_cache = 2048;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = tcp_only;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1d;\n" +
                " timeout = 5;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label =\"opendns\";\n" +
                " ip = 208.67.222.222;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"adguard\";\n" +
                " ip = 176.103.130.130;\n" +
                " port = 5353;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "server {\n" +
                " label =\"special\";\n" +
                " ip = 208.67.220.220;\n" +
                " port = 443;\n" +
                " proxy_only = on; timeout = 5;\n" +
                "}\n" +
                "rr {\n" +
                " name=localhost;\n" +
                " reverse=on;\n" +
                " a=127.0.0.1;\n" +
                " owner=localhost;\n" +
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                "}\n",getCacheDir(),mDnsPort,getCacheDir()+"/pdnsd-vpn.pid");

        // Both pdnsd variants share pdnsd-vpn.conf and pdnsd-vpn.pid, and the pid file is what
        // killProcesses reads for "pdnsd".
        File f = new File(getCacheDir()+"/pdnsd-vpn.conf");
        printToFile(f, conf);
        String command = getApplicationInfo().nativeLibraryDir + "/libpdnsd.so -c " +  getCacheDir() + "/pdnsd-vpn.conf";


        net.android.tunneling.System.exec(command);

        Log.v(mTag, command);
        Log.v(mTag, "[+] DNS Daemon Has been Started.");
    }

    private void startTunneledDns(){
        // The first %s inserts a whole "protect = ..." line pointing to dataDir/protect_path. The
        // upstream server is the DNS tunnel on mDnsTunnelPort.
        String conf = String.format(Locale.ENGLISH,"global {\n" +
                " %s\n" +
                " perm_cache = 2048;\n" +
                " cache_dir = \"%s\";\n" +
                " server_ip = 0.0.0.0;\n" +
                " server_port = %d;\n" +
                " query_method = udp_tcp;\n" +
                " run_ipv4 = on;\n" +
                " min_ttl = 15m;\n" +
                " max_ttl = 1w;\n" +
                " timeout = 10;\n" +
                " daemon = on;\n" +
                " pid_file = \"%s\";\n" +
                "}\n" +
                "server {\n" +
                " label = \"local-server\";\n" +
                " ip = 127.0.0.1;\n" +
                " port = %d;\n" +
                " timeout = 3;\n"+
                "}\n" +
                "rr {\n" +
                " name=localhost;\n"+
                " reverse=on;\n"+
                " a=127.0.0.1;\n"+
                " owner=localhost;\n"+
                " soa=localhost,root.localhost,42,86400,900,86400,86400;\n"+
                "}\n",String.format("protect = \"%s\";", Application.getAppContext().getApplicationInfo().dataDir+"/protect_path"),getCacheDir(),mDnsPort,getCacheDir()+"/pdnsd-vpn.pid",mDnsTunnelPort);

        // Overwrites the same config path that startStunnelDns uses.
        File f = new File(getCacheDir()+"/pdnsd-vpn.conf");
        printToFile(f, conf);
        String command = getApplicationInfo().nativeLibraryDir + "/libpdnsd-ssr.so -c " +  getCacheDir() + "/pdnsd-vpn.conf";

        net.android.tunneling.System.exec(command);
        Log.v(mTag, "[+] DNS Daemon has been Started.");
        Log.v(mTag,command);
    }

    /**
     * Tears down everything a connect started and reports EVENT_NOTCONNECTED. It runs on
     * disconnect, revoke, the stop action and failed setup, and also when nothing is running,
     * since each step tolerates missing state.
     */
    public void killProcesses(){
        // Each name N maps to the pid file N-vpn.pid written by the start methods, e.g.
        // "ss-tunnel" to ss-tunnel-vpn.pid.
        String[] proc = new String[]{"ss-local","ss-tunnel","pdnsd","tun2socks","stunnel","ssr","ssr-tunnel"};
        for (int i = 0;i< proc.length;i++){
            try{
                File file2 = new File(getCacheDir() + "/"+proc[i]+"-vpn.pid");
                Integer pid;
                // A missing file, an empty file (valueOf(null)) or a non-number throws here and
                // skips to the finally, so only the pkill runs for that name.
                try (BufferedReader reader =  new BufferedReader(new FileReader(file2))) {
                    pid = Integer.valueOf(reader.readLine());
                }
                // Both killProcess and kill -9 are tried on the same pid. When File.delete fails,
                // the pid file is removed with rm -rf instead.
                android.os.Process.killProcess(pid);
                net.android.tunneling.System.exec("kill -9 "+pid);
                if (!file2.delete()) {
                    net.android.tunneling.System.exec("rm -rf " + file2.getAbsolutePath());
                }
            }catch (Exception ex){
            }finally {
                // always kill by name as well, in case the pid file was missing or stale
                net.android.tunneling.System.exec("pkill -9 "+proc[i]);
            }
        }

        if (vpnThread!=null){
            vpnThread.stopThread();
            vpnThread = null;
        }
        // When no JSocks was started, mJsocksRunnable is null and the resulting exception is
        // swallowed; the finally still clears both fields.
        try {
            c_2 ProxyServer = mJsocksRunnable.getProxyServer();
            try {

                if (ProxyServer.k0 != null) {
                    ProxyServer.k0.close();
                }
            } catch (IOException ignored) {

            }
            mJsocksThread.interrupt();
        }catch (Exception e){
        }finally {
            mJsocksThread = null;
            mJsocksRunnable = null;
        }

        try {
            if (mJsocksNative != null) {
                mJsocksNative.stop();
            }
        }catch (Exception e){}finally {
            mJsocksNative = null;
        }

        // Closing the descriptor from establish releases the tun interface, which ends the VPN.
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mConnection = null;
        isConnected = false;
        // stopSelf comes before the callback, but mCallback is still set, so the listener still
        // receives EVENT_NOTCONNECTED.
        stopSelf();
        notifyCallback("",ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * Hands fd to whatever listens on cacheDir/sock_file through the native sendfd, retrying while
     * it returns -1. After one 500 ms wait it tries up to 7 times with no pause between tries:
     * with timeOut 5, cTry runs from 0 to 6 and the seventh failure returns false.
     */
    public boolean sendFd(int fd) {
        int timeOut = 5;
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int cTry = 0;
        while (net.android.tunneling.System.sendfd(fd, getCacheDir().getPath()+"/sock_file") == -1) {
            if (cTry > timeOut)return false;
            cTry++;
        }
        return true;
    }

    /**
     * Connects to sockFile as a filesystem-namespace LocalSocket and sends FDs. Each attempt
     * sleeps 500 ms first, and any exception counts as one failed try, so with timeOut 5 it gives
     * up after 5 tries, about 2.5 s. It returns true only when the loop ended by break, which
     * leaves cTry below timeOut.
     */
    public static boolean sendFd(FileDescriptor[] FDs, File sockFile, int timeOut) {
        int cTry = 0;
        LocalSocketAddress mLocalSocketAddress = new LocalSocketAddress(sockFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);

        LocalSocket mLocalSocket = new LocalSocket();
        while (cTry < timeOut) {
            try {
                Thread.sleep(500L);
                mLocalSocket.connect(mLocalSocketAddress);
                mLocalSocket.setFileDescriptorsForSend(FDs);
                // The descriptors travel as ancillary data with the next write, so one byte of
                // ordinary data is written to carry them.
                mLocalSocket.getOutputStream().write(42);
                break;
            } catch (Exception e) {
                cTry++;
            }
        }
        try {
            mLocalSocket.close();
        } catch (IOException ignored) {
        }
        return cTry < timeOut;
    }


    /**
     * Builds the tun interface, starts tun2socks on its descriptor and reports the outcome. It
     * runs after onStartCommand has launched the mode's daemons, whose ports tun2socks and its DNS
     * gateway use.
     */
    private void startVPN() {
        GeneralNotificationHelper.showInitialNotification(ProxyVPNService.this);


        final Builder builder = new Builder();
        builder.setSession(getString(R.string.app_name))
                .setMtu(1500)
                .addAddress("26.26.26.1", 24)
                .addDnsServer("4.2.2.4");

        try {
            // If PerAppTools or addDisallowedApplication throws, the message goes out as EVENT_LOG
            // and setup continues. When configurePerApp throws, this package is not excluded.
            PerAppTools.configurePerApp(this, builder);
            // Excluding this package keeps its own sockets out of the tunnel.
            builder.addDisallowedApplication(getPackageName());
        }catch (Exception e){
            notifyCallback(e.getMessage(),ServiceKeys.EVENT_LOG);
        }

        String[] list = getResources().getStringArray(R.array.list);

        try {
            builder.addRoute("0.0.0.0",0);

        } catch (Exception e) {
            builder.addRoute("8.8.0.0", 16);
            for (int i = 0; i < list.length; i++) {
                String[] netIPs = list[i].split("/");
                builder.addRoute(netIPs[0], Integer.parseInt(netIPs[1]));
            }
        }


        try {
            // establish() returns null when the app has not been prepared as the VPN. Both that
            // and IllegalStateException leave mConnection null and stop the setup before tun2socks
            // starts; the daemons onStartCommand already started are torn down.
            mConnection = builder.establish();
        } catch (IllegalStateException e) {
            notifyCallback(e.getMessage(),ServiceKeys.EVENT_ERROR);
            mConnection = null;
        }
        if (mConnection == null) {
            killProcesses();
            return;
        }

        Log.v(mTag, "[+] tun2socks Daemon has been Started.");
        int fd = mConnection.getFd();

        // tun2socks is given this path as --sock-path and sendFd connects to it, so a leftover
        // file is removed first.
        final File sock = new File(getCacheDir().getPath(), "sock_file");
        if (sock.exists()) {
            if (!sock.delete()) {
                net.android.tunneling.System.exec("rm -rf " + sock.getAbsolutePath());
            }
        }
        String[] command = new String[]{
                String.format("%s/libtun2socks.so", getApplicationInfo().nativeLibraryDir),
                "--netif-ipaddr 26.26.26.2",
                "--netif-netmask 255.255.255.0",
                "--socks-server-addr 127.0.0.1:"+String.valueOf(mTun2SocksPort),
                String.format(Locale.ROOT, "--tunfd %d", fd),
                "--tunmtu 1500",
                "--loglevel 5",
                String.format("--pid %s", getCacheDir().getPath()+"/tun2socks-vpn.pid"),
                "--logger stdout",
                "--enable-udprelay",
                String.format("--sock-path %s", sock.getAbsolutePath()),
                "--dnsgw 26.26.26.1:"+mDnsPort
        };

        String cmd = makeCommand(command);

        Log.d("Tun2socks", cmd);

        net.android.tunneling.System.exec(cmd);

        // Success here is the only place isConnected becomes true; it also starts the network
        // watcher and the connected notification. Failure tears down the daemons and the service.
        if (sendFd(Collections.singletonList(mConnection.getFileDescriptor()).toArray(new FileDescriptor[0]), sock, 5)) {
            isConnected = true;
            notifyCallback("TUN2SOCKS ESTABLISHED",ServiceKeys.EVENT_SUCCESS);
            NetworkMonitor.INSTANCE.startWatcher();
            GeneralNotificationHelper.showNotification(ProxyVPNService.this);

        } else {
            isConnected = false;
            notifyCallback("Unable to send FD",ServiceKeys.EVENT_ERROR);
            killProcesses();
            stopSelf();
        }
    }

    /**
     * Events raised while no callback is registered are dropped, not queued.
     */
    private void notifyCallback(String data,String event){
        if (mCallback!=null){
            mCallback.onProxyVPNServiceMessage(data,event);
        }
    }

    /**
     * Overwrites f with data plus a line separator. If the file cannot be opened the exception is
     * only printed, and the caller still starts its daemon.
     */
    private void printToFile(File f, String data){
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(f);
            writer.println(data);
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and starts a new ShadowsocksVPNThread bound to this service and stores it in
     * vpnThread.
     */
    private void startVPNThread(){

        vpnThread = new ShadowsocksVPNThread(this);
        vpnThread.start();
    }

    public boolean isConnected() {
        return isConnected;
    }
    /**
     * Action that onStartCommand treats as a stop request, but only when the intent carries no
     * extras.
     */
    @Override
    public String getActionString(){
        return "com.proxyvpnservice.stopvpn";
    }
    /**
     * The system binds with VpnService.SERVICE_INTERFACE and gets the VpnService binder. Any other
     * action, or a null intent, gets the LocalBinder, so in-app clients can call this service's
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else {
            return mBinder;
        }
    }
    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
             return ProxyVPNService.this;
        }
    }

    /**
     * Called when the system takes the VPN away, for example when another VPN starts; everything
     * is torn down.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        killProcesses();
        isConnected = false;
    }



    /**
     * Reads EVENT_KEY, defaulting to EVENT_DISCONNECT, so extras without it tear the tunnel down.
     * CONNECT reads MODE_KEY (default MODE_STUNNEL), saves the remote settings, launches that
     * mode's daemons and then calls startVPN. Any other event value does nothing, and START_STICKY
     * is returned on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle serviceParams = intent.getExtras();
            String evt = serviceParams.getString(ServiceKeys.EVENT_KEY, ServiceKeys.EVENT_DISCONNECT);
            if (evt.equals(ServiceKeys.EVENT_CONNECT)){
                this.mMode = serviceParams.getString(ServiceKeys.MODE_KEY, ServiceKeys.MODE_STUNNEL);
                // getString returns null when the key is absent. JSONObject.quote writes that null
                // into the JSON configs as "".
                this.mRemoteServer = serviceParams.getString(ServiceKeys.REMOTE_SERVER);
                // getInt returns 0 when REMOTE_PORT is missing.
                this.mRemotePort = serviceParams.getInt(ServiceKeys.REMOTE_PORT);

                // Shadowsocks and SSR both run a SOCKS daemon on mTun2SocksPort, a DNS tunnel on
                // mDnsTunnelPort and a pdnsd that forwards to that tunnel.
                if (mMode.equals(ServiceKeys.MODE_SHADOWSOCKS)){
                    this.mRemoteEncryption = serviceParams.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    this.mRemotePassword = serviceParams.getString(ServiceKeys.REMOTE_PASSWORD);
                    startVPNThread();
                    startShadowsocksDaemon();
                    startShadowsocksTunnel();
                    startTunneledDns();
                }else if(mMode.equals(ServiceKeys.MODE_SHADOWSOCKSR)){
                    this.mRemoteEncryption = serviceParams.getString(ServiceKeys.REMOTE_ENCRYPTION);
                    this.mRemotePassword = serviceParams.getString(ServiceKeys.REMOTE_PASSWORD);
                    this.mRemoteObfs = serviceParams.getString(ServiceKeys.REMOTE_OBFS);
                    this.mRemoteObfsParam = serviceParams.getString(ServiceKeys.REMOTE_OBFS_PARAM);
                    this.mRemoteProtocol = serviceParams.getString(ServiceKeys.REMOTE_PROTOCOL);
                    this.mRemoteProtocolParam = serviceParams.getString(ServiceKeys.REMOTE_PROTOCOL_PARAM);
                    startVPNThread();
                    startSSRDaemon();
                    startSSRTunnel();
                    startTunneledDns();
                }else if(mMode.equals(ServiceKeys.MODE_STUNNEL)){
                    String stunnelMode = serviceParams.getString(ServiceKeys.MODE_STUNNEL_BACKEND,ServiceKeys.STUNNEL_HTTPS);
                    if (stunnelMode.equals(ServiceKeys.STUNNEL_HTTPS)) {
                        this.mUsername = serviceParams.getString(ServiceKeys.LOCAL_USERNAME);
                        this.mPassword = serviceParams.getString(ServiceKeys.LOCAL_PASSWORD);
                        startStunnelDaemon();
                        startStunnelDns();
                        startSocksDaemonNative();
                    }else{
                        this.mUsername = serviceParams.getString(ServiceKeys.LOCAL_USERNAME);
                        this.mPassword = serviceParams.getString(ServiceKeys.LOCAL_PASSWORD);
                        startStunnelDaemonSocks5();
                        startStunnelDns();
                    }
                }else{
                    // An unknown mode returns before startVPN, although mMode, mRemoteServer and
                    // mRemotePort were already set.
                    return START_STICKY;
                }
                startVPN();
            }else if (evt.equals(ServiceKeys.EVENT_DISCONNECT)) {
                killProcesses();
            }
        }else if (intent!=null && getActionString().equals(intent.getAction())){
            NetworkMonitor.INSTANCE.stopWatcher();
            killProcesses();
            stopForeground(true);
        }
        return START_STICKY;
    }

    /**
     * Replaces any earlier callback and at once sends it the current state, EVENT_SUCCESS or
     * EVENT_NOTCONNECTED, with empty data. The argument must not be null, since it is called right
     * away.
     */
    public void registerCallback(IProxyVPNService callback)
    {
        mCallback = callback;
        mCallback.onProxyVPNServiceMessage("",isConnected()? ServiceKeys.EVENT_SUCCESS : ServiceKeys.EVENT_NOTCONNECTED);
    }

    /**
     * After this, notifyCallback drops events until a new callback is registered.
     */
    public void unregisterCallback()
    {
        mCallback = null;
    }
}
