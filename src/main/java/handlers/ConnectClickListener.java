package handlers;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.view.View;

import com.gartetra.Activities.MainActivity;

/**
 * The connect button: asks for the VPN permission when it is not granted yet; either way the connect itself
 * happens in MainActivity.onActivityResult(16386).
 */
public class ConnectClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ConnectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // prepare returns null when the app already holds VPN consent. The result is then
        // delivered at once as RESULT_OK.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            // 16386 must match the request code that onActivityResult checks before connecting.
            activity.startActivityForResult(intent, 16386);
        } else {
            activity.onActivityResult(16386, Activity.RESULT_OK, null);
        }
    }
}
