package handlers;

import com.gartetra.Activities.SplashScreen;
import com.gartetra.R;

import util.DialogHelper;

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
        activity.dialog = DialogHelper.showMessage(activity, activity.getString(R.string.server_unreachable), true);
        // Any dismissal, not only the button, continues to the login screen, so the splash cannot
        // stay stuck.
        activity.dialog.setOnDismissListener(d -> activity.openLogin());
    }
}
