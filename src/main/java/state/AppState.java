package state;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The signed-in account: session key, account status and dates, user, app config and server list, all from the
 * account server's login answer.
 */
public class AppState {
    public static String sessionKey;
    /**
     * All four objects are null before fill() and after clear().
     */
    public static JSONObject accountInfo, userInfo, config, servers;

    public static void fill(JSONObject login) {
        // null rather than "" when the answer has no SessionKey.
        sessionKey = login.optString("SessionKey", null);
        accountInfo = login.optJSONObject("Account");
        userInfo = login.optJSONObject("User");
        config = login.optJSONObject("Config");
        servers = login.optJSONObject("Servers");
    }

    public static void clear() {
        sessionKey = null;
        accountInfo = userInfo = config = servers = null;
    }

    /** Status "OK" or "FirstUse", the two the screens let in. */
    public static boolean isActive() {
        // No account or no Status counts as "Wrong", i.e. inactive.
        String status = accountInfo == null ? "Wrong" : accountInfo.optString("Status", "Wrong");
        return status.equals("OK") || status.equals("FirstUse");
    }

    /** Whole days from now to ExpiryDate ("yyyy-MM-dd HH:mm:ss"), never below 0; "0" when unknown. */
    public static String getRemainingDays() {
        try {
            // Parsed in the device's time zone. A missing or misshaped ExpiryDate, or no account,
            // falls through to "0".
            Date expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(accountInfo.getString("ExpiryDate"));
            // toDays truncates, so 36 hours left gives "1". A past date gives a negative count,
            // shown as "0".
            long days = TimeUnit.MILLISECONDS.toDays(expiry.getTime() - System.currentTimeMillis());
            return String.valueOf(Math.max(days, 0));
        } catch (Exception e) {
            return "0";
        }
    }

    /** The tunnel protocol behind a service name: the game- services use the plain protocol. */
    public static String getProtocol(String service) {
        String name = service.toLowerCase(Locale.ROOT);
        // Lowercased first, so "Game-OpenVPN" becomes "openvpn" and "OpenVPN" becomes "openvpn".
        return name.startsWith("game-") ? name.substring(5) : name;
    }
}
