package messages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gartetra.Activities.MainActivity;

import state.AppState;

/**
 * The config message dialog's button: opens the message's link (the config's MessageUrl) when it has one;
 * the dialog closes either way.
 */
public class MessageAction implements DialogInterface.OnClickListener {
    public final int code;
    public final MainActivity activity;

    public MessageAction(int code, MainActivity activity) {
        this.code = code;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String url = AppState.config == null ? "" : AppState.config.optString("MessageUrl", "");
        if (!url.isEmpty()) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        dialog.dismiss();
    }
}
