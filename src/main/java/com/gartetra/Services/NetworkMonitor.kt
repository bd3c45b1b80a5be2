package com.gartetra.Services

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import com.gartetra.Application

/**
 * Watches the default network while a tunnel is up: keeps the current one and logs each change, so a drop or a
 * switch between Wi-Fi and mobile data shows in the log.
 */
object NetworkMonitor {
    /**
     * The callbacks run on a system thread, and volatile makes their latest value visible to other
     * threads.
     */
    @Volatile
    var network: Network? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    @Synchronized
    fun startWatcher() {
        // A second start does nothing, so at most one callback is ever registered.
        if (callback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(n: Network) {
                network = n
                Log.v("NetworkMonitor", "Default network: $n")
            }

            override fun onLost(n: Network) {
                // Cleared only when the lost network is the current one, so a late onLost for an
                // old network keeps the new one.
                if (network == n) network = null
                Log.v("NetworkMonitor", "Network lost: $n")
            }
        }
        manager().registerDefaultNetworkCallback(cb)
        callback = cb
    }

    @Synchronized
    fun stopWatcher() {
        // Without a prior start, callback is null and the manager is not called.
        callback?.let { manager().unregisterNetworkCallback(it) }
        callback = null
        network = null
    }

    private fun manager() =
        Application.getAppContext().getSystemService(ConnectivityManager::class.java)!!
}
