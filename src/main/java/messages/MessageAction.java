package messages;

import android.content.DialogInterface;

import com.gartetra.Activities.MainActivity;

/**
 * The config message dialog's button (MessageAction text, e.g. "OK"): nothing to do, the dialog closes itself.
 */
public class MessageAction implements DialogInterface.OnClickListener {
    /**
     * The arguments are not kept, because the click needs no state.
     */
    public MessageAction(int code, MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
