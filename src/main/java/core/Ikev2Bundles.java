package core;

import android.content.Context;
import android.os.Bundle;

import com.gartetra.R;

import java.util.UUID;

/**
 * The IKEv2 profile the strongSwan service's connect reads: a new UUID, the app's name, the gateway and the
 * EAP credentials.
 */
public class Ikev2Bundles {
    public static Bundle create(Context context, String username, String password, String address) {
        Bundle bundle = new Bundle();
        // A new UUID on each call, so every connect is a separate profile for the service.
        bundle.putString("uuid", UUID.randomUUID().toString());
        bundle.putString("name", context.getString(R.string.app_name));
        // The address is passed as given, whether a host name or an IP.
        bundle.putString("gateway", address);
        bundle.putString("username", username);
        bundle.putString("password", password);
        return bundle;
    }
}
