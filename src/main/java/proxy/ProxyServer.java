package proxy;

import java.net.InetSocketAddress;

import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

/**
 * The local HTTP proxy (LittleProxy), listening on the builder's address and chaining through its proxyManager.
 */
public class ProxyServer {
    private final HttpProxyServer server;

    private ProxyServer(HttpProxyServer server) {
        this.server = server;
    }

    /** Stops the proxy, letting open connections finish (the caller always asks for graceful). */
    public void stop(boolean graceful) {
        server.stop();
    }

    public static class Builder {
        /** Set by the caller alongside address; the listening address already carries the port. */
        public int port;
        public InetSocketAddress address;
        public ChainedProxyManager proxyManager;

        public ProxyServer start() {
            return new ProxyServer(DefaultHttpProxyServer.bootstrap().withAddress(address)
                    .withChainProxyManager(proxyManager).start());
        }
    }
}
