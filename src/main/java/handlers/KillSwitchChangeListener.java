package handlers;

import android.content.Context;
import android.widget.CompoundButton;

import util.PreferenceStore;

/**
 * The kill-switch switch (main and connected screens): saves the choice as SHOULD_ENABLE_KS in "PREF".
 */
public class KillSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Context context;

    public KillSwitchChangeListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply() saves in the background, so flipping the switch never waits on storage.
        PreferenceStore.prefs(context).edit().putBoolean("SHOULD_ENABLE_KS", isChecked).apply();
    }
}
