package com.melvito.android

import android.app.Application
import androidx.work.Configuration

/**
 * WorkManager starts on demand from [workManagerConfiguration] the first time the app asks for it,
 * so the manifest needs no startup provider for it.
 */
class TtmApplication : Application(), Configuration.Provider {
    val container by lazy { AppContainer(this) }
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
    override fun onCreate() {
        super.onCreate()
        // Touches the lazy container, so it is built at process start.
        container.push.initialize()
    }
}
