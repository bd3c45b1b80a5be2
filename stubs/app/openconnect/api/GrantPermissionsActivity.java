// Stand-in for OpenConnect's GrantPermissionsActivity: starts the OpenConnect service with the profile named by the
// "<package>.UUID" extra and the credentials the app staged (CiscoAuthUsername / CiscoAuthPassword), then finishes.
// An unknown UUID or a profile without an address starts nothing and finishes cancelled.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.VpnProfile;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

import util.PreferenceStore;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.get(getIntent().getStringExtra(getPackageName() + ".UUID"));
        if (profile == null || profile.address.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(OpenVpnService.EXTRA_UUID, profile.getUUID().toString());
            intent.putExtra(OpenVpnService.EXTRA_USERNAME, PreferenceStore.getString(this, "CiscoAuthUsername", ""));
            intent.putExtra(OpenVpnService.EXTRA_PASSWORD, PreferenceStore.getString(this, "CiscoAuthPassword", ""));
            startService(intent);
            setResult(RESULT_OK);
        }
        finish();
    }
}
