package com.gartetra.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import util.PreferenceStore;

/**
 * The apps PerAppActivity excluded from the tunnel, and the one place that reads them.
 */
public class PerAppTools {
    /** A String set of package names in PreferenceStore.prefs. */
    public static final String EXCLUDED_APPS = "EXCLUDED_APPS";

    public static Set<String> getExcludedApps(Context context) {
        // The returned set must not be modified. Callers that edit it copy it first, as
        // AppListAdapter does.
        return PreferenceStore.prefs(context).getStringSet(EXCLUDED_APPS, Collections.emptySet());
    }

    /**
     * Every saved package bypasses the VPN. One uninstalled since it was ticked is skipped.
     */
    public static void configurePerApp(VpnService service, VpnService.Builder builder) {
        // Empty when nothing is saved, so by default no app is excluded and every app goes through
        // the tunnel.
        for (String packageName : getExcludedApps(service)) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // Skipped rather than thrown, so one stale name does not stop the other apps from
                // being excluded.
                Log.w("PerAppTools", "Not installed: " + packageName);
            }
        }
    }
}
