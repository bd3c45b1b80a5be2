/*
 * Main screen of a VPN client. The user picks a service, a country and a server from the catalogue
 * held in AppState, and a connect request then goes to one of several tunnel back ends chosen by
 * the service name. onResume binds the OpenVPN, strongSwan, proxy and DigitalResistance services
 * and registers a V2Ray broadcast receiver, and onPause undoes most of that; the ServiceConnection
 * fields fill the service reference fields that the listeners and stopAllConnections use. A
 * connect pass runs in onActivityResult for request code 16386. It can draw a random server,
 * enforces an attempt limit, resets earlier connections and, for Cisco, OpenVPN and IKEv2,
 * schedules a 15-second timeout on the shared static timer. Success reported through service
 * callbacks, listeners or broadcasts ends in openConnectedActivity, which cancels that timer and
 * finishes this screen.
 */
package com.gartetra.Activities;

import adapters.ServiceAdapter;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;

import com.google.android.material.snackbar.Snackbar;
import com.gartetra.R;
import com.gartetra.Services.DigitalResistanceService;
import com.gartetra.Services.ProxyVPNService;
import com.gartetra.Services.WatchGuard;
import com.v2ray.ang.dto.ServerConfig;
import com.v2ray.ang.service.V2RayServiceManager;
import com.v2ray.ang.util.AngConfigManager;
import com.v2ray.ang.util.MmkvManager;
import com.v2ray.ang.util.Utils;

import common.UpdateAction;

import compat.ReceiverCompat;

import core.ConnectionCallback;
import core.ConnectionReset;
import core.Ikev2Bundles;
import core.ServiceEventListener;

import state.AppState;

import de.blinkt.openvpn.core.OpenVPNService;

import base.BaseActivity;

import handlers.AttemptsExceededRunnable;
import handlers.BuyAccountClickListener;
import handlers.CiscoTimeoutTask;
import handlers.ConnectClickListener;
import handlers.ConnectFailedRunnable;
import handlers.CountryPickerClickListener;
import handlers.Ikev2TimeoutTask;
import handlers.KillSwitchChangeListener;
import handlers.NotificationClickListener;
import handlers.OpenConnectManager;
import handlers.OpenVpnStateListener;
import handlers.OpenVpnTimeoutTask;
import handlers.ProfileDownloadCallback;
import handlers.ServicePickerClickListener;
import handlers.ServiceSelectedListener;
import handlers.SnackbarActionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;

import okhttp3.Request;

import listeners.ServerClickListener;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import menu.MenuHelper;

import messages.MessageAction;

import net.HttpClients;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

import profiles.OpenVpnProfiles;

import ui.ResetUiAction;

import util.DialogHelper;
import util.PreferenceStore;

/**
 * Implements ConnectionCallback so ProxyVPNService can deliver onProxyEvent, and
 * ServiceEventListener so DigitalResistanceService can deliver onServiceEvent. Most fields are
 * public so that the handler classes built with this activity can read and change the selection
 * and connection state.
 */
public class MainActivity extends BaseActivity implements ConnectionCallback, ServiceEventListener {

    /**
     * Static, so it is shared by every instance of this screen. The connect-timeout tasks
     * scheduled in onActivityResult run on it, and resetTimer swaps in a new instance because a
     * cancelled Timer cannot schedule again.
     */
    public static Timer timer = new Timer();

    public static Random random = new Random();

    /**
     * The three spinners are disabled in onCreate. Their selection changes only through the picker
     * results handled at the end of onActivityResult.
     */
    public Spinner serviceSpinner;

    public Spinner countrySpinner;

    public Spinner serverSpinner;

    public ConstraintLayout btnLayout;

    /**
     * Server entry used by the next connect pass. If it is null when a pass starts, or a retry
     * asks for reselection, one is drawn at random from
     * AppState.servers[selectedService][selectedCountry].
     */
    public JSONObject selectedServer;

    /**
     * Key into AppState.servers. It is also lowercased and matched against the service names in
     * the connect switch.
     */
    public String selectedService;

    /**
     * Key of the server array inside the selected service's entry of AppState.servers.
     */
    public String selectedCountry;

    public OpenConnectManager openConnectManager;

    /**
     * When true, each connect pass after the first (connectAttempts not 0) draws a new random
     * server instead of reusing selectedServer.
     */
    public boolean reselectOnRetry = false;

    public OpenVPNService openVpnService;
    /**
     * Set to true when strongSwan reports CONNECTING, and cleared on success, on
     * stopAllConnections and at the start of each connect pass. The strongSwan listener stops all
     * connections on a DISABLED-with-error state only while this is true, so an error state seen
     * before any CONNECTING is ignored.
     */
    public boolean connecting = false;
    public ProxyVPNService proxyVpnService;
    public DigitalResistanceService digitalResistanceService;

    /**
     * Null until the strongSwan binding completes and again after it disconnects. connectIkev2
     * treats null as a failure.
     */
    public VpnStateService strongSwanService;

