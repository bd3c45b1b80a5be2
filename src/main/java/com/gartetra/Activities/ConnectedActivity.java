/*
 * Screen shown while a connection is active, returning to MainActivity once the backend named by
 * the LAST_SERVICE preference reports it is no longer connected. On each resume it binds five
 * services, registers a broadcast receiver and an OpenVPN status listener, and builds a fresh
 * VPNConnector. Each service connection or listener compares the current protocol with
 * LAST_SERVICE before leaving the screen. onPause undoes these registrations, and onDestroy
 * unbinds again. disconnectAllServices stops every backend in turn. A handler refreshes the
 * connection duration text every 100 ms until the next pause.
 */
package com.gartetra.Activities;

import actions.AcceptAction;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import compat.ReceiverCompat;

import com.gartetra.R;
import com.gartetra.Services.DigitalResistanceService;
import com.gartetra.Services.GameProxyService;
import com.gartetra.Services.ProxyVPNService;
import com.gartetra.Services.WatchGuard;
import com.v2ray.ang.util.MmkvManager;
import com.v2ray.ang.util.Utils;

import profiles.OpenVpnProfiles;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import menu.MenuHelper;

import base.BaseActivity;

import drawables.ImageDecoder;
import drawables.ImageDrawable;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import callbacks.CancelAction;

import java.io.InputStream;
import java.util.Locale;

import org.strongswan.android.logic.VpnStateService;

import handlers.KillSwitchChangeListener;

import listeners.AccountExpirationListener;
import listeners.ConnectionClickListener;
import listeners.MenuClickListener;
import listeners.OpenVpnStateListener;

import state.AppState;

import connection.KillSwitch;
import connection.ServiceCallback;
import connection.StateCallback;
import connection.VpnConnectionCallback;

import utils.AcceptClickListener;
import utils.DialogUtils;
import util.PreferenceStore;

public class ConnectedActivity extends BaseActivity implements VpnConnectionCallback, ServiceCallback, StateCallback {

