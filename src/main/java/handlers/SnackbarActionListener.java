package handlers;

import android.view.View;

/**
 * The action of the "connection failed" snackbar: acknowledges it. Snackbar dismisses itself when its action is
 * clicked, so there is nothing more to do.
 */
public class SnackbarActionListener implements View.OnClickListener {
    /**
     * setAction hides the action button when given no listener, hence this empty one.
     */
    @Override
    public void onClick(View v) {
    }
}
