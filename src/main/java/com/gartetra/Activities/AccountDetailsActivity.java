/*
 * Shows the account's remaining days, start date and expiry date from the shared AppState, and
 * wires up the back, buy and logout buttons. onCreate first requires that the session key, account
 * info and user info are all set and that the account status is OK or FirstUse. If any of these
 * fails, redirectToSplash sends the user to SplashScreen before any text view is filled.
 */
package com.gartetra.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.gartetra.R;

import base.BaseActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import handlers.BackClickListener;

import state.AppState;

import handlers.BuyAccountClickListener;
import listeners.LogoutListener;

public class AccountDetailsActivity extends BaseActivity {

    public TextView txtExpireDate, txtStartDate;

    public static final int NO_FLAGS = 0;

    /**
     * CLEAR_TOP closes activities above an existing SplashScreen in the task, and finish() also
     * removes this screen, so Back cannot return here without valid state.
     */
    public final void redirectToSplash() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        Context context = ViewPumpContextWrapper.wrap(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_details);
        findViewById(R.id.nav_back).setOnClickListener(new BackClickListener(this, 1));
        if (AppState.sessionKey == null || AppState.accountInfo == null || AppState.userInfo == null) {
            redirectToSplash();
            return;
        }
        // optString falls back to "Wrong" when Status is absent, so a missing status counts as
        // invalid and also redirects.
        if (!AppState.accountInfo.optString("Status", "Wrong").equals("OK") && !AppState.accountInfo.optString("Status", "Wrong").equals("FirstUse")) {
            redirectToSplash();
            return;
        }
        if (AppState.accountInfo == null) {
            redirectToSplash();
            return;
        }

        txtExpireDate = findViewById(R.id.txtExpireDate);
        txtStartDate = findViewById(R.id.txtStartDate);

        TextView txtRemainingDays = findViewById(R.id.txtRemainingDays);

        {
            txtRemainingDays.setText(AppState.getRemainingDays());
        }

        // Only the part before the first space is kept, with dashes turned to slashes; for example
        // "aa-bb-cc xx" shows as "aa/bb/cc". A missing key throws and leaves the view's layout
        // text.
        try {
            txtStartDate.setText(AppState.accountInfo.getString("FirstLogin").split(
                    " ")[0].replace("-", "/"));
        } catch (Exception ignored) {
        }

        // Same trimming as the start date; a failure here does not affect the start date already
        // set.
        try {
            txtExpireDate.setText(AppState.accountInfo.getString("ExpiryDate").split(
                    " ")[0].replace("-", "/"));
        } catch (Exception ignored) {
        }

        findViewById(R.id.btnBuyAccount).setOnClickListener(new BuyAccountClickListener(this, 0));

        findViewById(R.id.btnLogout).setOnClickListener(new LogoutListener(NO_FLAGS, this));
    }
}
