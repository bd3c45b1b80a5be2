package actions;

import android.content.Intent;
import android.net.Uri;

import com.gartetra.Activities.ConnectedActivity;

/**
 * The proxy dialog's accept: opens Telegram's add-proxy link for the local SOCKS port of the bound
 * DigitalResistanceService. The code is the caller's action code.
 */
public class AcceptAction implements Runnable {
    public final int code;
    public final ConnectedActivity activity;

    public AcceptAction(int code, ConnectedActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The port is read from the bound service when the button is pressed, so
        // digitalResistanceService must already be set by then.
        Uri link = Uri.parse("tg://socks?server=127.0.0.1&port=" + activity.digitalResistanceService.socksPort);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, link));
    }
}
