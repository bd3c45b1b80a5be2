package handlers;

import com.gartetra.Activities.LoginActivity;

/**
 * Shows the login screen's progress dialog (showLoading posts it to the UI thread).
 */
public class LoginDialogTask implements Runnable {
    public final int code;
    public final LoginActivity activity;

    public LoginDialogTask(int code, LoginActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Must run on the UI thread, since showing a dialog touches views.
        activity.progressDialog.show();
    }
}
