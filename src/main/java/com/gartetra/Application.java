/*
 * Process-wide startup. A static block registers a security provider when the class loads.
 * onCreate then keeps a weak application context and records the device's Android ID. It
 * initialises MMKV storage and sets up ViewPump with a Calligraphy default font. Finally it loads
 * the native libraries and initialises the profile manager between those loads.
 */
package com.gartetra;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.openconnect.core.ProfileManager;

import com.tencent.mmkv.MMKV;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.lang.ref.WeakReference;
import java.security.Security;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

import util.DeviceInfo;

import v5.d_2;

public class Application extends android.app.Application {
    public static WeakReference<Context> appContext;
    static {
        // Runs once when the class loads, before onCreate, so java.security provider lookups
        // anywhere in the process can find this provider.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
    }

    /**
     * Returns null if the context has been collected, and throws a NullPointerException if called
     * before onCreate has assigned the reference.
     */
    public static Context getAppContext() { return Application.appContext.get(); }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Held weakly so this static field does not by itself keep the context alive.
        appContext = new WeakReference<>(getApplicationContext());
        DeviceInfo.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        d_2.e(this);
        MMKV.initialize(this);
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()));
        // Interceptors must all be added to the builder before this point; later additions to
        // the builder are not passed on.
        ViewPump.init(builder.build());
        System.loadLibrary("openconnect");
        System.loadLibrary("stoken");
        ProfileManager.init(getApplicationContext());
        System.loadLibrary("androidbridge");
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
}
