/*
 * Initialises AppPreferences once per process, before any component reads it.
 */
package com.midevan.app

import android.app.Application

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
    }
}
