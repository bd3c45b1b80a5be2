package handlers;

import androidx.appcompat.app.AlertDialog;

import com.gartetra.Activities.SplashScreen;
import com.gartetra.R;

/**
 * Runs on the UI thread when the splash screen's login could not be made: shows why in the splash dialog;
 * closing it opens the login screen.
 */
public class SplashErrorTask implements Runnable {
    public final SplashScreen activity;

    public SplashErrorTask(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        activity.dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.server_unreachable)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> activity.openLogin())
                .show();
    }
}
