package utils;

import android.app.Dialog;
import android.view.View;

/**
 * A dialog's reject button: runs the cancel action, then dismisses the dialog.
 */
public class RejectClickListener implements View.OnClickListener {
    public final Runnable cancelAction;
    public final Dialog dialog;

    public RejectClickListener(Runnable cancelAction, Dialog dialog) {
        this.cancelAction = cancelAction;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        cancelAction.run();
        dialog.dismiss();
    }
}
