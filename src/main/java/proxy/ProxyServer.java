package proxy;

import java.net.InetSocketAddress;

import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

/**
 * The local HTTP proxy (LittleProxy), listening on the builder's address (or port) and chaining through its
 * proxyManager.
 */
public class ProxyServer {
    private final HttpProxyServer server;

    private ProxyServer(HttpProxyServer server) {
        this.server = server;
    }

    /** graceful waits for open connections to finish; otherwise they are cut at once. */
    public void stop(boolean graceful) {
        if (graceful) {
            server.stop();
        } else {
            server.abort();
        }
    }

    public static class Builder {
        public int port;
        public InetSocketAddress address;
        public ChainedProxyManager proxyManager;

        public ProxyServer start() {
            return new ProxyServer((address != null ? DefaultHttpProxyServer.bootstrap().withAddress(address)
                    : DefaultHttpProxyServer.bootstrap().withPort(port)).withChainProxyManager(proxyManager).start());
        }
    }
}
