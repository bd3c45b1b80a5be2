package com.gartetra.Services;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Serves dataDir/protect_path, the socket the pdnsd config names as "protect": a daemon sends the descriptor of
 * each upstream socket it opens, and the socket is protected from the VPN so its traffic does not loop back into
 * the tunnel. Each request is answered with one byte, 0 when protected.
 */
public class ShadowsocksVPNThread extends Thread {
    private final VpnService service;
    private volatile LocalServerSocket serverSocket;
    private volatile boolean running = true;

    public ShadowsocksVPNThread(VpnService service) {
        super("ShadowsocksVPNThread");
        this.service = service;
    }

    @Override
    public void run() {
        File path = new File(service.getApplicationInfo().dataDir, "protect_path");
        // A socket file left from an earlier run would make bind fail, so it is removed first.
        path.delete();
        try {
            LocalSocket socket = new LocalSocket();
            socket.bind(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            // Wrapping the bound descriptor gives a filesystem-path server.
            // LocalServerSocket(String) would bind in the abstract namespace instead.
            serverSocket = new LocalServerSocket(socket.getFileDescriptor());
            while (running) {
                try (LocalSocket client = serverSocket.accept()) {
                    // Ancillary descriptors come with the data, so one byte must be read before
                    // they can be fetched.
                    client.getInputStream().read();
                    FileDescriptor[] fds = client.getAncillaryFileDescriptors();
                    boolean ok = false;
                    if (fds != null && fds.length > 0) {
                        // protect takes an int descriptor. The dup is closed with the
                        // ParcelFileDescriptor.
                        try (ParcelFileDescriptor fd = ParcelFileDescriptor.dup(fds[0])) {
                            ok = service.protect(fd.getFd());
                        }
                        // The received descriptor is this process's own copy. It is closed as
                        // well, or each request would keep one open.
                        Os.close(fds[0]);
                    }
                    // The daemon waits for this byte. 1 means protect failed or no descriptor
                    // came.
                    client.getOutputStream().write(ok ? 0 : 1);
                } catch (Exception e) {
                    // A failed request is logged and the loop carries on. Once stopped, the
                    // exception from the closed socket is not logged.
                    if (running) Log.w("ShadowsocksVPNThread", "protect request failed", e);
                }
            }
        } catch (Exception e) {
            if (running) Log.e("ShadowsocksVPNThread", "Unable to serve " + path, e);
        }
    }

    public void stopThread() {
        // Cleared before the close, so exceptions after the close are taken as a stop and not
        // logged.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {
        }
        interrupt();
    }
}
