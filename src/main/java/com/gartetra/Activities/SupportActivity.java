/*
 * Support screen with no logic of its own: it inflates its layout, routes inflation through
 * ViewPump via the wrapped context, and hands the back control to a BackClickListener given this
 * activity and the value 2.
 */
package com.gartetra.Activities;

import android.content.Context;
import android.os.Bundle;

import com.gartetra.R;

import base.BaseActivity;

import handlers.BackClickListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SupportActivity extends BaseActivity {

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        findViewById(R.id.nav_back).setOnClickListener(new BackClickListener(this, 2));
    }
}
