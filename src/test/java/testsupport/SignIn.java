package testsupport;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gartetra.R;

import java.util.function.BooleanSupplier;

import accountserver.AccountServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import util.PreferenceStore;

/**
 * Signs in as the phone would: the account server stand-in on the port of R.string.api_server, the stored
 * USERNAME/PASSWORD, and SplashScreen started from the launcher intent. Stop the server in @After
 * (AccountServer.stop()).
 */
public class SignIn {
    public static final String USER = "alice", PASSWORD = "alice-pass";

    /** (Re)starts the stand-in on the port of R.string.api_server; every account inactive. */
    public static void startServer() throws Exception {
        String address = RuntimeEnvironment.getApplication().getString(R.string.api_server);
        AccountServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
    }

    /**
     * Stores USERNAME/PASSWORD (none when user is null), starts the launcher activity and returns the intent of the
     * next activity it starts (MainActivity or LoginActivity), null if none within 10 s. The server must be running;
     * the test itself marks an account active (AccountServer.setActive) when it needs one.
     */
    public static Intent launch(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null user leaves whatever is already stored in place.
        if (user != null) {
            PreferenceStore.putString(app, "USERNAME", user);
            PreferenceStore.putString(app, "PASSWORD", password);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, which is where its next
        // activity gets started.
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        return nextStarted(10000);
    }

    /** Idles the main looper until an activity is started; its intent, or null after timeoutMs. */
    public static Intent nextStarted(long timeoutMs) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps the one it
        // saw.
        idleUntil(() -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /** Idles the main looper (posts from OkHttp's threads included) until done is true or timeoutMs passed. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline, because OkHttp's threads run in real time while idle only runs
        // work already posted.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so even with a timeout of 0 the condition is tried once.
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The 20 ms pause gives background threads time to post before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait the way a timeout does.
                return false;
            }
        }
    }
}
