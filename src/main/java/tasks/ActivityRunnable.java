package tasks;

import android.app.ProgressDialog;

import com.gartetra.Activities.LoginActivity;

/**
 * Dismisses the login screen's progress dialog; takes the dialog when made, since onDestroy clears the field.
 */
public class ActivityRunnable implements Runnable {
    public final int code;
    public final ProgressDialog dialog;

    public ActivityRunnable(int code, LoginActivity activity) {
        this.code = code;
        // Captured at construction, since the field may be null by the time run() executes.
        this.dialog = activity.progressDialog;
    }

    @Override
    public void run() {
        // A null dialog, or one already closed, is skipped.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
