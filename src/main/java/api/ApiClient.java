package api;

import com.gartetra.Application;
import com.gartetra.R;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The account server: its address (the api_server resource), the HTTP client and the login request.
 */
public class ApiClient {
    /**
     * One client for the whole app, so its connection pool and threads are shared. createClient
     * returns this instance, not a new one.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String getServerAddress() {
        return Application.getAppContext().getString(R.string.api_server);
    }

    public static OkHttpClient createClient() {
        return client;
    }

    /** POST http://ip/api/login with the form fields username and password. */
    public static Request buildLoginRequest(String ip, String username, String password) {
        FormBody form = new FormBody.Builder().add("username", username).add("password", password).build();
        // The host is used as given. The form is sent as application/x-www-form-urlencoded.
        return new Request.Builder().url("http://" + ip + "/api/login").post(form).build();
    }
}
