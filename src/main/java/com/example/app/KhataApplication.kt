/*
 * Builds the shared AppContainer once per process, then schedules ControlWorker at application
 * start.
 */
package com.example.app

import android.app.Application
import androidx.work.Configuration

import com.example.app.control.ControlWorker
import com.example.app.di.AppContainer

class KhataApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        ControlWorker.schedule(this)
    }

    // WorkManager starts on demand from this configuration, since no startup provider runs it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
