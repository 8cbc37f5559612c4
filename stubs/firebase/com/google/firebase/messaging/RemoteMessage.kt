/*
 * Stand-in for the Firebase Cloud Messaging client's message (see FirebaseMessagingService.kt): a data
 * message; the notification part is null, as for any data-only message.
 */
package com.google.firebase.messaging

/**
 * Carries a copy of the data map filled in by Builder; Builder drops its recipient argument,
 * unlike Firebase, which keeps it as the message's destination.
 */
class RemoteMessage private constructor(val data: Map<String, String>) {

    val notification: Notification? = null

    class Notification private constructor()

    class Builder(to: String) {
        private val data = LinkedHashMap<String, String>()

        fun addData(key: String, value: String): Builder {
            data[key] = value
            return this
        }

        fun build(): RemoteMessage = RemoteMessage(LinkedHashMap(data))
    }
}
