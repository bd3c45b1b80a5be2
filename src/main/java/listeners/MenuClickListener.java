package listeners;

import android.app.Activity;
import android.view.View;

import menu.MenuHelper;

/**
 * The menu icon: opens the drawer menu. The code is the caller's action code.
 */
public class MenuClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int code;

    public MenuClickListener(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        // The activity's layout must contain drawer_layout and nav_view. showMenu looks both up
        // there.
        MenuHelper.showMenu(activity, v);
    }
}
