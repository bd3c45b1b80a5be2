package testsupport;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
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
 * A class not written yet is skipped.
 */
public class Phone {
    public static final String[] BOUND = {"com.gartetra.Services.ProxyVPNService",
            "com.gartetra.Services.DigitalResistanceService", "de.blinkt.openvpn.core.OpenVPNService",
            "org.strongswan.android.logic.VpnStateService", "com.gartetra.Services.GameProxyService",
            "app.openconnect.core.OpenVpnService"};
    /** The actions the screens bind with, besides none. */
    public static final String[] ACTIONS = {null, "de.blinkt.openvpn.START_SERVICE"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private int startId;

    /** Creates the bound services and registers their binders for bindService; the VPN permission is granted. */
    public static Phone install() {
        Phone phone = new Phone();
        ShadowVpnService.setPrepareResult(null);
        ShadowApplication shadow = Shadows.shadowOf(phone.app);
        for (String name : BOUND) {
            Service service = phone.service(name);
            if (service == null) continue;
            for (String action : ACTIONS) {
                Intent intent = new Intent(phone.app, service.getClass()).setAction(action);
                phone.binds.add(new Intent.FilterComparison(intent));
                shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(phone.app, name), service.onBind(intent));
            }
        }
        return phone;
    }

    /** The one instance of a service class, created on first use; null when the class does not exist yet. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String className) {
        if (!services.containsKey(className)) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
                services.put(className, Robolectric.buildService(cls).create().get());
            } catch (ClassNotFoundException e) {
                return null;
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
        if (intent != null) service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        return intent;
    }

    /** Delivers started intents in order up to and including the first one for cls; null when none was. */
    public Intent deliverUntil(Class<? extends Service> cls) {
        for (Intent intent = deliverNext(); intent != null; intent = deliverNext()) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }
}
