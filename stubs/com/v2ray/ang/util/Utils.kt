// Stand-in for the v2ray engine's Utils: stopVService stops the engine, stores the state off and broadcasts key 41
// on com.v2ray.ang.action.activity.
package com.v2ray.ang.util

import android.content.Context
import android.content.Intent
import com.v2ray.ang.service.V2RayServiceManager

object Utils {
    fun stopVService(context: Context) {
        V2RayServiceManager.running = null
        MmkvManager.setState(false)
        context.sendBroadcast(Intent("com.v2ray.ang.action.activity").putExtra("key", 41).setPackage(context.packageName))
    }
}
