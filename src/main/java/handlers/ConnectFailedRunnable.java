package handlers;

import android.widget.Toast;

import com.gartetra.Activities.MainActivity;
import com.gartetra.R;

/**
 * Runs on the UI thread when a connect could not even be started (an incomplete server entry): says so.
 */
public class ConnectFailedRunnable implements Runnable {
    public final int code;
    public final MainActivity activity;

    public ConnectFailedRunnable(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Must run on the UI thread, since it shows a Toast from the activity.
        Toast.makeText(activity, R.string.main_connect_failed, Toast.LENGTH_LONG).show();
    }
}
