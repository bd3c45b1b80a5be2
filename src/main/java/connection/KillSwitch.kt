package connection

import android.content.Context

/**
 * The kill switch, kept as SHOULD_ENABLE_KS in "PREF" (the switch on the main and connected screens).
 * A disconnect the user asks for releases it, so the phone is not left without a network.
 */
object KillSwitch {
    fun release(context: Context) {
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putBoolean("SHOULD_ENABLE_KS", false).apply()
    }
}
