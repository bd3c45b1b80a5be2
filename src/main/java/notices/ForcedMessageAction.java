package notices;

import com.gartetra.Activities.MainActivity;

import messages.MessageAction;

/**
 * The button of the message dialog the notification icon shows again: the same as the first showing's.
 */
public class ForcedMessageAction extends MessageAction {
    public ForcedMessageAction(int code, MainActivity activity) {
        super(code, activity);
    }
}
