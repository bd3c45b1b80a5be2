package core;

import android.content.Context;

import com.v2ray.ang.util.MmkvManager;

import util.PreferenceStore;

/**
 * Forgets the last connection before a new one starts or after all were stopped: the v2ray connected flag
 * (which onResume would follow to the connected screen) and CONNECTION_TIME.
 */
public class ConnectionReset {
    public static void reset(Context context) {
        MmkvManager.INSTANCE.setState(false);
        // The key is removed rather than set to 0, so later reads get their default.
        PreferenceStore.remove(context, "CONNECTION_TIME");
    }
}
