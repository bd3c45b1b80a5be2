package testsupport;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import app.openconnect.core.OpenVpnService;

import com.gartetra.Services.DigitalResistanceService;
import com.gartetra.Services.GameProxyService;
import com.gartetra.Services.ProxyVPNService;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.strongswan.android.logic.VpnStateService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The phone's part that Robolectric leaves out: each service the screens bind is created once and bindService
 * hands over the binder its own onBind returns; started-service intents reach that service's onStartCommand.
 */
public class Phone {
    /**
     * Each class is created once in install and bound once per entry of ACTIONS.
     */
    public static final Class<?>[] BOUND = {ProxyVPNService.class, DigitalResistanceService.class,
            OpenVPNService.class, VpnStateService.class, GameProxyService.class, OpenVpnService.class};
    /** The actions the screens bind with, besides none. */
    public static final String[] ACTIONS = {null, "de.blinkt.openvpn.START_SERVICE"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;

    /** Creates the bound services and registers their binders for bindService; the VPN permission is granted. */
    public static Phone install() {
        Phone phone = new Phone();
        // With a null prepare result, VpnService.prepare answers null, which means the permission
        // is already granted.
        ShadowVpnService.setPrepareResult(null);
        ShadowApplication shadow = Shadows.shadowOf(phone.app);
        for (Class<?> cls : BOUND) {
            Service service = phone.service(cls.getName());
            for (String action : ACTIONS) {
                Intent intent = new Intent(phone.app, service.getClass()).setAction(action);
                // The same comparison lets deliverNext tell bind intents apart; FilterComparison
                // ignores extras.
                phone.binds.add(new Intent.FilterComparison(intent));
                shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(phone.app, cls), service.onBind(intent));
            }
        }
        return phone;
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        // Keyed by class name, so onCreate runs at most once per service class on this Phone.
        if (!services.containsKey(className)) {
            try {
                services.put(className, Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get());
            } catch (ClassNotFoundException e) {
                // A class that can't be found gives IllegalArgumentException carrying its name.
                throw new IllegalArgumentException(className, e);
            }
        }
        return (T) services.get(className);
    }

    public <T extends Service> T service(Class<T> cls) {
        return service(cls.getName());
    }

    /**
     * Hands the next started-service intent to its service's onStartCommand; returns it, or null when none.
     * Robolectric lists bindService intents among the started ones: one without extras that matches a binding is
     * skipped.
     */
    public Intent deliverNext() {
        Intent intent;
        do intent = Shadows.shadowOf(app).getNextStartedService();
        while (intent != null && intent.getExtras() == null && binds.contains(new Intent.FilterComparison(intent)));
        // startId counts across all services on this Phone: the first delivery gets 1. Flags 0
        // means no redelivery or retry.
        if (intent != null) service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        return intent;
    }

    /** Delivers started intents in order up to and including the first one for cls; null when none was. */
    public Intent deliverUntil(Class<? extends Service> cls) {
        for (Intent intent = deliverNext(); intent != null; intent = deliverNext()) {
            // Intents for other services ahead of it are delivered too, not dropped.
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }
}
