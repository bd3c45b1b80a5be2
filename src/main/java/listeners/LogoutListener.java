package listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gartetra.Activities.SplashScreen;

import state.AppState;
import util.PreferenceStore;

/**
 * Logout: forgets the session and the credentials the splash signs in with, then starts the splash in a
 * new task, so it ends on the login screen. The code is the caller's action code.
 */
public class LogoutListener implements View.OnClickListener {
    public final int code;
    public final Activity activity;

    public LogoutListener(int code, Activity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AppState.clear();
        // Only the splash's pair is removed. _USERNAME/_PASSWORD are left for the login screen's
        // fields.
        PreferenceStore.remove(activity, "USERNAME", "PASSWORD");
        Intent intent = new Intent(activity, SplashScreen.class);
        // NEW_TASK with CLEAR_TASK drops every open screen, so Back cannot reach a signed-in one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
