package handlers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gartetra.R;

import state.AppState;

/**
 * Opens the page where an account is bought: the config's BuyUrl once signed in, else the built-in address.
 */
public class BuyAccountClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int code;

    public BuyAccountClickListener(Activity activity) {
        this(activity, 0);
    }

    public BuyAccountClickListener(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        String url = activity.getString(R.string.buy_url);
        // config is null until signed in. A config without BuyUrl also keeps the built-in address.
        if (AppState.config != null) url = AppState.config.optString("BuyUrl", url);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