    /**
     * Cancel drops all pending timeout tasks, purge removes them from the queue, and a fresh Timer
     * is installed because scheduling on a cancelled one throws. Exceptions are swallowed, so
     * callers can invoke it on any path without a guard.
     */
    public static void resetTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();
        } catch (Exception e) {
        }
    }

    /**
     * Added to VpnStatus in onResume and removed in onPause, so OpenVPN state changes reach this
     * screen only while it is resumed.
     */
    public OpenVpnStateListener openVpnStateListener = new OpenVpnStateListener(this);
    /**
     * Raised once at the end of every connect pass. When a pass begins with the value at 2 or
     * more, it shows the attempts-exceeded notice and stops everything instead of connecting. For
     * example, passes that start at 0 and 1 try to connect, and the pass that starts at 2 gives
     * up.
     */
    public int connectAttempts = 0;

    /**
     * Stores the bound OpenVPN service so stopAllConnections can reach its management interface.
     * The reference is cleared when the service disconnects.
     */
    public ServiceConnection openVpnConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The cast only holds because onResume binds this connection to OpenVPNService.
            OpenVPNService.LocalBinder localBinder = (OpenVPNService.LocalBinder) binder;
            MainActivity.this.openVpnService = localBinder.getService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            MainActivity.this.openVpnService = null;
        }

    };
    /**
     * Keeps the bound ProxyVPNService and registers this activity as its callback, so connection
     * results arrive in onProxyEvent.
     */
    public ServiceConnection proxyVpnConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            ProxyVPNService.LocalBinder serviceBinder = (ProxyVPNService.LocalBinder) binder;
            MainActivity.this.proxyVpnService = serviceBinder.getService();
            // Registration happens on every bind. onPause unregisters before unbinding so events
            // are not delivered to a paused screen.
            MainActivity.this.proxyVpnService.registerCallback(MainActivity.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            MainActivity.this.proxyVpnService.unregisterCallback();
            MainActivity.this.proxyVpnService = null;
        }
    };

    /**
     * Sets this activity as the service's event listener, then replays the service's current state
     * as an event. A tunnel that is already up when the screen returns therefore goes straight to
     * the connected screen.
     */
    public ServiceConnection digitalResistanceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            DigitalResistanceService.ServiceBinder serviceBinder = (DigitalResistanceService.ServiceBinder) binder;
            MainActivity.this.digitalResistanceService = serviceBinder.getService();
            MainActivity.this.digitalResistanceService.eventListener = MainActivity.this;
            // EVENT_NOTCONNECTED matches neither branch of onServiceEvent, so a service that is
            // not connected leaves the screen as it is.
            boolean isConnected = MainActivity.this.digitalResistanceService.connected;
            if (isConnected) {
                MainActivity.this.onServiceEvent("EVENT_SUCCESS");
            } else {
                MainActivity.this.onServiceEvent("EVENT_NOTCONNECTED");
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // The listener is detached before the reference is dropped, so the service stops
            // calling back into this activity.
            MainActivity.this.digitalResistanceService.eventListener = null;
            MainActivity.this.digitalResistanceService = null;
        }
    };

    /**
     * A single instance is kept so that the same object can be registered on bind and unregistered
     * on success or destroy.
     */
    public VpnStateService.VpnStateListener strongSwanListener = new StrongSwanListener(this);

    /**
     * A static nested class that reaches the screen through an explicit reference and reacts to
     * strongSwan state changes.
     */
    public static class StrongSwanListener implements VpnStateService.VpnStateListener {
        StrongSwanListener(final MainActivity activity) {
            this.activity = activity;
        }

        final MainActivity activity;

        @Override
        public void stateChanged() {
            // State changes are handled only while the last chosen service maps to the ikev2
            // protocol. While another protocol is in use, strongSwan changes are ignored,
            // including their logging.
            if (AppState.getProtocol(activity.getLastService()).equalsIgnoreCase("ikev2")){
                Log.d("Strongswan", String.format("%s:%s", activity.strongSwanService.getState().toString(), activity.strongSwanService.getErrorState().toString()));
                Log.d("Strongswan", activity.strongSwanService.getProfile().getUUID().toString());

                // Success needs both CONNECTED and NO_ERROR. The listener is removed before the
                // screen switches, so no later state change reaches the finishing activity.
                if ( activity.strongSwanService.getState() == VpnStateService.State.CONNECTED && activity.strongSwanService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                    activity.strongSwanService.unregisterListener(activity.strongSwanListener);
                    activity.openConnectedActivity();
                } else if (activity.strongSwanService.getState() == VpnStateService.State.CONNECTING) {
                    activity.connecting = true;
                } else if(activity.strongSwanService.getState() == VpnStateService.State.DISABLED && !activity.strongSwanService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR) && activity.connecting) {
                    activity.stopAllConnections();
                }
            }
        }
    }

    /**
     * If the service is already CONNECTED when it binds, the connected screen opens at once. The
     * listener is registered after that check so that later changes are also seen.
     */
    public final ServiceConnection strongSwanConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder)service;
            strongSwanService = binder.getService();
            if( strongSwanService != null && strongSwanService.getState().equals(VpnStateService.State.CONNECTED)) {
                openConnectedActivity();
            }
            if (strongSwanService != null) {
                strongSwanService.registerListener(strongSwanListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            strongSwanService = null;
        }
    };

    /**
     * Receives the V2Ray service broadcasts on the action registered in onResume. Key 31 stores
     * the connected flag in MMKV and opens the connected screen, and key 41 resets the UI to its
     * error state. Any other value, including the default 0 when the extra is missing, is ignored.
     */
    public final BroadcastReceiver v2rayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int broadcastExtra = intent.getIntExtra("key", 0);
            switch (broadcastExtra) {
                case 31:
                    // The stored flag outlives this screen. onResume checks it and jumps straight
                    // to the connected screen.
                    MmkvManager.INSTANCE.setState(true);
                    openConnectedActivity();
                    break;
                case 41:
                    showConnectionError();
                    break;
            }
        }
    };

    /**
     * If config, account info or servers is missing, or the account Status is anything but OK or
     * FirstUse, the user is sent to the splash screen and this activity finishes. A missing Status
     * reads as Wrong, so it is rejected as well.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        if (AppState.config != null && AppState.accountInfo != null && AppState.servers != null) {
            if (!AppState.accountInfo.optString("Status", "Wrong").equals("OK") && !AppState.accountInfo.optString("Status", "Wrong").equals("FirstUse")) {
                this.openSplashScreen();
                return;
            }

            // Starts WatchGuard in offline mode. startService returns null when the service cannot
            // be found, and in that case the whole process is killed.
            Intent intent = new Intent(this, WatchGuard.class);
            intent.putExtra("Type", "OfflineMode");
            if (this.startService(intent) == null) {
                Process.killProcess(Process.myPid());
                System.exit(0);
            }

            this.serviceSpinner = findViewById(R.id.spn_services);
            this.countrySpinner = findViewById(R.id.spn_countries);
            this.serverSpinner = findViewById(R.id.spn_servers);

            // Disabled spinners cannot be opened directly. The container click listeners below
            // open the pickers, and the chosen index comes back through onActivityResult.
            this.serviceSpinner.setEnabled(false);
            this.countrySpinner.setEnabled(false);
            this.serverSpinner.setEnabled(false);

            this.findViewById(R.id.service_container).setOnClickListener(new ServicePickerClickListener(this));
            this.findViewById(R.id.country_container).setOnClickListener(new CountryPickerClickListener(this));
            this.findViewById(R.id.server_container).setOnClickListener(new ServerClickListener(2, this));
            View imgNotification = this.findViewById(R.id.imgNotification);
            imgNotification.setOnClickListener(new NotificationClickListener(this, 1));
            SwitchCompat swKillSwitch = this.findViewById(R.id.sw_killswitch);
            // Kill switch state is read from the PREF preferences under SHOULD_ENABLE_KS and is
            // off when that key has never been written.
            swKillSwitch.setChecked(getSharedPreferences("PREF", MODE_PRIVATE).getBoolean("SHOULD_ENABLE_KS", false));
            swKillSwitch.setOnCheckedChangeListener(new KillSwitchChangeListener(this));
            btnLayout = findViewById(R.id.btnLayout);
            if (AppState.config != null && AppState.servers != null && AppState.accountInfo != null) {
                btnLayout.setOnClickListener(new ConnectClickListener(this));

                // When the app is not exempt from battery optimisation, the user is asked for the
                // exemption. A failure to start that system screen is swallowed, and the screen
                // keeps loading.
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(getPackageName()) == false) {
                    try {
                        Intent batteryIntent = new Intent();
                        String packageName = getPackageName();
                        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                        if (powerManager.isIgnoringBatteryOptimizations(packageName)){
                            batteryIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        }else{
                            batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            batteryIntent.setData(Uri.parse("package:"+packageName));
                        }
                        startActivity(batteryIntent);
                    } catch (Exception e) {

                    }

                }

                ((TextView) this.findViewById(R.id.txtRemainingDays)).setText(AppState.getRemainingDays());
                this.findViewById(R.id.btnBuyAccount).setOnClickListener(new BuyAccountClickListener(this, 1));

                try {
                    // All three values are stored as strings in config. A missing key or a
                    // non-numeric AppVersion throws, and the catch skips the update prompt.
                    // Boolean.valueOf is true only for the text true in any case, so the dialog is
                    // cancellable unless ForceUpdate says true.
                    int latestVersion = Integer.parseInt(AppState.config.getString("AppVersion"));
                    String AppUrl = AppState.config.getString("AppUrl");
                    Boolean ForceUpdate = Boolean.valueOf(AppState.config.getString("ForceUpdate"));
                    // 103 is the version code of this build
                    if (latestVersion > 103) {
                        DialogHelper.showActionDialog(this, "نسخه جدید برنامه آماده شده است", "دانلود", new UpdateAction(this, AppUrl, ForceUpdate), !ForceUpdate);
                    }
                } catch (Exception e) {
                }

                try {
                    // Restores the last used service. Service types are listed in the key order of
                    // AppState.servers, and with nothing saved the first key is used. An empty
                    // catalogue makes get(0) throw, and the catch then clears the adapter.
                    String lastServiceType = PreferenceStore.getString(this, "LAST_SERVICE", "");
                    Iterator<String> keys = AppState.servers.keys();

                    ArrayList<String> serviceTypes = new ArrayList<>();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        serviceTypes.add(key);
                    }

                    if (lastServiceType.isEmpty()) {
                        lastServiceType = serviceTypes.get(0);
                    }

                    ServiceAdapter adapter = new ServiceAdapter(serviceTypes);
                    // The listener is attached before the adapter and the restored selection are
                    // set, so the restored service also reaches ServiceSelectedListener.
                    this.serviceSpinner.setOnItemSelectedListener(new ServiceSelectedListener(this));
                    this.serviceSpinner.setAdapter(adapter);

                    // Linear search for the saved service. With keys [cisco, openvpn] and openvpn
                    // saved, i reaches 1 and that row is selected. If nothing matches, the spinner
                    // keeps its default first row.
                    int i = 0;

                    findLast:
                    while(true) {
                        if (i >= serviceTypes.size()) {

                            break findLast;
                        }

                        if (serviceTypes.get(i).equals(lastServiceType)) {
                            this.serviceSpinner.setSelection(i);
                            break;
                        }

                        ++i;
                    }
                } catch (Exception e) {
                    this.serviceSpinner.setAdapter(null);
                }

                // Passing false shows the announcement only when its version is newer than the one
                // last stored.
                this.showMessageDialog(false);
                return;
            }

            this.openSplashScreen();
            return;
        }

        this.openSplashScreen();
    }

    /**
     * With forceClose set, the announcement from config is shown whatever version was seen.
     * Otherwise it is shown only when MessageVersion is greater than the MESSAGE_VERSION int in
     * the PREF preferences, which reads as 0 when absent. For example, "3" against a stored 2
     * shows it, and both paths then save 3 through PreferenceStore. A missing key or non-numeric
     * version throws and no dialog appears.
     */
    public final void showMessageDialog(boolean forceClose) {
        try {
            int messageVersion = Integer.valueOf(AppState.config.getString("MessageVersion"));
            int prevVersion = this.getSharedPreferences("PREF", MODE_PRIVATE).getInt("MESSAGE_VERSION", 0);
            if (forceClose) {
                DialogHelper.showActionDialog(this, AppState.config.getString("MessageText"), AppState.config.getString("MessageAction"), new MessageAction(5, this), Boolean.valueOf(AppState.config.getString("MessageCancellable")));
                PreferenceStore.saveMessageVersion(this, messageVersion);
            } else if (messageVersion > prevVersion) {
                DialogHelper.showActionDialog(this, AppState.config.getString("MessageText"), AppState.config.getString("MessageAction"), new MessageAction(6, this), Boolean.valueOf(AppState.config.getString("MessageCancellable")));
                PreferenceStore.saveMessageVersion(this, messageVersion);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void onMenuClicked(View view) {
        MenuHelper.show(this, view);
    }

    /**
     * Stores the credentials in preferences under the CiscoAuth keys instead of passing them
     * along. With ShouldAuth true or absent, the account's saved username and password are copied.
     * With false, the server's own Authentication object is used. It then creates a profile for
     * the server address and starts GrantPermissionsActivity with that profile's UUID under a
     * package-prefixed key.
     */
    public final void connectCisco(JSONObject server) {
        this.showLoading();
        if (server.optBoolean("ShouldAuth", true)) {
            PreferenceStore.putString(this, "CiscoAuthUsername", PreferenceStore.getString(this, "USERNAME", ""));
            PreferenceStore.putString(this, "CiscoAuthPassword", PreferenceStore.getString(this, "PASSWORD", ""));
        } else {
            PreferenceStore.putString(this, "CiscoAuthUsername", server.optJSONObject("Authentication").optString("username"));
            PreferenceStore.putString(this, "CiscoAuthPassword", server.optJSONObject("Authentication").optString("password"));
        }

        VpnProfile profile = ProfileManager.create(server.optString("Address", ""));
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(this.getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction("android.intent.action.MAIN");
        this.startActivity(intent);
    }

    /**
     * Takes the credentials from the server's Authentication object when ShouldAuth is false,
     * otherwise from the saved account. getJSONObject and getString throw on missing fields, and
     * any failure resets the UI to its error state and shows an indefinite snackbar that has an OK
     * action.
     */
    public final void connectIkev2(JSONObject server) {
        try {
            String username;
            String password;
            if (!server.optBoolean("ShouldAuth", true)) {
                username = server.getJSONObject("Authentication").getString("username");
                password = server.getJSONObject("Authentication").getString("password");
            } else {
                username = PreferenceStore.getString(this, "USERNAME", "");
                password = PreferenceStore.getString(this, "PASSWORD", "");
            }

            Bundle bundle = Ikev2Bundles.create(this, username, password, server.getString("Address"));

                if (this.strongSwanService != null) {
                    this.strongSwanService.connect(bundle, true);
                    this.showLoading();
                } else {
                    // A missing strongSwan binding is turned into an exception so it shares the
                    // error path below.
                    throw new Exception("Unknown Service");
                }
        } catch (Exception ex) {
            showConnectionError();
            Snackbar snackbar = Snackbar.make(btnLayout, "عدم امکان ایجاد اتصال", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new SnackbarActionListener());
            snackbar.show();
        }
    }

    /**
     * Posts UI reset mode 1 to the main thread, so it can be called from any thread.
     */
    public final void showLoading() {
        runOnUiThread(new ResetUiAction(1, this));
    }

    /**
     * Asks ProxyVPNService for ShadowsocksR mode. The password is the server's Password field when
     * ShouldAuth is true or absent, and Authentication.password when it is false. optInt yields 0
     * for a missing Port, and the obfs and protocol parameters are always sent empty.
     */
    public final void connectSpeedPlus(JSONObject server) {
        this.showLoading();
        Intent intent = new Intent(this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", ProxyVPNService.ServiceKeys.MODE_SHADOWSOCKSR);
        intent.putExtra("REMOTE_SERVER", server.optString("Address"));
        intent.putExtra("REMOTE_PORT", server.optInt("Port"));
        intent.putExtra("REMOTE_ENCRYPTION", server.optString("Encryption"));
        if (server.optBoolean("ShouldAuth", true)) {
            intent.putExtra("REMOTE_PASSWORD", server.optString("Password"));
        } else {
            intent.putExtra("REMOTE_PASSWORD", server.optJSONObject("Authentication").optString("password"));
        }

        intent.putExtra("REMOTE_PROTOCOL", server.optString("Protocol"));
        intent.putExtra("REMOTE_OBFS", server.optString("Obfs"));
        intent.putExtra("REMOTE_OBFS_PARAM", "");
        intent.putExtra("REMOTE_PROTOCOL_PARAM", "");
        this.showLoading();
        this.startService(intent);

    }

    /**
     * Posts UI reset mode 2 to the main thread, which restores the screen after a failed attempt.
     */
    public final void showConnectionError() {
        this.runOnUiThread(new ResetUiAction(2, this));
    }

    /**
     * A missing Mode or a Mode of 0 selects the HTTPS stunnel backend, and any other value selects
     * SOCKS5. For example, Mode 1 sends STUNNEL_SOCKS5. The port defaults to 443 when absent.
     */
    public final void connectStunnel(JSONObject server) {
        this.showLoading();
        int mode = 0;
        if (server.has("Mode")) {
            mode = server.optInt("Mode");
        }

        Intent intent = new Intent(this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", server.optString("Address", ""));
        intent.putExtra("REMOTE_PORT", server.optInt("Port", 443));
        intent.putExtra("STUNNEL_BACKEND_MODE", mode == 0 ? "STUNNEL_HTTPS" : "STUNNEL_SOCKS5");
        if (!server.optBoolean("ShouldAuth", true) ) {
            intent.putExtra("LOCAL_USERNAME", server.optJSONObject("Authentication").optString("username"));
            intent.putExtra("LOCAL_PASSWORD", server.optJSONObject("Authentication").optString("password"));
        } else {
            intent.putExtra("LOCAL_USERNAME", PreferenceStore.getString(this, "USERNAME", ""));
            intent.putExtra("LOCAL_PASSWORD", PreferenceStore.getString(this, "PASSWORD", ""));
        }

        this.showLoading();
        this.startService(intent);
    }

    /**
     * Takes plain values, so the caller's getString and getInt calls throw on a missing field
     * before any intent is built.
     */
    public final void connectShadowsocks(String server, int port, String encryption, String password) {
        this.showLoading();
        Intent intent = new Intent(this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKS");
        intent.putExtra("REMOTE_SERVER", server);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("REMOTE_ENCRYPTION", encryption);
        intent.putExtra("REMOTE_PASSWORD", password);
        this.showLoading();
        this.startService(intent);
    }

    /**
     * Downloads the OpenVPN profile asynchronously. ProfileDownloadCallback continues the
     * connection once the download finishes or fails.
     */
    public final void connectOpenVpnProfile(String url) {
        this.showLoading();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        // the shared client is built once and reused
        if (HttpClients.client == null) {
            // Built with a fixed browser User-Agent interceptor and the HttpClients host verifier.
            // Every later download reuses this one client.
            okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
            HttpClients.UserAgentInterceptor userAgent = new HttpClients.UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36");
            clientBuilder.addInterceptor(userAgent);
            HttpClients.HostVerifier verifier = new HttpClients.HostVerifier();
            clientBuilder.hostnameVerifier(verifier);
            HttpClients.client = clientBuilder.build();
        }

        okhttp3.OkHttpClient client = HttpClients.client;
        client.newCall(request).enqueue(new ProfileDownloadCallback(this));

    }

    /**
     * Although named ShadowsocksR, this sends the request to DigitalResistanceService rather than
     * ProxyVPNService, and the socks5 service is routed here. Required fields are read with get
     * methods, so a missing field triggers the error UI and ConnectFailedRunnable, and nothing is
     * started.
     */
    public final void connectShadowsocksR(JSONObject server) {
        this.showLoading();
        boolean shouldAuth;
        try {
            shouldAuth = server.optBoolean("ShouldAuth", true);
            Intent intent = new Intent(this, DigitalResistanceService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKSR");
            intent.putExtra("REMOTE_SERVER", server.getString("Address"));
            intent.putExtra("REMOTE_PORT", server.getInt("Port"));
            intent.putExtra("REMOTE_ENCRYPTION", server.getString("Encryption"));
            if (shouldAuth) {
                intent.putExtra("REMOTE_PASSWORD", server.getString("Password"));
            } else {
                intent.putExtra("REMOTE_PASSWORD", server.getJSONObject("Authentication").getString("password"));
            }

            intent.putExtra("REMOTE_PROTOCOL", server.getString("Protocol"));
            intent.putExtra("REMOTE_OBFS", server.getString("Obfs"));
            intent.putExtra("REMOTE_OBFS_PARAM", "");
            intent.putExtra("REMOTE_PROTOCOL_PARAM", "");
            this.startService(intent);
        } catch (Exception ex) {
            this.showConnectionError();
            this.runOnUiThread(new ConnectFailedRunnable(0, this));
        }

    }

    public final void connectSuperSocks(JSONObject server) {
        this.showLoading();
        boolean shouldAuth;
        try {
            // Unlike the other connect methods, getBoolean throws when ShouldAuth is absent, so
            // such a server starts nothing and the connection error is shown.
            shouldAuth = server.getBoolean("ShouldAuth");
            Intent intent = new Intent(this, DigitalResistanceService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SUPERSOCKS");
            intent.putExtra("REMOTE_SERVER", server.getString("Address"));
            intent.putExtra("REMOTE_PORT", server.getInt("Port"));

            // With ShouldAuth false the server's Authentication credentials become the local
            // login, otherwise the account's saved ones.
            if ( !shouldAuth ) {
                intent.putExtra("LOCAL_USERNAME", server.optJSONObject("Authentication").optString("username"));
                intent.putExtra("LOCAL_PASSWORD", server.optJSONObject("Authentication").optString("password"));
            } else {
                intent.putExtra("LOCAL_USERNAME", PreferenceStore.getString(this, "USERNAME", ""));
                intent.putExtra("LOCAL_PASSWORD", PreferenceStore.getString(this, "PASSWORD", ""));
            }

            this.startService(intent);
        } catch (Exception ex) {
            this.showConnectionError();
            this.runOnUiThread(new ConnectFailedRunnable(0, this));
        }

    }

    /**
     * Returns an empty string when no service has been saved. The strongSwan listener uses it to
     * decide whether its events apply.
     */
    public final String getLastService() {
        return PreferenceStore.getString(this, "LAST_SERVICE", "");
    }

    /**
     * Resets the timer first so that a pending connect timeout cannot fire after success. It then
     * clears connecting, opens ConnectedActivity with clear-top and finishes this screen.
     */
    public final void openConnectedActivity() {
        resetTimer();
        connecting = false;
        Intent intent = new Intent(this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Used whenever the cached account or catalogue cannot support this screen. With clear-top set
     * and this activity finished, the splash screen takes over.
     */
    public final void openSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Only success and error are acted on, and every other key is ignored.
     */
    @Override
    public final void onProxyEvent(String key) {
        if (key.equals("EVENT_SUCCESS")) {
            // ProxyVPNService reports success only once its tunnel is up, whatever the service.
            openConnectedActivity();
        } else if (key.equals("EVENT_ERROR")) {
            // The error only shows a message. This path does not reset the loading UI or the
            // timer.
            DialogHelper.showMessage(this, "عدم امکان ایجاد اتصال", true);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This branch runs when the activity with request code 16386 returns RESULT_OK. Each
        // pass counts as one connect attempt. The attempt counter is raised at the end of the
        // branch even when no connection is started, so the limit check below sees every pass.
        if (resultCode == RESULT_OK && requestCode == 16386) {
            connecting = false;
            resetTimer();
            boolean dontStart = false;

            // Example: a country list of three servers yields a random index from 0 to 2. A
            // missing service or country throws, and an empty list throws from nextInt(0). The
            // catch then keeps the previous selectedServer, which may still be null.
            if (selectedServer == null || (connectAttempts != 0 && reselectOnRetry)) {
                try {
                    JSONArray serverList = AppState.servers.getJSONObject(selectedService).getJSONArray(selectedCountry);
                    int index = (new Random()).nextInt(serverList.length());
                    selectedServer = serverList.getJSONObject(index);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Checked after any reselection. Once the limit is hit no back end is started, but the
            // counter is still raised below.
            if (connectAttempts >= 2) {
                this.runOnUiThread(new AttemptsExceededRunnable(this));
                this.stopAllConnections();
                dontStart = true;
            }

            if (!dontStart) {
                JSONObject server = this.selectedServer;
                if (server == null) {
                    // Reached when no server was selected and none could be drawn for this service
                    // and country.
                    DialogHelper.showMessage(this, "در حال حاضر سرور پیش فرضی برای این سرویس در دسترس نیست , لطفا کشوری را انتخاب کنید.", false);
                } else {
                    // Clears whatever the previous attempt left running before a new one starts.
                    // The start time is formatted in the ROOT locale so the stored digits and
                    // separators do not depend on the device language.
                    ConnectionReset.reset(this);
                    PreferenceStore.putString(this, "CONNECTION_TIME", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)).format(new Date()));

                    try {
                        // Several service names share one handler. A name that matches no case
                        // starts nothing and shows no error, yet the pass still counts as an
                        // attempt.
                        String serviceName = this.selectedService.toLowerCase();
                        switch (serviceName) {
                            case "cisco":
                                connectCisco(server);
                                // The timeout runs 15 s later unless openConnectedActivity or the
                                // next pass resets the timer first.
                                timer.schedule(new CiscoTimeoutTask(this), 15000L);
                                break;
                            case "game-cisco":
                                connectCisco(server);
                                timer.schedule(new CiscoTimeoutTask(this), 15000L);
                                break;
                            case "sslvpn":
                                connectCisco(server);
                                timer.schedule(new CiscoTimeoutTask(this), 15000L);
                                break;
                            case "openvpn":
                                connectOpenVpnProfile(server.getString("ProfileUrl"));
                                timer.schedule(new OpenVpnTimeoutTask(this), 15000L);
                                break;
                            case "game-openvpn":
                                connectOpenVpnProfile(server.getString("ProfileUrl"));
                                timer.schedule(new OpenVpnTimeoutTask(this), 15000L);
                                break;
                            case "ikev2":
                                connectIkev2(server);
                                timer.schedule(new Ikev2TimeoutTask(this), 15000L);
                                break;
                            case "game-ikev2":
                                connectIkev2(server);
                                timer.schedule(new Ikev2TimeoutTask(this), 15000L);
                                break;
                            // Proxy-based services schedule no timeout, and their result arrives
                            // through onProxyEvent or onServiceEvent.
                            case "vpnplus":
                                connectSpeedPlus(server);
                                break;
                            case "tikplus":
                                connectSpeedPlus(server);
                                break;
                            case "shadowsocksr":
                                connectSpeedPlus(server);
                                break;
                            case "stunnel":
                                connectStunnel(server);
                                break;
                            case "ssl proxy":
                                connectStunnel(server);
                                break;
                            // getString and getInt throw on a missing field, and the outer catch
                            // then shows the error UI.
                            case "shadowsocks":
                                connectShadowsocks(server.getString("Address"), server.getInt("Port"), server.getString("Encryption"), server.getString("Password"));
                                break;
                            case "tikstunnel":
                                connectShadowsocks(server.getString("Address"), server.getInt("Port"), server.getString("Encryption"), server.getString("Password"));
                                break;
                            case "tikfast":
                                connectShadowsocks(server.getString("Address"), server.getInt("Port"), server.getString("Encryption"), server.getString("Password"));
                                break;
                            case "supersocks":
                                connectSuperSocks(server);
                                break;
                            // The socks5 service name is routed to connectShadowsocksR.
                            case "socks5":
                                connectShadowsocksR(server);
                                break;
                            // The server's Data string is imported as a V2Ray config. A null
                            // result shows message (1), and an exception shows message (2). On a
                            // successful start, the result comes back through v2rayReceiver.
                            case "shadowsocks-xray":
                                this.showLoading();
                                try {
                                    ServerConfig cfg = AngConfigManager.INSTANCE.importConfig(server.optString("Data"));
                                    if (cfg == null) {
                                        DialogHelper.showMessage(this, "invalid server configurations (1)", true);
                                        this.showConnectionError();
                                    } else {
                                        V2RayServiceManager.INSTANCE.startV2Ray(this, cfg);
                                    }
                                } catch (Exception e) {
                                    DialogHelper.showMessage(this, "invalid server configurations (2)", true);
                                    this.showConnectionError();
                                }
                                break;
                            case "vmess":
                                this.showLoading();
                                try {
                                    ServerConfig cfg = AngConfigManager.INSTANCE.importConfig(server.optString("Data"));
                                    if (cfg == null) {
                                        DialogHelper.showMessage(this, "invalid server configurations (1)", true);
                                        this.showConnectionError();
                                    } else {
                                        V2RayServiceManager.INSTANCE.startV2Ray(this, cfg);
                                    }
                                } catch (Exception e) {
                                    DialogHelper.showMessage(this, "invalid server configurations (2)", true);
                                    this.showConnectionError();
                                }
                                break;
                            // Same handling as the other V2Ray-family cases. Each branch here ends
                            // in its own break.
                            case "vless":
                                this.showLoading();
                                try {
                                    ServerConfig cfg = AngConfigManager.INSTANCE.importConfig(server.optString("Data"));
                                    if (cfg == null) {
                                        DialogHelper.showMessage(this, "invalid server configurations (1)", true);
                                        this.showConnectionError();
                                        break;
                                    } else {
                                        V2RayServiceManager.INSTANCE.startV2Ray(this, cfg);
                                        break;
                                    }
                                } catch (Exception e) {
                                    DialogHelper.showMessage(this, "invalid server configurations (2)", true);
                                    this.showConnectionError();
                                    break;
                                }
                            case "trojan":
                                this.showLoading();
                                try {
                                    ServerConfig cfg = AngConfigManager.INSTANCE.importConfig(server.optString("Data"));
                                    if (cfg == null) {
                                        DialogHelper.showMessage(this, "invalid server configurations (1)", true);
                                        this.showConnectionError();
                                    } else {
                                        V2RayServiceManager.INSTANCE.startV2Ray(this, cfg);
                                    }
                                } catch (Exception e) {
                                    DialogHelper.showMessage(this, "invalid server configurations (2)", true);
                                    this.showConnectionError();
                                }
                                break;
                            // The last case, handled the same way as the other V2Ray-family
                            // services.
                            case "v2ray":
                                this.showLoading();
                                try {
                                    ServerConfig cfg = AngConfigManager.INSTANCE.importConfig(server.optString("Data"));
                                    if (cfg == null) {
                                        DialogHelper.showMessage(this, "invalid server configurations (1)", true);
                                        this.showConnectionError();

                                    } else {
                                        V2RayServiceManager.INSTANCE.startV2Ray(this, cfg);
                                    }
                                } catch (Exception e) {
                                    DialogHelper.showMessage(this, "invalid server configurations (2)", true);
                                    this.showConnectionError();
                                }
                        }
                    } catch (Exception e) {
                        // Catches missing fields read by the cases above and any other failure
                        // while starting a back end.
                        this.showConnectionError();
                        this.runOnUiThread(new ConnectFailedRunnable(0, this));
                    }
                }
            }

            // Runs on every pass through this branch, including passes that started nothing.
            ++connectAttempts;
        }

        // Picker results: request codes 100, 200 and 300 map to the service, country and server
        // spinners. The SELECTED_INDEX extra is required, and setting the selection lets that
        // spinner's listener react.
        if (resultCode == RESULT_OK && (requestCode == 100 || requestCode == 200 || requestCode == 300) && data != null && data.getExtras() != null && data.hasExtra("SELECTED_INDEX")) {
            int selectedIndex = data.getExtras().getInt("SELECTED_INDEX", 0);
            switch (requestCode) {
                case 100:
                    this.serviceSpinner.setSelection(selectedIndex);
                    break;
                case 200:
                    this.countrySpinner.setSelection(selectedIndex);
                    break;
                case 300:
                    this.serverSpinner.setSelection(selectedIndex);
            }
        }

    }

    /**
     * Events from DigitalResistanceService. Only success and error are acted on, so
     * EVENT_NOTCONNECTED and any other key are ignored.
     */
    @Override
    public final void onServiceEvent(String key) {
        if (key.equals("EVENT_SUCCESS")) {
            openConnectedActivity();
        } else if (key.equals("EVENT_ERROR")) {
            DialogHelper.showMessage(this, "عدم امکان ایجاد اتصال", true);
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        try {
            // BIND_AUTO_CREATE creates each service if it is not running, so every reference field
            // is filled once binding completes. A new OpenConnectManager is made on every resume.
            this.bindService(new Intent(this, DigitalResistanceService.class), digitalResistanceConnection, Context.BIND_AUTO_CREATE);
            this.openConnectManager = new OpenConnectManager(this, this);
            de.blinkt.openvpn.core.VpnStatus.addStateListener(this.openVpnStateListener);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            this.bindService(intent, this.openVpnConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, VpnStateService.class), strongSwanConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent(this, ProxyVPNService.class), proxyVpnConnection, Context.BIND_AUTO_CREATE);

            try {
                IntentFilter filter = new IntentFilter("com.v2ray.ang.action.service.activity");
                // Failure to register the V2Ray receiver is only logged, and V2Ray results then
                // will not reach this screen.
                ReceiverCompat.register(this, v2rayReceiver, filter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag stored when key 31 arrived sends a resumed screen straight to the connected
            // screen.
            if (MmkvManager.INSTANCE.getState()) {
                openConnectedActivity();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Each unbind has its own try so that one failure, such as unbinding a connection that was
     * never bound, does not skip the others. strongSwan is unbound only when its reference is set.
     */
    @Override
    public final void onPause() {
        super.onPause();
        try {
            if (this.proxyVpnService != null) this.proxyVpnService.unregisterCallback();
            this.unbindService(this.proxyVpnConnection);
        } catch (Exception e) {
        }

        try {
            if (this.digitalResistanceService != null) this.digitalResistanceService.eventListener = null;
            this.unbindService(this.digitalResistanceConnection);
        } catch (Exception e) {
        }

        try {
            this.unregisterReceiver(this.v2rayReceiver);
        } catch (Exception ex) {
        }

        // openConnectManager is created in onResume, so it is set here. Its state is read only for
        // logging.
        OpenVpnService service = this.openConnectManager.service;
        if (service != null) {
            String connectionState = String.valueOf(service.getConnectionState());
            Log.d("TAG", connectionState);
        }

        this.openConnectManager.unbind();

        try {
            this.unbindService(this.openVpnConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            de.blinkt.openvpn.core.VpnStatus.removeStateListener(this.openVpnStateListener);
        } catch (Exception e) {
        }

        if (strongSwanService != null) {
            this.unbindService(strongSwanConnection);
        }

    }

    /**
     * Tears down every back end whatever service was chosen. Each step has its own try, so a null
     * reference or failure in one step does not skip the rest. It runs both on an exceeded attempt
     * limit and on a strongSwan error.
     */
    public final void stopAllConnections() {
        ConnectionReset.reset(this);
        this.connecting = false;
        try {
            this.proxyVpnService.killProcesses();
            this.proxyVpnService.stopSelf();
        } catch (Exception e) {
        }

        // Stops the V2Ray service started by the V2Ray-family cases.
        Utils.INSTANCE.stopVService(this);

        try {
            this.digitalResistanceService.stopAll();
            this.digitalResistanceService.stopSelf();
            this.stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception e) {
        }

        try {
            // Stops the OpenConnect VPN through the manager's bound service, then stops the
            // manager. A null service throws and only this block is skipped.
            this.openConnectManager.service.stopVPN(true);
            this.openConnectManager.service.stopSelf();
            this.openConnectManager.stop();
        } catch (Exception ex) {

        }

        try {
            // The management interface is null until OpenVPN has started, so it is checked before
            // use.
            if(openVpnService != null && openVpnService.getManagement()!=null) {
                this.openVpnService.getManagement().stopVPN();
            }
        } catch (Exception e) {

        }

        // Disconnects the OpenVPN profile, then stops the service with its disconnect action.
        try {
            OpenVpnProfiles.disconnect(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            this.stopService(intent);
        } catch (Exception e) {
        }

        // Only disconnects when the strongSwan service is still bound.
        if (strongSwanService != null) {
            strongSwanService.disconnect();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The strongSwan listener stays registered while the screen is paused; it goes with the screen.
        if (strongSwanService != null) {
            strongSwanService.unregisterListener(strongSwanListener);
        }
        try {
            // All four unbinds share one try, so the first one that throws, for example a
            // connection already unbound in onPause, skips those after it.
            unbindService(strongSwanConnection);
            unbindService(proxyVpnConnection);
            unbindService(digitalResistanceConnection);
            unbindService(openVpnConnection);
        } catch (Exception ex) {

        }
    }

    /**
     * Closes the drawer if it is open, otherwise the default back handling runs. The open check
     * uses nav_view and treats a missing view as closed, and closing uses the END gravity.
     */
    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.nav_view);
        boolean drawerOpen = false;
        if (drawerView != null) {
            drawerOpen = drawer.isDrawerOpen(drawerView);
        }

        if (drawerOpen) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }

    }
}
