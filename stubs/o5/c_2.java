// Stand-in for the bundled SOCKS server (obfuscated o5.c_2, a jsocks ProxyServer): only the members
// ProxyVPNService.JSocks touches. Nothing starts JSocks, so e(port) (start listening) starts nothing.
package o5;

import java.net.ServerSocket;

import p5.b_2;

public class c_2 {
    public static String v0;
    public static int w0;
    public static b5.a_2 u0;
    public b_2 Z;
    public Object h0, i0, j0, l0;
    public ServerSocket k0;

    public void e(int port) {
    }
}
