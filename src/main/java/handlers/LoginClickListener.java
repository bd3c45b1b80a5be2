/*
 * The entered values are copied into the activity's username and password fields, where
 * LoginCallback reads them to save. Only the username is trimmed, so spaces inside or around a
 * password are kept.
 */
package handlers;

import android.view.View;

import api.ApiClient;

import com.gartetra.Activities.LoginActivity;
import com.gartetra.R;

import util.DialogHelper;

/**
 * The login button: refuses an empty field, else shows the spinner and sends the login to the account server.
 */
public class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.username = String.valueOf(activity.usernameField.getText()).trim();
        activity.password = String.valueOf(activity.passwordField.getText());
        // A username of only spaces trims to "" and is refused here.
        if (activity.username.isEmpty() || activity.password.isEmpty()) {
            DialogHelper.showMessage(activity, activity.getString(R.string.login_empty_fields), true);
            return;
        }
        // enqueue runs the request on OkHttp's threads, so the click returns at once while the
        // spinner shows.
        LoginCallback callback = activity.showLoading();
        ApiClient.createClient().newCall(ApiClient.buildLoginRequest(ApiClient.getServerAddress(),
                activity.username, activity.password)).enqueue(callback);
    }
}
