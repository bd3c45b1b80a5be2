/*
 * Robolectric tests of each connection engine as started from MainActivity. main() signs in with
 * an active account, stores the chosen service and country and opens MainActivity with the phone's
 * services bound. Pressing connect and calling next() delivers queued service starts until an
 * activity starts. That activity is ConnectedActivity, or GrantPermissionsActivity for the
 * OpenConnect-based services, which leads on to ConnectedActivity. The test then opens the
 * connected screen, ends the engine's connection and expects MainActivity to start. The error
 * tests set selectedServer to a faulty entry and expect the connect button to come back with no
 * activity started. Every opened screen is kept in screens so tearDown can take it down.
 */
package com.gartetra;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import com.gartetra.Activities.ConnectedActivity;
import com.gartetra.Activities.MainActivity;
import com.gartetra.Services.ProxyVPNService;
import com.v2ray.ang.util.MmkvManager;
import com.v2ray.ang.util.Utils;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import accountserver.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

import core.Ikev2Bundles;

import state.AppState;
import testsupport.Phone;
import testsupport.SignIn;
import util.PreferenceStore;

import static org.robolectric.Shadows.shadowOf;

/** Each engine's connect from MainActivity to the connected screen and back, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadow = shadowOf(app);
    /**
     * Controllers of the screens opened by the current test, in opening order, so get(0) is the
     * first one still listed.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();
    Phone phone;

    @After
    public void tearDown() {
        // The engines' listener lists are static: pausing the screens takes theirs off.
        for (ActivityController<?> c : screens) try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        AccountServer.stop();
    }

    /** Signed in (active), services bound, MainActivity resumed on the given service and country. */
    MainActivity main(String service, String country) throws Exception {
        SignIn.startServer();
        AccountServer.setActive(SignIn.USER, true);
        Intent intent = SignIn.launch(SignIn.USER, SignIn.PASSWORD);
        // Written before the screen is built so it opens on this service and country.
        PreferenceStore.putString(app, "LAST_SERVICE", service);
        PreferenceStore.putString(app, "LAST_COUNTRY", country);
        phone = Phone.install();
        // After opening, the recorded service and activity starts are drained, so next() sees only
        // what the connect causes.
        MainActivity a = open(MainActivity.class, intent);
        while (shadow.getNextStartedService() != null) ;
        while (shadow.getNextStartedActivity() != null) ;
        return a;
    }

    <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        while (shadow.getNextStartedActivity() != null) ;
        // Earlier activity starts are drained just before this. setup() then takes the screen to
        // resumed, and its controller is kept for tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        // An already-true condition with a zero timeout, used here and after the disconnect below
        // for a single idle pass.
        SignIn.idleUntil(() -> true, 0);
        return c.get();
    }

    /** The next activity started, delivering started services meanwhile. */
    Intent next() {
        Intent[] next = new Intent[1];
        // Each poll delivers one queued service start. Only when none are left is an activity
        // start taken, and the assignment stores it. Returns null if nothing starts within 5000
        // ms.
        SignIn.idleUntil(() -> phone.deliverNext() == null && (next[0] = shadow.getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    Intent connect(MainActivity a) {
        a.btnLayout.performClick();
        return next();
    }

    void assertOpens(Class<?> cls, Intent intent) {
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** Connects a with server and waits for the connect button to come back (the connection error). */
    void assertErrorShown(MainActivity a, JSONObject server, boolean async) {
        a.selectedServer = server;
        a.reselectOnRetry = false;
        a.btnLayout.performClick();
        // async true expects the button to be disabled right after the click while work continues.
        // false expects the error to be handled within the click, with the button already enabled.
        assertEquals(async, !a.btnLayout.isEnabled());
        // The re-enabled button marks the end of the failed attempt, and no screen may have
        // opened.
        assertTrue(SignIn.idleUntil(a.btnLayout::isEnabled, 5000));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void openVpnProfileDownloadedConnectsAndDropReturns() throws Exception {
        Intent connected = connect(main("openvpn", "NL"));
        assertOpens(ConnectedActivity.class, connected);
        assertEquals(VpnStatus.ConnectionStatus.LEVEL_CONNECTED, VpnStatus.lastLevel);
        // The management interface holds the remote from the downloaded profile as host:port.
        assertEquals("ov1.example.net:1194", phone.service(OpenVPNService.class).getManagement().remote);

        open(ConnectedActivity.class, connected);
        // Ending the connection from the management side must bring the user back to main.
        phone.service(OpenVPNService.class).getManagement().stopVPN();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void gameOpenVpnDropReturns() throws Exception {
        Intent connected = connect(main("game-openvpn", "DE"));
        assertOpens(ConnectedActivity.class, connected);
        open(ConnectedActivity.class, connected);
        phone.service(OpenVPNService.class).getManagement().stopVPN();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void proxyServiceSuccessOpensConnectedAndDropReturns() throws Exception {
        Intent connected = connect(main("shadowsocks", "NL"));
        assertOpens(ConnectedActivity.class, connected);
        open(ConnectedActivity.class, connected);
        app.startService(new Intent(app, ProxyVPNService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void openVpnFailedDownloadAndProfileWithoutRemoteShowTheError() throws Exception {
        MainActivity a = main("openvpn", "NL");
        int closed;
        // Binding port 0 picks a free port. Closing the socket at once leaves a port with no
        // listener, so the profile download fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertErrorShown(a, new JSONObject().put("ProfileUrl", "http://127.0.0.1:" + closed + "/profiles/nl.ovpn"), true);
        // A real profile URL from the loaded server list, with the file name swapped for the
        // profile this test treats as having no remote.
        String nl = AppState.servers.getJSONObject("openvpn").getJSONArray("NL").getJSONObject(0).getString("ProfileUrl");
        assertErrorShown(a, new JSONObject().put("ProfileUrl", nl.replace("nl.ovpn", "broken.ovpn")), true);
        // Neither failed attempt may reach OpenVPNService or create its management interface.
        assertNull(phone.deliverUntil(OpenVPNService.class));
        assertNull(phone.service(OpenVPNService.class).getManagement());
    }

    @Test
    public void ciscoStagesCredentialsConnectsAndState6Returns() throws Exception {
        MainActivity a = main("cisco", "NL");
        // Server 1 stages its own credentials, guest and guest-pass. Server 0 below stages the
        // signed-in user's credentials instead.
        a.connectCisco(AppState.servers.getJSONObject("cisco").getJSONArray("NL").getJSONObject(1));
        assertEquals("guest", PreferenceStore.getString(app, "CiscoAuthUsername", ""));
        assertEquals("guest-pass", PreferenceStore.getString(app, "CiscoAuthPassword", ""));
        while (shadow.getNextStartedActivity() != null) ;

        a.selectedServer = AppState.servers.getJSONObject("cisco").getJSONArray("NL").getJSONObject(0);
        // Cisco first opens the permission screen, and opening that screen leads on to the
        // connected one.
        Intent grant = connect(a);
        assertOpens(GrantPermissionsActivity.class, grant);
        assertEquals(SignIn.USER, PreferenceStore.getString(app, "CiscoAuthUsername", ""));
        assertEquals(SignIn.PASSWORD, PreferenceStore.getString(app, "CiscoAuthPassword", ""));
        open(GrantPermissionsActivity.class, grant);
        Intent connected = next();
        assertOpens(ConnectedActivity.class, connected);

        open(ConnectedActivity.class, connected);
        phone.service(OpenVpnService.class).stopVPN();
        // The test expects connection state 6 after stopVPN, and that state sends the connected
        // screen back to main.
        assertEquals(6, phone.service(OpenVpnService.class).getConnectionState());
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void sslvpnFollowsOpenConnect() throws Exception {
        Intent grant = connect(main("sslvpn", "US"));
        assertOpens(GrantPermissionsActivity.class, grant);
        open(GrantPermissionsActivity.class, grant);
        Intent connected = next();
        assertOpens(ConnectedActivity.class, connected);
        open(ConnectedActivity.class, connected);
        // Opening the connected screen must not by itself send the user back.
        assertNull(shadow.getNextStartedActivity());
        phone.service(OpenVpnService.class).stopVPN();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void ikev2ConnectsAndDisabledReturns() throws Exception {
        Intent connected = connect(main("ikev2", "NL"));
        assertOpens(ConnectedActivity.class, connected);
        VpnStateService strongSwan = phone.service(VpnStateService.class);
        // The strongSwan service reports CONNECTED once the connected screen has started.
        assertEquals(VpnStateService.State.CONNECTED, strongSwan.getState());

        open(ConnectedActivity.class, connected);
        strongSwan.disconnect();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void ikev2RefusedBundleStopsAllConnections() throws Exception {
        MainActivity a = main("ikev2", "NL");
        // A server with an empty address, so the strongSwan lookup fails.
        a.selectedServer = new JSONObject().put("Address", "").put("ShouldAuth", true);
        a.btnLayout.performClick();
        // The connecting flag is set during the attempt and cleared once the refusal arrives.
        assertTrue(a.connecting);
        assertTrue(SignIn.idleUntil(() -> !a.connecting, 5000));
        VpnStateService strongSwan = phone.service(VpnStateService.class);
        assertEquals(VpnStateService.ErrorState.LOOKUP_FAILED, strongSwan.getErrorState());
        // stopAllConnections stops the v2ray engine too, which says so by its broadcast.
        assertTrue(shadow.getBroadcastIntents().stream().anyMatch(i -> "com.v2ray.ang.action.activity".equals(i.getAction())));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void ikev2ListenersLeaveWithTheirScreens() throws Exception {
        main("ikev2", "NL");
        shadow.setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        screens.remove(0).pause().stop().destroy(); // the main screen is left before any connect
        VpnStateService strongSwan = phone.service(VpnStateService.class);
        // The connection is started on the service directly with a bundle from Ikev2Bundles, while
        // no screen is listening, so nothing may start.
        strongSwan.connect(Ikev2Bundles.create(app, SignIn.USER, SignIn.PASSWORD, "ik1.example.net"), true);
        assertTrue(SignIn.idleUntil(() -> strongSwan.getState() == VpnStateService.State.CONNECTED, 5000));
        assertNull(shadow.getNextStartedActivity());

        open(ConnectedActivity.class, new Intent(app, ConnectedActivity.class));
        screens.get(0).pause(); // a paused connected screen follows no more, and checks again on resume
        strongSwan.disconnect();
        // One idle pass lets the disconnect be handled, and the paused screen must not react to
        // it.
        SignIn.idleUntil(() -> true, 0);
        assertNull(shadow.getNextStartedActivity());
        // On resume the screen checks the state again, finds it disconnected and returns to main.
        screens.get(0).resume();
        assertOpens(MainActivity.class, next());
    }

    @Test
    public void incompleteSocksServersShowTheError() throws Exception {
        MainActivity a = main("socks5", "NL");
        // An entry with only Address and Port is incomplete for socks5. The error is shown within
        // the click, so async is false.
        assertErrorShown(a, new JSONObject().put("Address", "tg1.example.net").put("Port", 8989), false);
        // The same screen is reused with the service switched to supersocks, with the same kind of
        // incomplete entry.
        a.selectedService = "supersocks";
        assertErrorShown(a, new JSONObject().put("Address", "sup1.example.net").put("Port", 443), false);
    }

    @Test
    public void vmessLinkConnectsStoresStateAnd41Returns() throws Exception {
        Intent connected = connect(main("vmess", "DE"));
        assertOpens(ConnectedActivity.class, connected);
        // The stored v2ray state is true while connected, and stopping the service sets it back to
        // false.
        assertTrue(MmkvManager.INSTANCE.getState());

        open(ConnectedActivity.class, connected);
        Utils.INSTANCE.stopVService(app);
        assertOpens(MainActivity.class, next());
        assertFalse(MmkvManager.INSTANCE.getState());
    }

    @Test
    public void unreadableV2rayDataShowsError1() throws Exception {
        MainActivity a = main("vmess", "DE");
        // An unreadable vmess link fails within the click. The dialog text ends in (1), and the
        // stored state stays false.
        assertErrorShown(a, new JSONObject().put("Data", "vmess://not a link"), false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("invalid server configurations (1)", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(MmkvManager.INSTANCE.getState());
    }
}
