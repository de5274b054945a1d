package com.melvito.android

import android.app.Application

class TtmApplication : Application() {
    val container by lazy { AppContainer(this) }
    override fun onCreate() {
        super.onCreate()
        // Touches the lazy container, so it is built at process start.
        container.push.initialize()
    }
}
