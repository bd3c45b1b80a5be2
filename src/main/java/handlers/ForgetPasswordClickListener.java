package handlers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gartetra.R;

import state.AppState;

/**
 * Opens the page where a password is reset: the config's ForgetPasswordUrl once signed in, else the built-in address.
 */
public class ForgetPasswordClickListener implements View.OnClickListener {
    /**
     * The caller passes any Activity; its strings and startActivity are used directly.
     */
    public final Activity activity;

    public ForgetPasswordClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String url = activity.getString(R.string.forget_password_url);
        // Config is null before login and after logout. A config without ForgetPasswordUrl also
        // keeps the built-in address.
        if (AppState.config != null) url = AppState.config.optString("ForgetPasswordUrl", url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
