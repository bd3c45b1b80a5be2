/*
 * Robolectric tests of the account details screen. One test signs in with an active account and
 * checks the shown start, expiry and remaining-days values. It then presses logout and follows the
 * splash intent to the login screen, checking that the session and stored username are cleared.
 * The other test opens the screen with no session and expects an immediate hand-off to the splash
 * screen.
 */
package com.gartetra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.gartetra.R;

import accountserver.AccountServer;
import state.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.SignIn;
import util.PreferenceStore;

/** The account's dates, logout to the login screen, the guard without a session. */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test and stops the account server in case that test started one.
     */
    @After
    public void stop() {
        AccountServer.stop();
    }

    String text(AccountDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDatesAndLogsOut() throws Exception {
        SignIn.startServer();
        AccountServer.setActive(SignIn.USER, true);
        // The sign-in must end on MainActivity, which shows the active account got past login.
        assertEquals(MainActivity.class.getName(), SignIn.launch(SignIn.USER, SignIn.PASSWORD).getComponent().getClassName());
        AccountDetailsActivity a = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        assertEquals("2026/11/01", text(a, R.id.txtStartDate));
        assertEquals("2027/02/01", text(a, R.id.txtExpireDate));
        // Compared against AppState's own calculation rather than a fixed number, so the result
        // does not depend on today's date.
        assertEquals(AppState.getRemainingDays(), text(a, R.id.txtRemainingDays));

        a.findViewById(R.id.btnLogout).performClick();
        assertNull(AppState.sessionKey);
        assertTrue(a.isFinishing());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // The clear-task flag ensures the logged-out user cannot go back to earlier screens.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The splash is built from the exact intent logout produced, to see where it leads once
        // there is no session.
        Robolectric.buildActivity(SplashScreen.class, splash).setup();
        assertEquals(LoginActivity.class.getName(), SignIn.nextStarted(10000).getComponent().getClassName());
        assertEquals("", PreferenceStore.getString(app, "USERNAME", ""));
        assertNull(AppState.sessionKey);
    }

    @Test
    public void withoutSessionGoesToTheSplash() {
        // Clears any session left by another test so the screen's guard fires.
        AppState.clear();
        AccountDetailsActivity a = Robolectric.buildActivity(AccountDetailsActivity.class).setup().get();
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
