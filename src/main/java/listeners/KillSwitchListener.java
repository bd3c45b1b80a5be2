package listeners;

import android.widget.CompoundButton;

import com.gartetra.Activities.ConnectedActivity;

import util.PreferenceStore;

/**
 * The connected screen's kill-switch switch: saves its state as SHOULD_ENABLE_KS.
 */
public class KillSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final ConnectedActivity activity;

    public KillSwitchListener(ConnectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        PreferenceStore.prefs(activity).edit().putBoolean("SHOULD_ENABLE_KS", checked).apply();
    }
}
