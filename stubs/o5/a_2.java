// Stand-in for the bundled SOCKS server's user/auth entry (obfuscated o5.a_2): only what ProxyVPNService.JSocks
// calls. Nothing starts JSocks.
package o5;

public class a_2 {
    public void a() {
    }
}
