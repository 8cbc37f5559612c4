/*
 * Receives push messages and acts on them: a data body of "logout" signs the user out, deletes the
 * app cache and restarts MainActivity in a fresh task, while any other message posts a
 * notification and then plays a sound. handleIntent flattens message intents into data-only
 * messages for onMessageReceived. That method hands body, type and is_silent to showNotification,
 * which rebuilds the channel for the type, posts one notification per type and then calls
 * playNotificationSoundInSilentMode. That method plays either a MediaPlayer clip or a Ringtone,
 * and keeps the live player and the music volume it will restore in static fields on MainActivity.
 */
package com.midevan.app.fcm

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.midevan.app.AppPreferences
import com.midevan.app.MainActivity
import com.midevan.app.R
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A message service whose notifications are posted without a sound of their own; the sound for
 * each message is played separately after posting.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Only logs the id of a message sent upstream, at error level, after the library's own
     * handling.
     */
    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        Log.e(TAG, "Message sent : $msgId")
    }

    /**
     * Every message intent with extras is rebuilt here as a data-only RemoteMessage and sent
     * straight to onMessageReceived, so the notification part of the built message is always null
     * on this path. Each extra value is turned into text by the string template, so a null extra
     * arrives as the text "null". A new token, deleted-messages or send event, and any exception,
     * fall back to the library's own handling of the same intent.
     */
    override fun handleIntent(intent: Intent) {
        try {
            // extras are checked first so that an intent without a Bundle goes straight to the
            // library, and isMessage keeps token and event intents on the library path.
            if (intent.extras != null && isMessage(intent)) {
                val builder = RemoteMessage.Builder("MyFirebaseMessagingService")
                for (key in intent.extras!!.keySet()) builder.addData(key, "${intent.extras!![key]}")
                // The library's handleIntent is not called on this path, so the library does not
                // also process or display the same message.
                onMessageReceived(builder.build())
            } else super.handleIntent(intent)
        } catch (e: Exception) {
            super.handleIntent(intent)
        }
    }

    /**
     * The body value picks the action: exactly "logout" signs out, and every other value,
     * including a missing body, leads to a notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "From: ${remoteMessage.data}")
        if (remoteMessage.data != null) {
            Log.e(TAG, "Notification Body: ${remoteMessage.data}")
            Log.e(TAG, "notification notification: " + remoteMessage.notification)
            // The match is exact and case-sensitive, so "Logout" is shown as an ordinary
            // notification.
            if (remoteMessage.data.get("body") == "logout") {
                // The sign-out state is saved before the cache is deleted and the activity
                // restarted, so the restarted MainActivity already reads the logged-out state.
                AppPreferences.setLogout()
                deleteCache(applicationContext)
                val mainIntent = Intent(this.applicationContext, MainActivity::class.java)
                // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                // with it drops the existing back stack, so MainActivity becomes the only screen.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(mainIntent)
            } else {
                // type and is_silent may be missing and then arrive as null, which
                // showNotification treats as the chat case.
                showNotification(
                    applicationContext,
                    remoteMessage.data.get("body"),
                    remoteMessage.data.get("type"),
                    remoteMessage.data.get("is_silent")
                )
            }
        }
    }

    /**
     * Removes the cache directory and everything in it; the result of deleteDir is ignored, and
     * any exception is printed and swallowed, so sign-out goes on either way.
     */
    fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes depth-first and returns true only if every entry and the directory itself were
     * removed. For a directory holding file a and folder b with file c, it deletes a, then c, then
     * b, then the directory. It stops at the first failed delete and leaves the rest in place. A
     * null path or one that is neither a file nor a directory returns false.
     */
    fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            return dir.delete()
        } else return if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /**
     * Returns early when the user is not logged in, so then neither a notification nor a sound
     * happens. Otherwise it posts to one of three channels chosen by type: "call" and "activity"
     * get their own channels, and any other value, or null, uses the chat channel.
     */
    private fun showNotification(
        context: Context,
        body: String?,
        type: String?,
        isSilent: String?
    ) {
        if (!AppPreferences.isLogin()) return
        // sound is chosen from the message values; notifUri is the sound stored on the channel
        // just created, read only on Android O and later. Both are passed on to the sound player.
        var sound: Uri? = null
        var notifUri: Uri? = null
        try {
            val resultIntent = Intent(this.applicationContext, MainActivity::class.java)
            if (body == "logout") AppPreferences.setLogout()
            // A request code taken from the current time, truncated to Int, gives each
            // notification its own PendingIntent rather than one shared slot; FLAG_IMMUTABLE is
            // required for PendingIntents on recent Android versions.
            val pending = PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val chatChannelId = "channel-01"
            val ringChannelId = "channel-02"
            val activityChannelId = "channel-03"
            val ringChannelName = "Ring Channel"
            val chatChannelName = "Chat Channel"
            val activityChannelName = "Activity Channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // A null type leaves sound null. "chat" uses the app's alert clip. "activity" uses the
            // alert clip when is_silent is exactly "unmuted" and the system default notification
            // sound otherwise. Any other type, "call" included, also uses the alert clip.
            type?.let {
                if (it.equals("chat", ignoreCase = false)) {
                    sound = Uri.parse("android.resource://com.midevan.app/" + R.raw.alert)
                } else if (it.equals("activity", ignoreCase = false)) {

                    // equals on a nullable String returns false for null, so a missing is_silent
                    // takes the default-sound branch.
                    if (isSilent.equals("unmuted", ignoreCase = false)) {
                        sound = Uri.parse("android.resource://com.midevan.app/" + R.raw.alert)
                    } else {
                        sound = RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                        )
                    }


                } else {
                    sound = Uri.parse("android.resource://com.midevan.app/" + R.raw.alert)
                }
            }

            // equals on a null type is false, so a message without a type falls through to the
            // chat branch.
            if (type.equals("call", ignoreCase = false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Importance and sound of an existing channel cannot be changed by the app, so
                    // the channel is deleted and created again to make the settings below take
                    // effect.
                    notificationManager.deleteNotificationChannel(ringChannelId)
                    val mChannel = NotificationChannel(
                        ringChannelId, ringChannelName,
                        importance
                    )
                    mChannel.setShowBadge(true)
                    mChannel.description = CHANNEL_DESC
                    notificationManager.createNotificationChannel(mChannel)
                    // This channel is created without a sound of its own, so the value read back
                    // is the channel's default sound.
                    notifUri =
                        notificationManager.getNotificationChannel(ringChannelId).sound
                }

                val mBuilder = NotificationCompat.Builder(context, ringChannelId)
                    .setSmallIcon(getNotificationIcon())
                    .setPriority(importance)
                    .setContentIntent(pending)
                    .setChannelId(ringChannelId)
                    .setAutoCancel(true) //allows user to clear
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body)
                // The notification asks for no sound of its own and only vibrates; the audible
                // part comes from playNotificationSoundInSilentMode after posting.
                mBuilder.setSound(null)
                mBuilder.setSilent(true)
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(ringChannelId)
                }

                // The delete intent broadcasts to OnCancelBroadcastReceiver when the user
                // dismisses the notification. Request code 0 with FLAG_UPDATE_CURRENT means the
                // call and activity notifications share one broadcast PendingIntent.
                val onCancelIntent = Intent(this, OnCancelBroadcastReceiver::class.java)
                val onDismissPendingIntent =
                    PendingIntent.getBroadcast(
                        applicationContext,
                        0,
                        onCancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                mBuilder.setDeleteIntent(onDismissPendingIntent)
                // The channel id as tag with id 0 means a new call replaces the previous call
                // notification, so each type shows at most one notification.
                notificationManager.notify(ringChannelId, 0, mBuilder.build())
            }
            else if (type.equals("activity", ignoreCase = false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(activityChannelId)
                    val mChannel = NotificationChannel(
                        activityChannelId, activityChannelName,
                        importance
                    )
                    mChannel.setShowBadge(true)
                    mChannel.description = CHANNEL_DESC
                    notificationManager.createNotificationChannel(mChannel)
                    notifUri =
                        notificationManager.getNotificationChannel(activityChannelId).sound
                }

                // Built like the call notification, but without the vibrate default.
                val mBuilder = NotificationCompat.Builder(context, activityChannelId)
                    .setSmallIcon(getNotificationIcon())
                    .setPriority(importance)
                    .setContentIntent(pending)
                    .setChannelId(activityChannelId)
                    .setAutoCancel(true) //allows user to clear
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentText(body)
                mBuilder.setSound(null)
                mBuilder.setSilent(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(activityChannelId)
                }

                val onCancelIntent = Intent(this, OnCancelBroadcastReceiver::class.java)
                val onDismissPendingIntent =
                    PendingIntent.getBroadcast(
                        applicationContext,
                        0,
                        onCancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                mBuilder.setDeleteIntent(onDismissPendingIntent)

                notificationManager.notify(activityChannelId, 0, mBuilder.build())
            }  else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel(chatChannelId)
                    val mChannel = NotificationChannel(
                        chatChannelId, chatChannelName,
                        importance
                    )
                    mChannel.setShowBadge(true)
                    // The chat channel is created with no sound, so notifUri ends up null for chat
                    // and other types.
                    mChannel.setSound(null, null)
                    mChannel.description = CHANNEL_DESC
                    notificationManager.createNotificationChannel(mChannel)
                    notifUri =
                        notificationManager.getNotificationChannel(chatChannelId).sound
                }
                // Chat notifications get no delete intent, so dismissing one sends no broadcast.
                val mBuilder =
                    NotificationCompat.Builder(context, chatChannelId)
                        .setSmallIcon(getNotificationIcon())
                        .setPriority(importance)
                        .setContentIntent(pending)
                        .setChannelId(chatChannelId)
                        .setAutoCancel(true) //allows user to clear
                        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                        .setSound(null)
                        .setContentText(body)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(chatChannelId)
                }
                notificationManager.notify(chatChannelId, 0, mBuilder.build())
            }

        } catch (e: Exception) {
            // Any failure while building or posting is printed and swallowed, and execution still
            // reaches the sound below.
            e.printStackTrace()
        }
        // Runs after the try block, so the sound is played even when posting the notification
        // failed.
        playNotificationSoundInSilentMode(sound, type, isSilent, notifUri)
    }

    /**
     * All three channels use this one small icon.
     */
    private fun getNotificationIcon(): Int {
        return R.drawable.odoo_icon
    }

    /**
     * Chooses the audio from type: a one-shot remote clip for chat and unknown types, a one-shot
     * remote clip for "call", and a ten-second looping clip for "activity" with is_silent
     * "unmuted". Other activity messages play a Ringtone from sound, or from the default ringtone
     * when sound is null.
     */
    fun playNotificationSoundInSilentMode(
        sound: Uri?,
        type: String?,
        isSilent: String?,
        notifUri: Uri? = null
    ) {
        val am = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        var defaultRingtone: Uri? = null
        val r: Ringtone
        // Neither "activity" nor "call" holds for chat, unknown and null types, which all take
        // this branch.
        if (!type.equals("activity", ignoreCase = false) && !type.equals(
                "call",
                ignoreCase = false
            )
        ) {
            val mp = MediaPlayer()
            val vol = MainActivity.musicVolume ?: am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The player and the music volume at start (or the one a sound still playing saved)
            // are stored on MainActivity so that code outside this service can reach them while the
            // clip plays. The player is released when the clip ends.
            MainActivity.mp = mp
            MainActivity.musicVolume = vol
            // On completion the player is cleared from MainActivity before it is released, so no
            // released player stays reachable there.
            mp.setOnCompletionListener { MainActivity.forgetSound(it); it.release() }
            try {
                // The ringtone usage routes the clip through the ringtone and notification path
                // rather than plain media playback.
                mp.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
                )
                mp.setDataSource(
                    applicationContext,
                    Uri.parse("https://media.sounds.example/5ea90a5e47f6e14.mp3")
                )
                // prepare is synchronous and waits for the remote data to load; a load or playback
                // error is printed and the method goes on.
                mp.prepare()
                mp.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Looping is off, so the completion listener runs once, at the end of the clip.
            mp.isLooping = false
            mp.start()
        } else {
            // The default ringtone is the fallback when a Ringtone is played with no sound given.
            defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // A call plays its own remote clip once, released by the completion listener like the
            // chat clip.
            if (type.equals("call", ignoreCase = false)) {
                val mp = MediaPlayer()
                val vol = MainActivity.musicVolume ?: am.getStreamVolume(AudioManager.STREAM_MUSIC)
                MainActivity.mp = mp
                MainActivity.musicVolume = vol
                mp.setOnCompletionListener { MainActivity.forgetSound(it); it.release() }
                try {
                    mp.setAudioAttributes(
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
                    )
                    mp.setDataSource(
                        applicationContext,
                        Uri.parse("https://media.sounds.example/3d510dee3f2cc6b.mp3")
                    )
                    mp.prepare()
                    mp.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                mp.isLooping = false
                mp.start()
            } else if (type.equals("activity", ignoreCase = false)) {
                // Only the exact value "unmuted" gives the loud looping clip; every other value,
                // null included, plays a Ringtone.
                if (isSilent.equals("unmuted", ignoreCase = false)) {
                    val mp = MediaPlayer()
                    val vol = MainActivity.musicVolume ?: am.getStreamVolume(AudioManager.STREAM_MUSIC)
                    MainActivity.mp = mp
                    MainActivity.musicVolume = vol
                    // The music stream is raised to its maximum for the looping clip. After 10
                    // seconds the coroutine puts back vol, the music volume read just before the
                    // raise, or the one saved by a sound still playing when this message came. For
                    // example, 5 of 15 goes to 15, then back to 5.
                    am.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0
                    )
                    try {
                        mp.setAudioAttributes(
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build()
                        )
                        mp.setDataSource(
                            applicationContext,
                            Uri.parse("https://www.kozco.com/tech/piano2-Audacity1.2.5.mp3")
                        )
                        mp.prepare()
                        mp.start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Because the clip loops, the completion listener would not fire, so stopping
                    // and releasing are left to the coroutine below.
                    mp.isLooping = true
                    mp.start()
                    try {
                        // The coroutine runs in GlobalScope, so it is not tied to the service and
                        // still restores the volume after the service has finished handling the
                        // message.
                        GlobalScope.launch {
                            delay(TimeUnit.SECONDS.toMillis(10)) // non-blocking delay for 10 seconds
                            // The player is cleared from MainActivity before it is stopped and
                            // released, and the saved volume is restored at the same time.
                            MainActivity.forgetSound(mp)
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)
                            mp.stop()
                            mp.release()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // For activity messages from showNotification, sound is set in both activity
                    // branches, so the default ringtone is used only when a caller passes null.
                    if (sound == null) {
                        r = RingtoneManager.getRingtone(applicationContext, defaultRingtone)
                        r.play()
                    } else {
                        r = RingtoneManager.getRingtone(applicationContext, sound)
                        r.play()
                    }
                }
            } else {
                if (notifUri != null) {
                    r = RingtoneManager.getRingtone(applicationContext, notifUri)
                    r.play()
                } else if (sound == null) {
                    r = RingtoneManager.getRingtone(applicationContext, defaultRingtone)
                    r.play()
                } else {
                    r = RingtoneManager.getRingtone(applicationContext, sound)
                    r.play()
                }
            }
        }
    }

    /**
     * getMyMemoryState fills in this process's importance. Anything other than
     * IMPORTANCE_FOREGROUND counts as background, for example a visible but unfocused app, and the
     * result is logged before it is returned.
     */
    fun isAppRunningInBackground(): Boolean {
        val appProcessInfo = RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(appProcessInfo)
        val isInBackground =
            appProcessInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (isInBackground) {
            Log.e("TAG", "Your Android Application is Running in Background")
        } else {
            Log.e("TAG", " not Running in Background")
        }
        return isInBackground
    }

    companion object {
        /**
         * The class's simple name, used as the log tag for message logging.
         */
        private val TAG: String = MyFirebaseMessagingService::class.java.simpleName
        /**
         * The same description is given to all three channels.
         */
        private const val CHANNEL_DESC = "Firebase Cloud Messaging"

        /** Whether [intent] carries a message, and not a new token, deleted-messages or send event. */
        fun isMessage(intent: Intent) = intent.action == "com.google.android.c2dm.intent.RECEIVE" &&
            intent.getStringExtra("message_type") in listOf(null, "gcm")
    }


}
