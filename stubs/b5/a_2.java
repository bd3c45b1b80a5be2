// Stand-in for the bundled SOCKS server's upstream HTTP credentials (obfuscated b5.a_2, built from "user:pass"):
// only the constructor ProxyVPNService.JSocks calls. Nothing starts JSocks.
package b5;

public class a_2 {
    public a_2(String userPass) {
    }
}
