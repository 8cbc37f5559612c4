/*
 * Stand-in for the Firebase Cloud Messaging client (it needs Google Play services on the device and
 * Google's servers, neither of which is here): only the members the app calls. The service hands each
 * intent it is started with to handleIntent, whose own form turns the intent's extras into a data
 * message for onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) handleIntent(intent)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun handleIntent(intent: Intent) {
        val builder = RemoteMessage.Builder(packageName)
        val extras = intent.extras
        extras?.keySet()?.forEach { key -> extras.getString(key)?.let { builder.addData(key, it) } }
        onMessageReceived(builder.build())
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onMessageSent(msgId: String) {}
}
