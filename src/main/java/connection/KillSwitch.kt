package connection

import android.content.Context
import util.PreferenceStore

/**
 * The kill switch, kept as SHOULD_ENABLE_KS in "PREF" (the switch on the main and connected screens).
 * A disconnect the user asks for releases it, so the phone is not left without a network.
 */
object KillSwitch {
    fun release(context: Context) {
        // Only the saved flag is cleared. apply writes it in the background and returns at once.
        PreferenceStore.prefs(context).edit().putBoolean("SHOULD_ENABLE_KS", false).apply()
    }
}
