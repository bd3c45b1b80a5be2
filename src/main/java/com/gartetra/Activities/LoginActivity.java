/*
 * Login screen that pre-fills its username and password fields from stored preferences and routes
 * the login, buy-account and forgot-password clicks to handler objects that each hold this
 * activity. showLoading builds one progress dialog when none exists, posts a LoginDialogTask to
 * the UI thread unless the activity is finishing, and returns a LoginCallback bound to this
 * activity. onDestroy passes any existing dialog to an ActivityRunnable on the UI thread.
 */
package com.gartetra.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.gartetra.R;

import base.BaseActivity;

import handlers.BuyAccountClickListener;
import handlers.ForgetPasswordClickListener;
import handlers.LoginCallback;
import handlers.LoginClickListener;
import handlers.LoginDialogTask;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import util.PreferenceStore;

import tasks.ActivityRunnable;

public class LoginActivity extends BaseActivity {

    /**
     * Null until the first showLoading call, and set back to null by onDestroy.
     */
    public ProgressDialog progressDialog;
    public AppCompatEditText usernameField, passwordField;

    public String username, password;

    /**
     * The dialog is configured only when the field is null, so repeated calls reuse one instance;
     * a callback is returned even when the UI task is skipped.
     */
    public final LoginCallback showLoading() {


        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this, R.style.ApplicationProgress);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage("\u062f\u0631\u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc");
            this.progressDialog.setCancelable(true);
        }

        if (!isFinishing())
            runOnUiThread(new LoginDialogTask(0, this));

        return new LoginCallback(this);
    }


    @Override
    public final void attachBaseContext(Context newBase) {
        // Wrapping the incoming context routes layout inflation through ViewPump interceptors;
        // this must happen here, before onCreate inflates any layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TextView txtForgetPassword = findViewById(R.id.txtForgetPassword);

        Button btnLogin = findViewById(R.id.btnLogin);
        FrameLayout btnBuyAccount = findViewById(R.id.btnBuyAccount);


        usernameField = findViewById(R.id.txtUsername);
        passwordField = findViewById(R.id.txtPassword);

        // Missing preference keys fall back to the empty string, which leaves the fields blank.
        usernameField.setText(PreferenceStore.getString(this, "_USERNAME", ""));
        passwordField.setText(PreferenceStore.getString(this, "_PASSWORD", ""));


        btnLogin.setOnClickListener(new LoginClickListener(this));
        btnBuyAccount.setOnClickListener(new BuyAccountClickListener(this));
        txtForgetPassword.setOnClickListener(new ForgetPasswordClickListener(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Hands the dialog to a UI-thread task that dismisses it. The field is cleared in every
        // case, so showLoading builds a new dialog next time.
        if (progressDialog != null)
            runOnUiThread(new ActivityRunnable(2, this));
        progressDialog = null;
    }
}
