/*
 * LittleProxy's ChainedProxyManager that sends every request through one upstream proxy on the
 * loopback address. Each call to lookupChainedProxies builds a new AuthenticatedProxy from the
 * port and credentials fixed at construction and queues it as the only chained proxy for that
 * request.
 */
package tunnel;

import com.gartetra.Services.DigitalResistanceService;

import io.netty.handler.codec.http.HttpRequest;

import java.util.Queue;

import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyManager;

/**
 * Chains every request of the local proxy to the local stunnel entry (127.0.0.1:port) with the local credentials.
 */
public class UpstreamProxyManager implements ChainedProxyManager {
    private final int port;
    private final String username, password;

    public UpstreamProxyManager(DigitalResistanceService service, int port, String username, String password) {
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    public void lookupChainedProxies(HttpRequest request, Queue<ChainedProxy> chainedProxies) {
        // Only this one entry is added to the queue, so no other upstream is offered for the
        // request.
        chainedProxies.add(new DigitalResistanceService.AuthenticatedProxy("127.0.0.1", port, username, password));
    }
}
