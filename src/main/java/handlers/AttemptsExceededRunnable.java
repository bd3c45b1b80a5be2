package handlers;

import com.gartetra.Activities.MainActivity;
import com.gartetra.R;

import util.DialogHelper;

/**
 * Runs on the UI thread when a connect pass is over the attempt limit: says the attempts are used up.
 */
public class AttemptsExceededRunnable implements Runnable {
    public final MainActivity activity;

    public AttemptsExceededRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Must run on the UI thread, since it shows a dialog on the activity.
        DialogHelper.showMessage(activity, activity.getString(R.string.main_attempts_exceeded), true);
    }
}
