// Stand-in for the bundled SOCKS server's configuration (obfuscated p5.b_2): only the fields ProxyVPNService.JSocks
// sets. Nothing starts JSocks (the app uses the native soh through tunnel.NativeProcess instead).
package p5;

import java.util.Vector;

public class b_2 {
    public Object a, b;
    public Vector c, d;
}
