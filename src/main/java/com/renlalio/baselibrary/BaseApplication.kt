package com.renlalio.baselibrary

import android.app.Application

open class BaseApplication : Application() {
    override fun onCreate() {
        // Set before anything else, since BaseConstant, SPUtil and the network read it.
        context = this
        super.onCreate()
    }

    companion object {
        lateinit var context: Application
    }
}
