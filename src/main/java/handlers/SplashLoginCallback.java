/*
 * Both methods run on OkHttp's thread and post every screen change to the UI thread. Unlike the
 * login screen, no Result field is checked: the account status alone decides. An answer without an
 * Account object therefore counts as inactive and leads to the login screen.
 */
package handlers;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.gartetra.Activities.MainActivity;
import com.gartetra.Activities.SplashScreen;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import state.AppState;

/**
 * The splash screen's auto-login answer: an active account fills AppState and opens MainActivity; any other
 * answer leads to the login screen, a failed request through SplashErrorTask.
 */
public class SplashLoginCallback implements Callback {
    public final SplashScreen activity;

    public SplashLoginCallback(SplashScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        activity.runOnUiThread(new SplashErrorTask(activity));
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        try {
            // Reading or parsing errors, such as a body that is not JSON, go to onFailure. That
            // shows the "server unreachable" dialog, which then opens login.
            AppState.fill(new JSONObject(response.body().string()));
        } catch (Exception e) {
            onFailure(call, new IOException(e));
            return;
        }
        if (!AppState.isActive()) {
            // The partly filled state of a refused answer is dropped before the login screen
            // opens.
            AppState.clear();
            activity.runOnUiThread(activity::openLogin);
            return;
        }
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, MainActivity.class);
            // Clearing the task removes the splash, so Back from MainActivity does not return to
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }
}
