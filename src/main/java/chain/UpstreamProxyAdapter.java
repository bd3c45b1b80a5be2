package chain;

import io.netty.handler.codec.http.HttpObject;

import java.net.InetSocketAddress;

import org.littleshoot.proxy.ChainedProxyAdapter;

/**
 * A LittleProxy upstream proxy given by its address and the authorization it adds to what is sent to it.
 */
public abstract class UpstreamProxyAdapter extends ChainedProxyAdapter {
    public abstract InetSocketAddress resolveProxyAddress();

    public abstract void addProxyAuth(HttpObject httpObject);

    @Override
    public InetSocketAddress getChainedProxyAddress() {
        return resolveProxyAddress();
    }

    @Override
    public void filterRequest(HttpObject httpObject) {
        addProxyAuth(httpObject);
    }
}
