package menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.gartetra.Activities.AccountDetailsActivity;
import com.gartetra.Activities.PerAppActivity;
import com.gartetra.Activities.SupportActivity;
import com.gartetra.R;
import com.google.android.material.navigation.NavigationView;

/**
 * The menu icon of the main and connected screens: opens the drawer (drawer_layout) whose menu (nav_view,
 * drawer_menu) leads to the account details, per-app and support screens.
 */
public class MenuHelper {
    /**
     * Same as showMenu.
     */
    public static void show(Activity activity, View view) {
        showMenu(activity, view);
    }

    public static void showMenu(Activity activity, View view) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The listener is replaced on every open, so it always starts screens from this activity.
        nav.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawer(nav);
            int id = item.getItemId();
            // nav_account and nav_per_app have their own screens. Every other item, whatever its
            // id, opens support.
            Class<?> screen = id == R.id.nav_account ? AccountDetailsActivity.class
                    : id == R.id.nav_per_app ? PerAppActivity.class : SupportActivity.class;
            activity.startActivity(new Intent(activity, screen));
            // true marks the item as handled.
            return true;
        });
        drawer.openDrawer(nav);
    }
}
