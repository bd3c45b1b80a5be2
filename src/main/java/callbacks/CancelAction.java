package callbacks;

/**
 * The proxy dialog's close: there is nothing to undo, AcceptClickListener dismisses the dialog after it.
 */
public class CancelAction implements Runnable {
    /**
     * Same Runnable shape as AcceptAction, so either can be handed to the dialog.
     */
    @Override
    public void run() {
    }
}
