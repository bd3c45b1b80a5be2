/*
 * Robolectric checks of the app's start-up. One test reruns the manifest's Application after
 * giving the device an ANDROID_ID and checks what onCreate sets up: the id, MMKV, the Calligraphy
 * font interceptor and a security provider. Another test sends v2ray state broadcasts with several
 * keys and checks the stored state after each one. The last test checks the support screen's back
 * button.
 */
package com.gartetra;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.gartetra.Activities.SupportActivity;
import com.tencent.mmkv.MMKV;
import com.v2ray.ang.util.MmkvManager;

import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import util.DeviceInfo;

/** The Application from the manifest, the v2ray state receiver, the support screen's back. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestStartsWhole() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        // The static context getter must return the same instance Robolectric created from the
        // manifest.
        assertSame(app, Application.getAppContext());
        // Robolectric's device has no ANDROID_ID: give it one and start the manifest's Application again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        app.onCreate();
        assertEquals("a1b2c3", DeviceInfo.androidId);
        // Opening the default MMKV instance only works after onCreate has initialized MMKV.
        MMKV.defaultMMKV();
        assertTrue(ViewPump.get().interceptors().get(0) instanceof CalligraphyInterceptor);
        assertNotNull(Security.getProvider("LocalCertificateKeyStoreProvider"));
    }

    @Test
    public void v2rayStateFollowsKeys31And41Only() {
        // Keys and expected states are paired: 31 sets true, 7 keeps true, 41 sets false, 0 keeps
        // false. So only 31 and 41 change the state.
        int[] keys = {31, 7, 41, 0};
        boolean[] states = {true, true, false, false};
        for (int i = 0; i < keys.length; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.v2ray.ang.action.service.activity").putExtra("key", keys[i]));
            // Idling the main looper delivers the broadcast before the state is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("key " + keys[i], states[i], MmkvManager.INSTANCE.getState());
        }
    }

    @Test
    public void supportBackFinishes() {
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        a.findViewById(R.id.nav_back).performClick();
        assertTrue(a.isFinishing());
    }
}
