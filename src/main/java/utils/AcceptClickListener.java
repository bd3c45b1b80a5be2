package utils;

import android.app.Dialog;
import android.view.View;

/**
 * A dialog button (the proxy dialog's accept and reject): runs the action, then dismisses the dialog.
 */
public class AcceptClickListener implements View.OnClickListener {
    public final Runnable action;
    public final Dialog dialog;

    public AcceptClickListener(Runnable action, Dialog dialog) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The action runs before dismiss, so it still sees the dialog open; if it throws, the
        // dialog stays.
        action.run();
        dialog.dismiss();
    }
}
