package com.melbero.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts receiving after boot when auto start and receiving are on and credentials are saved. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as MelbeRo
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && app.settings.run { autoStart && receive && configured })
            ReceiveService.start(app)
    }
}
