/*
 * Drives the main screen under Robolectric after signing in an account that the account server
 * marks active, then checks what the screen starts, shows and stores. setUp builds MainActivity
 * from the intent SignIn.launch returns and drains the main looper, so each test begins with the
 * startup dialogs shown and the startup services started. The helpers read Robolectric's queues of
 * started activities, started services and shown dialogs. pick runs one picker round trip through
 * ListActivity and hands its result back to the activity. pickServer chains three picks: service,
 * then country, then server.
 */
package com.gartetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import accountserver.AccountServer;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;

import com.gartetra.Activities.ConnectedActivity;
import com.gartetra.Activities.MainActivity;
import com.gartetra.Activities.SupportActivity;
import com.gartetra.Services.ProxyVPNService;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import state.AppState;
import testsupport.Phone;
import testsupport.SignIn;

/** The main screen, its pickers and connect: MainActivity as the sign-in of an active account opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Installed before each test; the SSR test uses it to deliver the queued start to
     * ProxyVPNService and to reach that service's cache dir.
     */
    Phone phone;
    MainActivity a;
    SharedPreferences prefs;

    @Before
    public void signIn() throws Exception {
        phone = Phone.install();
        SignIn.startServer();
        // The account must be active before launch, because SignInTest shows that an inactive
        // account leads to LoginActivity instead of MainActivity.
        AccountServer.setActive(SignIn.USER, true);
        a = Robolectric.buildActivity(MainActivity.class, SignIn.launch(SignIn.USER, SignIn.PASSWORD)).setup().get();
        // Runs the work posted during startup, so the first assertions can see its dialogs and
        // service starts.
        idle();
        // Mode 0 is MODE_PRIVATE; the assertions read the kill switch, the last picks, the message
        // version and the connection time from this file.
        prefs = a.getSharedPreferences("PREF", 0);
    }

    @After
    public void stopServer() {
        // JUnit runs this even when a test fails, so no server is left running into the next
        // setUp.
        AccountServer.stop();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as dialog callbacks and delivered
        // activity results, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextActivity(Class<? extends Activity> cls) {
        // Pops started activity intents in order and discards each one that does not target cls,
        // so later calls never see them. Intents with no component, such as implicit settings or
        // view intents, are skipped. Returns null once the queue is empty.
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName())));
        return i;
    }

    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Reads the standard message view of every dialog shown since the test began, in the order
        // shown; a dialog without that view makes this throw a NullPointerException.
        for (Dialog d : ShadowDialog.getShownDialogs()) texts.add(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()));
        return texts;
    }

    /** The started services' connect intents, in order. */
    static List<Intent> connects() {
        List<Intent> started = new ArrayList<>();
        // Filters on the EVENT_KEY extra only, so a CONNECT sent to any service class counts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if ("CONNECT".equals(i.getStringExtra("EVENT_KEY"))) started.add(i);
        return started;
    }

    /** A picker row opens ListActivity; its row `row` is tapped and the answer handed back. */
    ListActivity pick(int container, int row) {
        // The click makes MainActivity start ListActivity; nextActivity finds that request.
        a.findViewById(container).performClick();
        Intent request = nextActivity(ListActivity.class);
        // The list is built from the same request intent, so it sees the extras MainActivity sent.
        ListActivity list = Robolectric.buildActivity(ListActivity.class, request).setup().get();
        RecyclerView rc = list.findViewById(R.id.rcList);
        // Robolectric lays out nothing by itself, so the list is scrolled, then measured and laid
        // out at its current size by hand; otherwise findViewHolderForAdapterPosition returns null
        // and the tap below throws.
        rc.scrollToPosition(row);
        rc.measure(View.MeasureSpec.makeMeasureSpec(rc.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rc.getHeight(), View.MeasureSpec.EXACTLY));
        rc.layout(rc.getLeft(), rc.getTop(), rc.getRight(), rc.getBottom());
        rc.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The result is delivered by hand because no real activity stack links the two activities;
        // the request intent is the key Robolectric uses to match it to the original request.
        shadowOf(a).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        return list;
    }

    static int serviceIndex(String service) {
        int i = 0;
        // Counts the keys of AppState.servers in iteration order until service is reached, and the
        // test uses that position as the service's picker row. A service that is missing runs the
        // iterator past its end and throws NoSuchElementException.
        for (Iterator<String> it = AppState.servers.keys(); !it.next().equals(service); ) i++;
        return i;
    }

    void pickServer(String service, int server) {
        pick(R.id.service_container, serviceIndex(service));
        // Country row 1 is used because row 0 is Smart Country, which has no server list of its
        // own (see pickersSetTheSelection).
        pick(R.id.country_container, 1);
        pick(R.id.server_container, server);
    }

    @Test
    public void mainScreen() throws Exception {
        // The battery optimisation request is the first started activity, so this check must come
        // before any nextActivity call pops it.
        Intent battery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // get(0) relies on the OfflineMode start being the first service start during setup.
        assertEquals("OfflineMode", shadowOf(a.getApplication()).getAllStartedServices().get(0).getStringExtra("Type"));
        assertEquals(AppState.getRemainingDays(), ((TextView) a.findViewById(R.id.txtRemainingDays)).getText().toString());
        assertEquals(List.of("Welcome to the service."), dialogTexts()); // AppVersion 103: no update dialog
        // MESSAGE_VERSION 1 records that the welcome message was seen, which is why the second
        // launch below does not show it again.
        assertEquals(1, prefs.getInt("MESSAGE_VERSION", 0));
        a.findViewById(R.id.sw_killswitch).performClick();
        assertTrue(prefs.getBoolean("SHOULD_ENABLE_KS", false));
        a.onMenuClicked(null);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_support, 0);
        assertNotNull(nextActivity(SupportActivity.class));

        // The newer AppVersion with ForceUpdate makes the next MainActivity show an update dialog
        // that cannot be cancelled.
        AppState.config.put("AppVersion", "104").put("ForceUpdate", "true");
        // Built with no intent, so it depends on the state that setUp already loaded into
        // AppState.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(2, dialogTexts().size()); // the update only: the message version was seen
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        // Tapping the notification icon shows the stored message again as the third dialog, at
        // index 2.
        again.findViewById(R.id.imgNotification).performClick();
        assertEquals("Welcome to the service.", dialogTexts().get(2));
    }

    @Test
    public void pickersSetTheSelection() {
        pick(R.id.service_container, serviceIndex("cisco"));
        assertEquals("cisco", prefs.getString("LAST_SERVICE", ""));
        ListActivity countries = pick(R.id.country_container, 1);
        // Row 1's holder is still laid out from pick, so its title can be read after the tap.
        TextView row = ((RecyclerView) countries.findViewById(R.id.rcList)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtItemTitle);
        assertEquals("Netherlands", row.getText().toString());
        assertEquals("NL", a.selectedCountry);
        assertEquals("NL", prefs.getString("LAST_COUNTRY", ""));
        pick(R.id.server_container, 2);
        assertEquals("cisco", a.selectedService);
        // Row 0 of a server list is Random server, so row 2 is the second listed server, here ac2.
        assertEquals("ac2.example.net", a.selectedServer.optString("Address"));
        pick(R.id.country_container, 0); // Smart Country: no server list of its own
        // The server picker is opened but nothing is tapped; with Smart Country its list holds
        // only the Random server row.
        a.findViewById(R.id.server_container).performClick();
        ListActivity servers = Robolectric.buildActivity(ListActivity.class, nextActivity(ListActivity.class)).setup().get();
        assertEquals(1, ((RecyclerView) servers.findViewById(R.id.rcList)).getAdapter().getItemCount()); // "Random server"
    }

    @Test
    public void connectStartsProxyWithPickedStunnelServer() {
        pickServer("stunnel", 2);
        a.btnLayout.performClick();
        assertFalse(a.btnLayout.isEnabled());
        // The values follow the same rules as ProxyVPNServiceTest.connect: a Mode of 0 gives
        // STUNNEL_HTTPS, and an Authentication object replaces the signed-in username.
        Intent i = connects().get(0);
        assertEquals(ProxyVPNService.class.getName(), i.getComponent().getClassName());
        assertEquals("CONNECT_STUNNEL", i.getStringExtra("MODE_KEY"));
        assertEquals("st2.example.net", i.getStringExtra("REMOTE_SERVER"));
        assertEquals(8443, i.getIntExtra("REMOTE_PORT", 0));
        assertEquals("STUNNEL_SOCKS5", i.getStringExtra("STUNNEL_BACKEND_MODE"));
        assertEquals("guest", i.getStringExtra("LOCAL_USERNAME"));
        // The connection time is stored by the click itself, before any service reports back.
        assertNotNull(prefs.getString("CONNECTION_TIME", null));
    }

    @Test
    public void randomServerThenThirdPassStops() {
        pickServer("stunnel", 0);
        // Random server leaves selectedServer null, so each connect pass picks a host itself.
        assertNull(a.selectedServer);
        // Three passes with no success in between produce only two CONNECT starts; the third pass
        // ends in the attempts-exceeded dialog.
        for (int pass = 0; pass < 3; pass++) a.btnLayout.performClick();
        idle();
        List<Intent> started = connects();
        assertEquals(2, started.size());
        // Either stunnel host may be chosen, so the host is matched against a pattern.
        assertTrue(started.get(0).getStringExtra("REMOTE_SERVER").matches("st[12]\\.example\\.net"));
        assertTrue(dialogTexts().contains(a.getString(R.string.main_attempts_exceeded)));
    }

    @Test
    public void speedPlusReachesTheSsrBranch() throws Exception {
        pickServer("shadowsocksr", 1);
        a.btnLayout.performClick();
        // deliverUntil runs the queued start on ProxyVPNService and returns its intent, which
        // shows that server row 1 is sent in SSR mode.
        assertEquals("CONNECT_SSR", phone.deliverUntil(ProxyVPNService.class).getStringExtra("MODE_KEY"));
        File conf = new File(phone.service(ProxyVPNService.class).getCacheDir(), "ssr-vpn.conf");
        // The obfs setting in the written config proves the server's fields reached the SSR
        // branch.
        assertTrue(new String(Files.readAllBytes(conf.toPath())).contains("\"obfs\": \"tls1.2_ticket_auth\""));
    }

    @Test
    public void ciscoTimeoutShowsTheError() {
        pickServer("cisco", 1);
        a.btnLayout.performClick();
        // No permission step or service start follows in this test, so only the timeout can enable
        // the button again.
        assertFalse(a.btnLayout.isEnabled());
        assertTrue(SignIn.idleUntil(a.btnLayout::isEnabled, 20000)); // CiscoTimeoutTask, 15 s
    }

    @Test
    public void ciscoSuccessCancelsTheTimeout() {
        pickServer("cisco", 1);
        a.btnLayout.performClick();
        // The static timer is captured right after the click, before success cancels it.
        Timer timer = MainActivity.timer;
        // Running the permission activity from MainActivity's request lets the flow go on to
        // OpenVpnService, whose queued start is delivered next.
        Robolectric.buildActivity(GrantPermissionsActivity.class, nextActivity(GrantPermissionsActivity.class)).setup();
        phone.deliverUntil(OpenVpnService.class);
        idle();
        assertNotNull(nextActivity(ConnectedActivity.class));
        // java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
        // which proves that success cancelled the timeout.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
    }
}
