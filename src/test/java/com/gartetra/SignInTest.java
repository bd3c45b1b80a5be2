/*
 * Checks the sign-in flow under Robolectric: SplashScreen's automatic login, LoginActivity's form,
 * links and loading dialog, and a tap on QuickTileService. Tests that need the account server
 * start it and set account activity themselves; the rest run without it, which is how the
 * server-down path is reached. The teardown stops the server and clears AppState, so no signed-in
 * state carries into the next test. SignIn.nextStarted reads the queue of started activities, and
 * an expected null proves that no second screen opened.
 */
package com.gartetra;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.gartetra.Activities.LoginActivity;
import com.gartetra.Activities.MainActivity;
import com.gartetra.Activities.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import accountserver.AccountServer;
import state.AppState;
import testsupport.SignIn;
import util.PreferenceStore;

/** The splash's auto-login, the login screen, its links and the quick tile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AccountServer.stop();
        // AppState is static; without clearing it, isActive or accountInfo would leak from one
        // test into the next.
        AppState.clear();
    }

    static String target(Intent intent) {
        // Returns null when there is no intent; an intent with no component would throw here.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, so tests can poll
        // until a message appears.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void splashWithActiveAccountOpensMain() throws Exception {
        SignIn.startServer();
        AccountServer.setActive(SignIn.USER, true);
        assertEquals(MainActivity.class.getName(), target(SignIn.launch(SignIn.USER, SignIn.PASSWORD)));
        assertTrue(AppState.isActive());
        assertNotNull(AppState.servers.optJSONObject("openvpn"));
    }

    @Test
    public void splashWithoutActiveAccountOpensLoginOnce() throws Exception {
        SignIn.startServer();
        // Runs once with no saved credentials and once with credentials for an account not set
        // active here; both runs open LoginActivity.
        for (String[] c : new String[][]{{null, null}, {SignIn.USER, SignIn.PASSWORD}}) {
            assertEquals(LoginActivity.class.getName(), target(SignIn.launch(c[0], c[1])));
            // Waits 300 ms for a second start; null proves the login screen opened only once.
            assertNull(SignIn.nextStarted(300));
            assertNull(AppState.accountInfo);
        }
    }

    @Test
    public void splashWithServerDownShowsErrorThenLoginOnce() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // No server was started, so the splash's request fails and it shows its error dialog; up
        // to 10 s of idling are allowed for that.
        assertTrue(SignIn.idleUntil(() -> splash.dialog != null, 10000));
        assertTrue(splash.dialog.isShowing());
        splash.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), target(SignIn.nextStarted(1000)));
        // Calling openLogin again starts nothing, so the login screen opens at most once.
        splash.openLogin();
        assertNull(SignIn.nextStarted(300));
    }

    LoginActivity login(String user, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.usernameField.setText(user);
        a.passwordField.setText(password);
        a.findViewById(R.id.btnLogin).performClick();
        return a;
    }

    @Test
    public void loginSuccessStoresBothKeyPairsAndOpensMain() throws Exception {
        SignIn.startServer();
        AccountServer.setActive("bob", true);
        // _USERNAME prefills the username field, and the test types only the password.
        PreferenceStore.putString(app, "_USERNAME", "bob");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("bob", a.usernameField.getText().toString());
        a.passwordField.setText("bob-pass");
        a.findViewById(R.id.btnLogin).performClick();
        // The loading dialog shows while the request runs and is dismissed before MainActivity
        // opens.
        assertTrue(a.progressDialog.isShowing());
        assertEquals(MainActivity.class.getName(), target(SignIn.nextStarted(10000)));
        assertFalse(a.progressDialog.isShowing());
        // Both key pairs hold the credentials after a successful login.
        for (String key : new String[]{"USERNAME", "_USERNAME"}) assertEquals("bob", PreferenceStore.getString(app, key, ""));
        for (String key : new String[]{"PASSWORD", "_PASSWORD"}) assertEquals("bob-pass", PreferenceStore.getString(app, key, ""));
        assertTrue(AppState.isActive());
    }

    @Test
    public void loginWithEmptyFieldSendsNothing() {
        LoginActivity a = login("alice", "");
        // The empty password is caught locally: the message shows, and progressDialog stays null
        // because no request starts.
        assertEquals(app.getString(R.string.login_empty_fields), message());
        assertNull(a.progressDialog);
    }

    @Test
    public void loginWrongOrInactiveSaysWhyAndStays() throws Exception {
        SignIn.startServer();
        // Each pair is a password and its expected message: a wrong password first, then the right
        // password for an inactive account.
        for (String[] c : new String[][]{{"wrong", "Wrong username or password"}, {"alice-pass", "Your account is not active (Inactive)."}}) {
            LoginActivity a = login("alice", c[0]);
            assertTrue(c[1], SignIn.idleUntil(() -> c[1].equals(message()), 10000));
            assertFalse(a.progressDialog.isShowing() || a.isFinishing());
        }
        // No activity is started and USERNAME stays unsaved, so failed logins store nothing.
        assertNull(SignIn.nextStarted(0));
        assertEquals("", PreferenceStore.getString(app, "USERNAME", ""));
    }

    @Test
    public void onDestroyDismissesTheSpinner() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        c.get().showLoading();
        ProgressDialog dialog = c.get().progressDialog;
        assertTrue(dialog.isShowing());
        // Destroying the activity must dismiss a spinner that is still showing.
        c.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buyAndForgotPasswordLinksOpenTheirPages() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.btnBuyAccount).performClick();
        Intent buy = SignIn.nextStarted(0);
        a.findViewById(R.id.txtForgetPassword).performClick();
        Intent forget = SignIn.nextStarted(0);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(app.getString(R.string.buy_url), buy.getDataString());
        assertEquals(Intent.ACTION_VIEW, forget.getAction());
        assertEquals(app.getString(R.string.forget_password_url), forget.getDataString());
    }

    @Test
    public void quickTileOpensSplashInNewTask() {
        // The tile's service is created and onClick is called on it directly.
        Robolectric.buildService(QuickTileService.class).create().get().onClick();
        Intent intent = SignIn.nextStarted(0);
        assertEquals(SplashScreen.class.getName(), target(intent));
        // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
