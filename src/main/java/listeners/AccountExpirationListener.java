package listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gartetra.Activities.AccountDetailsActivity;

/**
 * The account-expiration text: opens the account details. The code is the caller's action code.
 */
public class AccountExpirationListener implements View.OnClickListener {
    public final Activity activity;
    public final int code;

    public AccountExpirationListener(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // Started without flags, so Back returns to the screen that was showing.
        activity.startActivity(new Intent(activity, AccountDetailsActivity.class));
    }
}
