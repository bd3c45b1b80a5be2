// Stand-in for the v2ray engine's MmkvManager: keeps the engine's connected state in MMKV.
package com.v2ray.ang.util

import com.tencent.mmkv.MMKV

object MmkvManager {
    private const val KEY_STATE = "V2RAY_CONNECTED"

    fun setState(connected: Boolean) {
        MMKV.defaultMMKV().encode(KEY_STATE, connected)
    }

    fun getState(): Boolean = MMKV.defaultMMKV().decodeBool(KEY_STATE, false)
}
