package utils;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.gartetra.R;

/**
 * The app's message dialog: an icon, a message and accept / reject buttons (imgIcon, txtMessage, btnAccept, btnReject).
 */
public class DialogUtils {

    public static View inflate(Activity activity) {
        // With a null parent, the root's layout params are ignored; the dialog attaches the view
        // later.
        return activity.getLayoutInflater().inflate(R.layout.dialog_message, null);
    }

    /** Ties the dialog to its screen; a touch outside closes it like the reject button. */
    public static void setup(AlertDialog dialog, Activity activity) {
        // The owner activity can then be read back with getOwnerActivity.
        dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(true);
    }
}
