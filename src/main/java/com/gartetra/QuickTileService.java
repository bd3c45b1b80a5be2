/*
 * Tapping the Quick Settings tile opens the splash screen in a new task, which starting an
 * activity from a service requires.
 */
package com.gartetra;

import android.content.Intent;
import android.service.quicksettings.TileService;

import com.gartetra.Activities.SplashScreen;

public class QuickTileService extends TileService {
    @Override
    public final void onClick() {
        Intent open = new Intent(this, SplashScreen.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(open);
    }
}
