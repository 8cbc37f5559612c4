/*
 * Stand-in for the Firebase Cloud Messaging client's entry point (see FirebaseMessagingService.kt):
 * the registration token is one this stand-in makes at random for the running install.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()
        // This token is new on every process start, whereas the real client keeps its token across
        // restarts.
        private val installToken: String by lazy { UUID.randomUUID().toString() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
