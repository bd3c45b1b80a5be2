package handlers;

import android.view.View;

import com.gartetra.Activities.MainActivity;

/**
 * The notification icon: shows the config's message again, whatever version was already seen.
 */
public class NotificationClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int code;

    public NotificationClickListener(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // true skips the seen-version check, so a tap always shows the message.
        activity.showMessageDialog(true);
    }
}
