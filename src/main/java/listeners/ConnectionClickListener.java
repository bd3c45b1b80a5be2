/*
 * Forwards a click on the connected screen's button to ConnectedActivity.disconnectAllServices,
 * ignoring which view was clicked.
 */
package listeners;

import android.view.View;

import com.gartetra.Activities.ConnectedActivity;

/**
 * The connected screen's button: disconnects every tunnel.
 */
public class ConnectionClickListener implements View.OnClickListener {
    public final ConnectedActivity activity;

    public ConnectionClickListener(ConnectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.disconnectAllServices();
    }
}
