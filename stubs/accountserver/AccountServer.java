// Stand-in for the app's account (sign-in and subscription) server, which can't be had here. It checks the
// user and password against data.json and answers the login with the account, the app config and the server
// list. It is a sign-in service stand-in: every account is answered as Inactive unless a test's own call
// marks it active with setActive.
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AccountServer {
    public static final String DATA = "stubs/accountserver/data.json";
    private static HttpServer server;
    private static JSONObject data;
    private static final Set<String> active = new HashSet<>();

    /** Starts on 127.0.0.1:port with the users, config and servers of data.json (path from the working directory). */
    public static synchronized void start(int port) throws IOException, JSONException {
        stop();
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AccountServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        active.clear();
    }

    /** Only a test's own call makes an account active; all others answer Inactive. */
    public static synchronized void setActive(String user, boolean isActive) {
        if (isActive) active.add(user);
        else active.remove(user);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getPath().equals("/api/login")) login(ex);
            else if (ex.getRequestURI().getPath().startsWith("/profiles/")) profile(ex);
            else send(ex, 404, "not found");
        } catch (JSONException e) {
            send(ex, 500, e.toString());
        }
    }

    private static void login(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String name = form.getOrDefault("username", ""), password = form.getOrDefault("password", "");
        JSONObject answer = new JSONObject().put("Result", "Error").put("Message", "Wrong username or password");
        for (int i = 0; i < data.getJSONArray("Users").length(); i++) {
            JSONObject user = data.getJSONArray("Users").getJSONObject(i);
            if (!name.isEmpty() && user.getString("Name").equals(name) && user.getString("Password").equals(password)) {
                boolean isActive;
                synchronized (AccountServer.class) {
                    isActive = active.contains(name);
                }
                answer = new JSONObject().put("Result", "OK").put("SessionKey", UUID.randomUUID().toString())
                        .put("Account", new JSONObject().put("Status", isActive ? "OK" : "Inactive")
                                .put("FirstLogin", user.getString("FirstLogin")).put("ExpiryDate", user.getString("ExpiryDate")))
                        .put("User", new JSONObject().put("Username", name))
                        .put("Config", data.getJSONObject("Config")).put("Servers", data.getJSONObject("Servers"));
            }
        }
        send(ex, 200, answer.toString().replace("{host}", ex.getRequestHeaders().getFirst("Host")));
    }

    private static void profile(HttpExchange ex) throws IOException, JSONException {
        String name = ex.getRequestURI().getPath().substring("/profiles/".length());
        JSONObject profiles = data.getJSONObject("Profiles");
        if (profiles.has(name)) send(ex, 200, profiles.getString(name));
        else send(ex, 404, "not found");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
