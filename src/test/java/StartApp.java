/*
 * Starts the whole app under Robolectric as a single test and follows it through its screens. The
 * account server comes up first and the phone's service side is installed. Then the launcher
 * intent is built into an activity, and every activity that activity starts is built in turn until
 * none starts within 5 s. The last screen is drawn into a bitmap and saved as a PNG.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import accountserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Phone;
import testsupport.SignIn;

/**
 * The README start command (mvn test -Dtest=StartApp): the account server stand-in, then the app under Robolectric
 * from its launcher (the phone's part for bindService by testsupport.Phone), printing each activity that opens;
 * the last screen goes to target/StartApp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        SignIn.startServer();
        Phone.install();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Each pass builds the activity named by the current intent, then waits up to 5000 ms for
        // the next start. A null ends the loop, so screen holds the last activity built.
        for (; intent != null; intent = SignIn.nextStarted(5000)) {
            System.out.println("Activity opened: " + intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode lets draw() paint
        // real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/StartApp.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen: " + screen.getClass().getName() + ", picture in target/StartApp.png");
        // Stops the server started at the top of the test.
        AccountServer.stop();
    }
}
