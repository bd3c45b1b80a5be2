package com.gartetra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.v2ray.ang.util.MmkvManager

class V2rayStateManagement:BroadcastReceiver(){
    override fun onReceive(context: Context, intent: Intent) {
        // A missing "key" extra reads as 0, which matches no branch, so the stored state stays
        // unchanged.
        val stateCode = intent.getIntExtra("key", 0)
        when(stateCode){
            //This takes care of the v2ray state whether its connected or disconnected
            //when 31 its connected and 41 its not connected
            31->{
                MmkvManager.setState(true)
            }
            // Codes other than 31 and 41 are ignored.
            41->{
                MmkvManager.setState(false)
            }
        }

    }
}
