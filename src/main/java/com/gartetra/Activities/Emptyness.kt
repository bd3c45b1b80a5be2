package com.gartetra.Activities

import android.os.Bundle

import base.BaseActivity as d_2

class Emptyness:d_2(){

    override
    /**
     * Only delegates to d_2, adding no setup of its own.
     */
    fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
