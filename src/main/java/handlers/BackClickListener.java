package handlers;

import android.app.Activity;
import android.view.View;

/**
 * Sits on a screen's back control: closes the screen. The code is the caller's action code.
 */
public class BackClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int code;

    public BackClickListener(Activity activity) {
        this(activity, 0);
    }

    public BackClickListener(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // No result is set, so a caller waiting for one gets RESULT_CANCELED.
        activity.finish();
    }
}
