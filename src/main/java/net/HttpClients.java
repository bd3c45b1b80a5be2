package net;

import androidx.annotation.NonNull;

import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The shared client for profile downloads (MainActivity builds it on first use) and its parts.
 */
public class HttpClients {
    /**
     * Null until MainActivity builds it. One shared OkHttpClient lets the downloads reuse its
     * connection pool.
     */
    public static OkHttpClient client;

    /** Sends every request with the given User-Agent. */
    public static class UserAgentInterceptor implements Interceptor {
        public final String userAgent;

        public UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            // header() replaces any User-Agent already set. OkHttp adds its default only when none
            // is present, so this value is the one sent.
            return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
        }
    }

    /** The platform's check: a host name is accepted only when the server's certificate names it. */
    public static class HostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The platform default is fetched on every call, so a verifier set later with
            // setDefaultHostnameVerifier applies at once.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
