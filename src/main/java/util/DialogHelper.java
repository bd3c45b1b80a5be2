/*
 * Builds and shows AlertDialogs in one call. showMessage is showActionDialog with the platform's
 * OK label and no listener, so pressing OK only closes the dialog.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's simple dialogs: a message with OK, or a message with one action button.
 */
public class DialogHelper {
    public static AlertDialog showMessage(Activity activity, String message, boolean cancellable) {
        return showActionDialog(activity, message, activity.getString(android.R.string.ok), null, cancellable);
    }

    public static AlertDialog showActionDialog(Activity activity, String message, String actionText,
                                               DialogInterface.OnClickListener action, boolean cancellable) {
        // show() creates and displays the dialog, so the returned dialog is already on screen.
        return new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(actionText, action)
                .setCancelable(cancellable).show();
    }
}
