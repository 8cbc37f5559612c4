/*
 * Delegates every broadcast to MainActivity.stopNotificationSound; PushTest expects that call to
 * restore the saved volume and clear the player.
 */
package com.midevan.app.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.midevan.app.MainActivity

/** The delete intent of the "call" and "activity" notifications: dismissing one stops their sound. */
class OnCancelBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MainActivity.stopNotificationSound(context)
    }
}
