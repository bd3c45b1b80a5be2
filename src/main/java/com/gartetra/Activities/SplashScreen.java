/*
 * Startup screen that attempts an automatic login. onCreate gets the server address from
 * ApiClient, and login sends the stored credentials in a request whose response
 * SplashLoginCallback handles asynchronously. Any exception thrown while getting the address or
 * building and enqueueing the request posts SplashErrorTask to the UI thread instead. openLogin
 * replaces this screen with LoginActivity, at most once per instance.
 */
package com.gartetra.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gartetra.R;

import api.ApiClient;

import base.BaseActivity;

import handlers.SplashErrorTask;
import handlers.SplashLoginCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import util.PreferenceStore;

public class SplashScreen extends BaseActivity {

    public androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * Set before the first navigation so that further openLogin calls do nothing.
     */
    public boolean navigated = false;

    public final void login(String ip) {

        { // Login

            String username = PreferenceStore.getString(this, "USERNAME", "");
            String password = PreferenceStore.getString(this, "PASSWORD", "");

            OkHttpClient client = ApiClient.createClient();
            Request request = ApiClient.buildLoginRequest(ip, username, password);
            client.newCall(request)
                    .enqueue(new SplashLoginCallback(this));
        }
    }


    public final void openLogin() {

        if (!navigated) {
            navigated = true;
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // These flags start LoginActivity in a cleared task, so back does not return here.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
        }

    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        try {
            login(ApiClient.getServerAddress());
        } catch (Exception e) {
            runOnUiThread(new SplashErrorTask(this));
        }

    }
}
