package com.gartetra.Activities

import android.os.Bundle

import base.BaseActivity

class Emptyness:BaseActivity(){

    override
    /**
     * Only delegates to BaseActivity, adding no setup of its own.
     */
    fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