    public static final int NO_FLAGS = 0;
    public ConstraintLayout btnLayout;
    public GameProxyService gameProxyService;
    public OpenVPNService openVpnService;
    public DigitalResistanceService digitalResistanceService;
    public TextView txtConnectionDuration;
    public ProxyVPNService proxyService;
    public VpnStateService vpnStateService;
    public VPNConnector vpnConnector;
    public TextView txtServiceName, txtCountry;
    public ImageView imgServiceIcon, imgCountryFlag;
    public TextView txtExpireAt;
    /**
     * Created on the thread that builds the activity, the main thread, so updateDurationTask runs
     * there and may touch views.
     */
    public Handler handler = new Handler();
    /**
     * Added to VpnStatus in onResume and removed in onPause.
     */
    public OpenVpnStateListener stateListener = new OpenVpnStateListener(this);
    /**
     * Reposts itself after each run, so the loop continues until onPause calls removeCallbacks.
     */
    public Runnable updateDurationTask = new Runnable() {
        @Override
        public void run() {
            txtConnectionDuration.setText(PreferenceStore.getConnectionDuration(ConnectedActivity.this));
            // Schedule the next update after 100 ms
            handler.postDelayed(this, 100);
        }
    };
    /**
     * Registers this activity as the ProxyVPNService callback, which delivers onVpnNotConnected.
     * onPause unregisters it before unbinding.
     */
    public ServiceConnection proxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            proxyService = binder.getService();
            proxyService.registerCallback(ConnectedActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            proxyService.unregisterCallback();
            proxyService = null;
        }
    };
    /**
     * Hands this activity to DigitalResistanceService as its event listener, then replays the
     * current state so a service that stopped before binding still moves the screen.
     */
    public final ServiceConnection digitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DigitalResistanceService.ServiceBinder serviceBinder = (DigitalResistanceService.ServiceBinder) service;
            digitalResistanceService = serviceBinder.getService();
            digitalResistanceService.eventListener = ConnectedActivity.this;

            // With the service not connected, EVENT_NOTCONNECTED takes onSocksNotConnected's
            // return branch. EVENT_SUCCESS matches no case there and changes nothing.
            if (digitalResistanceService.connected) {
                onSocksNotConnected("EVENT_SUCCESS");
            } else {
                onSocksNotConnected("EVENT_NOTCONNECTED");
            }
            // Runs on every bind, so while the service is connected this dialog appears again on
            // each resume. Accept runs AcceptAction with code 5, and reject runs a CancelAction;
            // both go through AcceptClickListener with the dialog.
            if (digitalResistanceService.connected) {
                AcceptAction action = new AcceptAction(5, ConnectedActivity.this);
                CancelAction cancelAction = new CancelAction();
                View dialogView = DialogUtils.inflate(ConnectedActivity.this);
                final AlertDialog.Builder builder = new AlertDialog.Builder(ConnectedActivity.this);
                builder.setView(dialogView);
                builder.setCancelable(true);
                final AlertDialog dialog = builder.create();
                ((ImageView) dialogView.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_alert_info);
                dialogView.findViewById(R.id.btnAccept).setOnClickListener(new AcceptClickListener(action, dialog));
                ((Button) dialogView.findViewById(R.id.btnAccept))
                        .setText("\u062a\u0646\u0638\u06cc\u0645 \u067e\u0631\u0648\u06a9\u0633\u06cc");

                dialogView.findViewById(R.id.btnReject).setOnClickListener(new AcceptClickListener(cancelAction, dialog));
                ((Button) dialogView.findViewById(R.id.btnReject)).setText("\u0628\u0633\u062a\u0646");

                ((TextView) dialogView.findViewById(R.id.txtMessage))
                        .setText("\u0628\u0631\u0627\u06cc \u062a\u0646\u0638\u06cc\u0645 \u0634\u062f\u0646 \u067e\u0631\u0648\u06a9\u0633\u06cc \u0628\u0631 \u0631\u0648\u06cc \u062a\u0644\u06af\u0631\u0627\u0645 \u062f\u06a9\u0645\u0647 \u062a\u0646\u0638\u06cc\u0645 \u067e\u0631\u0648\u06a9\u0633\u06cc \u0631\u0627 \u0641\u0634\u0627\u0631 \u062f\u0647\u06cc\u062f");

                DialogUtils.setup(dialog, ConnectedActivity.this);
                // Skips show() when the activity is already finishing, since its window may be
                // going away.
                if (!isFinishing()) {
                    dialog.show();
                }
                // Replaces the default dialog frame so that only the inflated view's own
                // background shows.
                Drawable d = new ColorDrawable(Color.TRANSPARENT);
                dialog.getWindow().setBackgroundDrawable(d);

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            digitalResistanceService.eventListener = null;
            digitalResistanceService = null;
        }
    };
    /**
     * Keeps OpenVPNService so disconnectAllServices can stop it through its management interface.
     */
    public ServiceConnection openVpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            openVpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnService = null;
        }
    };
    /**
     * Service connection to retrieve VPN state
     */
    public final ServiceConnection vpnStateConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnStateService = ((VpnStateService.LocalBinder) service).getService();

            // Listens only while the strongSwan state is not DISABLED. If it is already DISABLED
            // and the last service maps to ikev2, nothing is left to watch, so the screen returns
            // to main.
            if (vpnStateService != null && !vpnStateService.getState().equals(VpnStateService.State.DISABLED)) {
                vpnStateService.registerListener(vpnStateListener);
            } else {
                if (AppState.getProtocol(getLastService()).equalsIgnoreCase("ikev2")) {
                    goToMainActivity();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            vpnStateService = null;
        }
    };

    /**
     * Listener for VPN state changes
     */
    public VpnStateService.VpnStateListener vpnStateListener = new VpnStateService.VpnStateListener() {

        /**
         * Return to the main screen once an IKEv2 connection gets disabled
         */
        @Override
        public void stateChanged() {
            try {
                Log.d("Strongswan", String.format("%s:%s", vpnStateService.getState().toString(), vpnStateService.getErrorState().toString()));

                // The catch also covers a null vpnStateService or a null error state.
                if (AppState.getProtocol(getLastService()).equalsIgnoreCase("ikev2") && vpnStateService.getState().equals(VpnStateService.State.DISABLED)) {
                    goToMainActivity();
                }
            } catch (Exception ignored) {

            }
        }
    };
    /**
     * Sets this activity as the proxy's UI listener. Both branches end the same way, because
     * closeDrawerOnEvent ignores its argument.
     */
    public ServiceConnection gameProxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GameProxyService.LocalBinder binder = (GameProxyService.LocalBinder) service;
            gameProxyService = binder.getService();
            gameProxyService.setUiListener(ConnectedActivity.this);

            boolean isRunning = gameProxyService.isProxyRunning();
            if (isRunning) {
                closeDrawerOnEvent("EVENT_CONNECTED");
            } else {
                closeDrawerOnEvent("EVENT_NOTCONNECTED");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gameProxyService = null;
        }
    };
    /**
     * Registered in onResume for "com.v2ray.ang.action.activity" and unregistered in onPause. A
     * missing key reads as 0, and only 41 leaves the screen.
     */
    public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            int key = intent.getIntExtra("key", 0);
            if (key == 41) {
                goToMainActivity();
            }
        }
    };

    /**
     * Returns "" when nothing was saved, so no protocol comparison matches and no branch returns
     * to main.
     */
    public final String getLastService() {
        return PreferenceStore.getString(this, "LAST_SERVICE", "");
    }

    public final void closeDrawerOnEvent(String eventName) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Closes the start drawer only when it exists and is open, whatever the event is.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The first call finishes the activity, so any later call from another callback sees
     * isFinishing() and does not start MainActivity a second time.
     */
    public final void goToMainActivity() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!isFinishing()) {
            startActivity(intent);
        }
        finish();
    }


    /**
     * The kill switch is released first. Each backend then gets its own try, because fields stay
     * null for services that never bound, and the NullPointerException is swallowed so the next
     * one still stops. The order is game proxy, strongSwan, the com.v2ray.ang Utils service,
     * DigitalResistanceService, ProxyVPNService, the OpenConnect connector, OpenVPN management,
     * and the OpenVPN profile and service, followed by the move to main.
     */
    public final void disconnectAllServices() {
        KillSwitch killSwitch = KillSwitch.INSTANCE;
        killSwitch.release(this);
        try {
            gameProxyService.stopProxy();
            gameProxyService.stopSelf();
        } catch (Exception ignored) {

        }

        try {
            vpnStateService.disconnect();
            vpnStateService.unregisterListener(vpnStateListener);

        } catch (Exception ignored) {

        }
        Utils.INSTANCE.stopVService(this);

        try {
            digitalResistanceService.stopAll();
            digitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ignored) {

        }
        try {
            proxyService.killProcesses();
            proxyService.stopSelf();
        } catch (Exception ignored) {

        }
        try {
            vpnConnector.stop();
            vpnConnector.service.stopVPN();
        } catch (Exception ignored) {

        }
        try {
            // Management is null until OpenVPN has set it up, hence the second check.
            if (openVpnService != null && openVpnService.getManagement() != null) {
                openVpnService.getManagement().stopVPN();
            }
        } catch (Exception ignored) {

        }
        try {
            OpenVpnProfiles.disconnect(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            // Stops the service with the disconnect action attached, after the profile-level
            // disconnect.
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception ignored) {

        }
        goToMainActivity();
    }

    @Override
    public final void onVpnNotConnected(String eventName) {
        // The services ProxyVPNService serves leave the screen through this callback.
        switch (eventName) {
            case "EVENT_NOTCONNECTED":
                // The match ignores case, so "TikPlus" and "tikplus" both leave the screen. Other
                // services and other event names keep it open.
                if (getLastService().equalsIgnoreCase("tikplus") ||
                        getLastService().equalsIgnoreCase("stunnel") ||
                        getLastService().equalsIgnoreCase("vpnplus") ||
                        getLastService().equalsIgnoreCase("tikfast") ||
                        getLastService().equalsIgnoreCase("shadowsocksr") ||
                        getLastService().equalsIgnoreCase("ssl proxy") ||
                        getLastService().equalsIgnoreCase("shadowsocks") ||
                        getLastService().equalsIgnoreCase("tikstunnel")
                ) {
                    goToMainActivity();
                }
                break;
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        Context context = ViewPumpContextWrapper.wrap(newBase);
        super.attachBaseContext(context);
    }

    @Override
    public final void onSocksNotConnected(String eventName) {
        switch (eventName) {
            case "EVENT_NOTCONNECTED":
                // Only these two names are served by DigitalResistanceService callbacks here.
                if (getLastService().equalsIgnoreCase("socks5") || getLastService().equalsIgnoreCase("supersocks")) {
                    goToMainActivity();
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back first closes an open end drawer, and only otherwise leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_acitivity);

        SwitchCompat swKillSwitch = findViewById(R.id.sw_killswitch);
        SharedPreferences prefs = getSharedPreferences("PREF", MODE_PRIVATE);
        // Reads SHOULD_ENABLE_KS from the "PREF" preferences (false when absent). The switch is
        // checked before the listener is attached, so restoring the stored value does not fire
        // KillSwitchChangeListener.
        boolean isKs = prefs.getBoolean("SHOULD_ENABLE_KS", false);
        swKillSwitch.setChecked(isKs);
        swKillSwitch.setOnCheckedChangeListener(new KillSwitchChangeListener(this));

        // Returns before any view is filled or the duration task is posted, so the rest of
        // onCreate can assume AppState is set.
        if (AppState.sessionKey == null || AppState.accountInfo == null || AppState.userInfo == null) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
            return;
        }
        if (!AppState.accountInfo.optString("Status", "Wrong").equals("OK") && !AppState.accountInfo.optString("Status", "Wrong").equals("FirstUse")) {
            Intent intent = new Intent(this, SplashScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
            return;
        }
        {
            // Terminate the app when the watchdog service cannot be started
            Intent intent = new Intent(this, WatchGuard.class);
            intent.putExtra("Type", "OfflineMode");
            // startService returns null when the service component cannot be found.
            ComponentName name = startService(intent);
            if (name == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }

        btnLayout = findViewById(R.id.btnLayout);
        txtConnectionDuration = findViewById(R.id.txtConnectionDuration);
        imgServiceIcon = findViewById(R.id.imgServiceIcon);
        txtServiceName = findViewById(R.id.txtServiceName);
        imgCountryFlag = findViewById(R.id.imgCountryFlag);
        txtCountry = findViewById(R.id.txtCountry);
        txtExpireAt = findViewById(R.id.txtExpireAt);

        ImageView imgMenu = findViewById(R.id.imgMenu);
        TextView txtRemainingDays = findViewById(R.id.txtRemainingDays);

        {
            txtRemainingDays.setText(AppState.getRemainingDays());
        }

        TextView txtAccountExpiration = findViewById(R.id.txtAccountExpiration);
        // Inserts the remaining days into the account_expiration string, then parses the result as
        // HTML.
        String title = String.format(getString(R.string.account_expiration), AppState.getRemainingDays());
        txtAccountExpiration.setText(Html.fromHtml(title));

        findViewById(R.id.txtAccountExpiration).setOnClickListener(new AccountExpirationListener(this, 0));


        imgMenu.setOnClickListener(new MenuClickListener(this, 0));
        txtExpireAt.setText(AppState.getRemainingDays());
        txtServiceName.setText(PreferenceStore.getString(this, "LAST_SERVICE", ""));
        txtConnectionDuration.setText(PreferenceStore.getConnectionDuration(this));
        // Uses LAST_COUNTRY as a region code with no language. For example, "DE" displays as
        // "Germany".
        Locale slocale = new Locale("", PreferenceStore.getString(this, "LAST_COUNTRY", ""));
        txtCountry.setText(slocale.getDisplayCountry(Locale.ENGLISH));
        // The name is lower-cased before the switch. Names not listed keep whatever icon the
        // layout sets.
        switch (PreferenceStore.getString(this, "LAST_SERVICE", "").toLowerCase()) {
            case "stunnel":
            case "tikfast":
            case "ssl proxy":
            case "tikstunnel":
                imgServiceIcon.setImageResource(R.drawable.stunnel);
                break;


            case "socks5":
                imgServiceIcon.setImageResource(R.drawable.telegram);
                break;
            case "wireguard":
                imgServiceIcon.setImageResource(R.drawable.wireguard);
                break;
            case "ikev2":
                imgServiceIcon.setImageResource(R.drawable.ik);
                break;
            case "cisco":
                imgServiceIcon.setImageResource(R.drawable.cisco);
                break;
            case "openvpn":
                imgServiceIcon.setImageResource(R.drawable.openvpn);
                break;
            case "v2ray":
                imgServiceIcon.setImageResource(R.drawable.v2ray);
                break;

            case "shadowsocksr":
            case "vpnplus":
            case "tikplus":
                imgServiceIcon.setImageResource(R.drawable.ssr);
                break;

            case "game-openvpn":
            case "game-ikev2":
            case "game-cisco":
                imgServiceIcon.setImageResource(R.drawable.game);
                break;
        }
        String cname = PreferenceStore.getString(this, "LAST_COUNTRY", "");
        AssetManager mngr = getAssets();
        InputStream is;
        try {
            // "#" loads the unknown flag and "Smart Country" loads SMART.png. Any other value is
            // upper-cased, so "de" opens flags/DE.png. A missing asset throws and falls back to
            // the _unknown drawable.
            if (cname.equals("#")) {
                is = mngr.open("flags/_unknown.png");
            } else if (cname.equals("Smart Country")) {
                is = mngr.open("flags/SMART.png");
            } else {
                is = mngr.open("flags/" + cname.toUpperCase() + ".png");
            }
            ImageDrawable drawable = ImageDecoder.decode(getResources(), is);
            imgCountryFlag.setImageDrawable(drawable);
        } catch (Exception ignored) {
            imgCountryFlag.setImageResource(R.drawable._unknown);
        }

        btnLayout.setOnClickListener(new ConnectionClickListener(this));


        // Starts the duration refresh loop once the views are bound.
        handler.postDelayed(updateDurationTask, 100);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // All four unbinds share one try, so an exception from one skips those after it.
        try {
            unbindService(vpnStateConnection);
            unbindService(proxyConnection);
            unbindService(digitalResistanceConnection);
            unbindService(openVpnConnection);
        } catch (Exception ignored) {
        }
        // Cleared so later code sees no stale service.
        vpnStateService = null;
        proxyService = null;
        digitalResistanceService = null;
        openVpnService = null;
    }

    public void onMenuClicked(View v) {
        MenuHelper.showMenu(this, v);
    }

    @Override
    public final void onPause() {
        super.onPause();
        try {
            // The callback is removed before unbinding, so the service stops calling a paused
            // activity.
            if (proxyService != null) proxyService.unregisterCallback();
            unbindService(proxyConnection);
        } catch (Exception ignored) {

        }
        try {
            if (digitalResistanceService != null) digitalResistanceService.eventListener = null;
            unbindService(digitalResistanceConnection);
        } catch (Exception ignored) {

        }
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {

        }

        // Ends the refresh loop started in onCreate or onResume.
        handler.removeCallbacks(updateDurationTask);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception ignored) {
        }
        try {
            // Releases the connector built in the last onResume; the next resume builds a new one.
            vpnConnector.unbind();
        } catch (Exception ignored) {
        }
        try {
            unbindService(openVpnConnection);
        } catch (Exception ignored) {

        }
        // Unbinds only when a service is held, since unbinding a connection that is not bound
        // throws and this call is not guarded. The listener goes first; the next bind registers it again.
        if (vpnStateService != null) {
            vpnStateService.unregisterListener(vpnStateListener);
            unbindService(vpnStateConnection);
        }
        try {
            // Detaches the UI listener before unbinding so the proxy no longer reaches this
            // activity.
            if (gameProxyService != null) gameProxyService.setUiListener(null);
            unbindService(gameProxyConnection);
        } catch (Exception ignored) {

        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        // Bind to the VPN services
        Intent intent = new Intent(this, ProxyVPNService.class);
        // BIND_AUTO_CREATE starts a service that is not running, which is why each
        // onServiceConnected checks the real state before staying on this screen.
        bindService(intent, proxyConnection, Context.BIND_AUTO_CREATE);

        Intent intent2 = new Intent(this, DigitalResistanceService.class);
        bindService(intent2, digitalResistanceConnection, Context.BIND_AUTO_CREATE);

        Intent intent3 = new Intent(this, OpenVPNService.class);
        intent3.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent3, openVpnConnection, Context.BIND_AUTO_CREATE);

        // Restarts the duration loop that onPause removed.
        handler.postDelayed(updateDurationTask, 100);

        try {
            IntentFilter mFilter = new IntentFilter("com.v2ray.ang.action.activity");
            ReceiverCompat.register(this, commandReceiver, mFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Besides the broadcast, this check on each resume catches a v2ray connection that ended
        // while the screen was paused.
        if (!MmkvManager.INSTANCE.getState() && getLastService().equalsIgnoreCase("v2ray")) {
            goToMainActivity();
        }
        // A new connector is made on each resume, and onPause unbinds the previous one. For the
        // cisco and sslvpn services (OpenConnect), DISCONNECTED causes a return to the main screen.
        vpnConnector = new VPNConnector(ConnectedActivity.this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                switch (service.getConnectionState()) {
                    case OpenVpnService.DISCONNECTED:
                        if (AppState.getProtocol(getLastService()).equals("cisco") || getLastService().equalsIgnoreCase("sslvpn")) {
                            goToMainActivity();
                        }
                        break;
                }
            }
        };
        try {
            // Checks the last OpenVPN level before adding the listener, so a connection that
            // already ended also returns to main.
            if (VpnStatus.lastLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (AppState.getProtocol(getLastService()).equals("openvpn")) {
                    goToMainActivity();
                }
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // strongSwan and the game proxy bind last, after the connector and the OpenVPN listener
        // are ready.
        bindService(new Intent(this, VpnStateService.class), vpnStateConnection, Context.BIND_AUTO_CREATE);
        Intent intent4 = new Intent(this, GameProxyService.class);
        bindService(intent4, gameProxyConnection, Context.BIND_AUTO_CREATE);
    }
}
