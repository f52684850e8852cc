/*
 * Application subclass that passes itself to RalveVelApi.initialize once, when the process starts.
 */
package de.ralvevel.android.app

import android.app.Application

import de.ralvevel.android.core.api.RalveVelApi

class RalveVelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RalveVelApi.initialize(this)
    }
}
