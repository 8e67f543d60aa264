/*
 * Builds the shared AppContainer once per process, then schedules ControlWorker at application
 * start.
 */
package com.example.app

import android.app.Application

import com.example.app.control.ControlWorker
import com.example.app.di.AppContainer

class KhataApplication : Application() {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        ControlWorker.schedule(this)
    }
}
