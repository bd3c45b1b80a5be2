package ui;

import android.view.View;

import com.gartetra.Activities.MainActivity;
import com.gartetra.R;

/**
 * Puts the connect button into a state, on the UI thread: 1 loading (progress shown, button disabled),
 * 2 idle again (label shown, button enabled).
 */
public class ResetUiAction implements Runnable {
    public final int state;
    public final MainActivity activity;

    public ResetUiAction(int state, MainActivity activity) {
        this.state = state;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any state other than 1, including 2, counts as idle.
        boolean loading = state == 1;
        activity.btnLayout.setEnabled(!loading);
        activity.btnLayout.findViewById(R.id.progressConnect).setVisibility(loading ? View.VISIBLE : View.GONE);
        // INVISIBLE, not GONE, keeps the label's space in the layout while the progress shows.
        activity.btnLayout.findViewById(R.id.txtConnect).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }
}
