/*
 * Stand-in for the Firebase Cloud Messaging client (it needs Google Play services on the device and
 * Google's servers, neither of which is here): only the members the app calls. The service hands each
 * intent it is started with to handleIntent. Its own form turns a message intent's extras into a data
 * message for onMessageReceived and hands a send event's message id to onMessageSent; a new token and
 * the other events have no handler that the app overrides.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handlers run on the calling main thread, whereas the real service processes each intent
        // on a background thread.
        if (intent != null) handleIntent(intent)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun handleIntent(intent: Intent) {
        if (intent.action != "com.google.android.c2dm.intent.RECEIVE") return
        val extras = intent.extras
        when (extras?.getString("message_type") ?: "gcm") {
            "gcm" -> {
                val builder = RemoteMessage.Builder(packageName)
                extras?.keySet()?.forEach { key -> extras.getString(key)?.let { builder.addData(key, it) } }
                onMessageReceived(builder.build())
            }
            "send_event" -> onMessageSent(extras?.getString("google.message_id") ?: "")
        }
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onMessageSent(msgId: String) {}
}
