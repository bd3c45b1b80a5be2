/*
 * OkHttp calls both methods on its own thread. Every dialog and screen change is posted with
 * runOnUiThread. A body that cannot be read or parsed counts as a network failure. On success the
 * order is: check Result, fill AppState, check the account status, and only then save credentials
 * and switch screens.
 */
package handlers;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.gartetra.Activities.LoginActivity;
import com.gartetra.Activities.MainActivity;
import com.gartetra.R;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import state.AppState;

import tasks.ActivityRunnable;

import util.DialogHelper;
import util.PreferenceStore;

/**
 * The login screen's answer: dismisses the spinner; an active account stores the credentials (the splash's
 * USERNAME/PASSWORD and the login screen's _USERNAME/_PASSWORD), fills AppState and opens MainActivity;
 * otherwise it says why and the screen stays.
 */
public class LoginCallback implements Callback {
    public final LoginActivity activity;

    public LoginCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // The message goes to the UI thread because OkHttp invokes this off it.
        activity.runOnUiThread(() -> show(activity.getString(R.string.server_unreachable)));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        JSONObject answer;
        try {
            // The body is read here on the callback thread, since string() blocks on network I/O.
            answer = new JSONObject(response.body().string());
        } catch (Exception e) {
            // Any read or parse error, a body that is not JSON included, ends in the same "server
            // unreachable" message as a dropped connection.
            onFailure(call, new IOException(e));
            return;
        }
        activity.runOnUiThread(() -> {
            // A missing Result gives "", which also fails this test; the server's Message is shown
            // if present, else the generic text.
            if (!answer.optString("Result").equals("OK")) {
                show(answer.optString("Message", activity.getString(R.string.login_failed)));
                return;
            }
            // fill must come before isActive, which reads the accountInfo set here.
            AppState.fill(answer);
            if (!AppState.isActive()) {
                show(activity.getString(R.string.account_inactive, AppState.accountInfo.optString("Status")));
                // Clearing stops a refused account from leaving a session key or config in the
                // static state.
                AppState.clear();
                return;
            }
            new ActivityRunnable(2, activity).run();
            for (String prefix : new String[]{"", "_"}) {
                PreferenceStore.putString(activity, prefix + "USERNAME", activity.username);
                PreferenceStore.putString(activity, prefix + "PASSWORD", activity.password);
            }
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity leaves
            // the app instead of returning to login.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    /** Dismisses the spinner and shows the message; the screen stays. */
    private void show(String message) {
        // ActivityRunnable grabs the progress dialog when constructed, so it is built at the
        // moment of dismissal.
        new ActivityRunnable(2, activity).run();
        DialogHelper.showMessage(activity, message, true);
    }
}
