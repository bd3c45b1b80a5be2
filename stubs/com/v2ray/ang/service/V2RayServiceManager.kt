// Stand-in for the v2ray engine's V2RayServiceManager. The engine can't run here: a start is reported the way the
// engine reports it, a broadcast on com.v2ray.ang.action.service.activity with key 31 (running) or 41 (a config it
// can't use: no address or id, or a port out of range).
package com.v2ray.ang.service

import android.content.Context
import android.content.Intent
import com.v2ray.ang.dto.ServerConfig

object V2RayServiceManager {
    /** The server the engine runs; null while stopped. */
    var running: ServerConfig? = null

    fun startV2Ray(context: Context, config: ServerConfig) {
        val usable = config.address.isNotBlank() && config.id.isNotBlank() && config.port in 1..65535
        running = if (usable) config else null
        context.sendBroadcast(Intent("com.v2ray.ang.action.service.activity").putExtra("key", if (usable) 31 else 41)
                .setPackage(context.packageName))
    }
}
