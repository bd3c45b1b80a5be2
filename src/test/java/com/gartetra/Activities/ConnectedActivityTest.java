/*
 * Robolectric tests of the connected screen. connect() signs in, installs the phone's services and
 * presses connect on MainActivity for a chosen service and country. It delivers the resulting
 * service intent and builds the ConnectedActivity that is started. The first test checks the
 * labels, flag, duration and proxy dialog on that screen, then the kill-switch preference and
 * disconnect. The second test sends a DISCONNECT event to the service and expects a return to the
 * main screen.
 */
package com.gartetra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.gartetra.R;
import com.gartetra.Services.DigitalResistanceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import accountserver.AccountServer;
import drawables.ImageDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Phone;
import testsupport.SignIn;
import util.PreferenceStore;

/** The connected screen after a socks5 connect, its proxy dialog, disconnect; a supersocks down report. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    Phone phone;

    @After
    public void stop() {
        AccountServer.stop();
    }

    /** The next started activity of that class (others skipped), or null within 5 s. */
    Intent started(Class<?> cls) {
        // A one-element array lets the lambda hand its result out.
        Intent[] hit = new Intent[1];
        SignIn.idleUntil(() -> {
            // Drains the recorded starts, and starts of other classes are thrown away, not kept
            // for later calls.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                // The assignment stores the match and makes the condition true, which ends the
                // wait.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return (hit[0] = i) != null;
            }
            return false;
        }, 5000);
        return hit[0];
    }

    /** Delivers started intents up to the next one for DigitalResistanceService with extras (bindService is recorded as a start too). */
    Intent deliverToSocks() {
        Intent i;
        // bindService is recorded as a start without extras, so deliveries repeat until one
        // carries extras, the connect or event intent. A null means nothing more for the service.
        do i = phone.deliverUntil(DigitalResistanceService.class); while (i != null && i.getExtras() == null);
        return i;
    }

    /** Signed in, service to country connected from the main screen, connected 1 h 2 min ago: the screen it opens. */
    ConnectedActivity connect(String service, String country) throws Exception {
        SignIn.startServer();
        AccountServer.setActive(SignIn.USER, true);
        Intent main = SignIn.launch(SignIn.USER, SignIn.PASSWORD);
        phone = Phone.install();
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The choice is set both on the screen and in the preferences so both sources agree.
        m.selectedService = service;
        m.selectedCountry = country;
        PreferenceStore.putString(app, "LAST_SERVICE", service);
        PreferenceStore.putString(app, "LAST_COUNTRY", country);
        m.findViewById(R.id.btnLayout).performClick();
        // Proves the connect click reached the socks service as a real request.
        assertNotNull(deliverToSocks());
        Intent connected = started(ConnectedActivity.class);
        assertNotNull(connected);
        // Written after connecting, so it replaces whatever the connect stored. 3725000 ms is 3725
        // s, which is 1 h 2 min 5 s, and the screen built next reads it.
        PreferenceStore.putString(app, "CONNECTION_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date(System.currentTimeMillis() - 3725000)));
        return Robolectric.buildActivity(ConnectedActivity.class, connected).setup().get();
    }

    @Test
    public void showsTheConnectionOffersTheProxyAndDisconnects() throws Exception {
        ConnectedActivity a = connect("socks5", "NL");
        assertEquals("socks5", ((TextView) a.findViewById(R.id.txtServiceName)).getText().toString());
        assertEquals(R.drawable.telegram, shadowOf(((ImageView) a.findViewById(R.id.imgServiceIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Netherlands", ((TextView) a.findViewById(R.id.txtCountry)).getText().toString());
        assertTrue(((ImageView) a.findViewById(R.id.imgCountryFlag)).getDrawable() instanceof ImageDrawable);
        // Only "01:02:0" is checked, so a few seconds between writing and reading still pass.
        assertTrue(((TextView) a.findViewById(R.id.txtConnectionDuration)).getText().toString().startsWith("01:02:0"));

        // The proxy dialog opens by itself with the screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnAccept).performClick();
        assertEquals("tg://socks?server=127.0.0.1&port=8001", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        ((SwitchCompat) a.findViewById(R.id.sw_killswitch)).setChecked(true);
        assertTrue(PreferenceStore.prefs(app).getBoolean("SHOULD_ENABLE_KS", false));
        a.findViewById(R.id.btnLayout).performClick();
        DigitalResistanceService socks = phone.service(DigitalResistanceService.class);
        assertFalse(socks.connected);
        assertEquals(DigitalResistanceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default here is true, so a false result proves disconnect wrote false rather than
        // removing the key.
        assertFalse(PreferenceStore.prefs(app).getBoolean("SHOULD_ENABLE_KS", true));
        assertNotNull(started(MainActivity.class));
        assertTrue(a.isFinishing());
    }

    @Test
    public void returnsToMainWhenTheSupersocksTunnelReportsDown() throws Exception {
        ConnectedActivity a = connect("supersocks", "DE");
        // Nothing has sent the screen back to main yet, so the later start can only come from the
        // event.
        assertNull(started(MainActivity.class));
        app.startService(new Intent(app, DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        // The DISCONNECT intent carries extras, so deliverToSocks hands it to the service.
        assertNotNull(deliverToSocks());
        assertNotNull(started(MainActivity.class));
        assertTrue(a.isFinishing());
    }
}
