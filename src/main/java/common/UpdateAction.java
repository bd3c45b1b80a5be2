package common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The update dialog's button: opens the new version's download address (a forced update only makes the dialog
 * non-cancellable, which the caller sets).
 */
public class UpdateAction implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String url;

    public UpdateAction(Activity activity, String url, boolean force) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opened in whatever app handles the link. An AlertDialog button closes the dialog after
        // this returns.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
