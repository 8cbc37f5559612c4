/*
 * Holds one top-level function that checks whether this package is exempt from battery
 * optimisation and, only when it is not, opens the system's exemption request for it.
 */
package com.midevan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Asks the system to let the app run unrestricted by battery optimisation, so pushes keep arriving;
 * does nothing when the app is already exempt.
 */
fun startPowerSaverIntent(context: Context) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    if (!powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
        // The package: data URI points the system prompt at this app alone, using the context's
        // own packageName.
        context.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        )
    }
}
