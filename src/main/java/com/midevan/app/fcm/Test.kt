/*
 * Receives Firebase push messages and turns each one's data into either a forced logout or a
 * posted notification with an accompanying sound. handleIntent rebuilds each delivery into a
 * RemoteMessage and passes it to onMessageReceived. onMessageReceived either logs the user out,
 * clears the cache directory and restarts MainActivity, or calls showNotification with the body,
 * type and is_silent fields. showNotification picks one of three channels by type, posts the
 * notification, then hands the chosen sound URIs to playNotificationSoundInSilentMode. Playback
 * shares MainActivity's mp and musicVolume fields, which a coroutine clears and restores 10
 * seconds later.
 */
package com.midevan.app.fcm

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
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
 * As a FirebaseMessagingService subclass, the library calls handleIntent for each delivery and
 * onMessageSent after an upstream send.
 */
class Test : FirebaseMessagingService() {
    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        Log.e(TAG, "Message sent : $msgId")
    }


    /**
     * When a message intent has extras, every extra is copied as a string into a new message's
     * data and handed straight to onMessageReceived. Payloads with a notification part are
     * therefore handled here rather than shown by the default handling. A null extra becomes the
     * text "null". A new token or a sent/error event, and any exception, fall back to the default
     * handling.
     */
    override fun handleIntent(intent: Intent) {
        try {
            // Both a non-null extras bundle and the isMessage check must pass; anything else goes
            // to the library's own processing.
            if (intent.extras != null && MyFirebaseMessagingService.isMessage(intent)) {
                val builder =
                    RemoteMessage.Builder("MyFirebaseMessagingService")
                val extras = intent.extras
                // The force-unwrap is covered by the null check above; each value is turned into
                // text with toString, so an Int extra 5 becomes "5".
                for (key in extras!!.keySet()) {
                    builder.addData(key, intent.extras!![key].toString())
                }
                // Called directly, so the rebuilt message is processed on the same thread that
                // runs handleIntent.
                onMessageReceived(builder.build())
            } else {
                super.handleIntent(intent)
            }
        } catch (e: Exception) {
            super.handleIntent(intent)
        }
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Despite the "From" label, this logs the whole data map.
        Log.e(TAG, "From: " + remoteMessage.data)

        if (remoteMessage.data != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.data)
            Log.e(TAG, "notification notification: ${remoteMessage.notification}")
            // An exact, case-sensitive match on the body; such a message posts no notification and
            // plays no sound.
            if (remoteMessage.data["body"] == "logout") {
                AppPreferences.setLogout()
                // Failures while deleting are printed and swallowed inside deleteCache, so the
                // restart below happens either way.
                deleteCache(applicationContext)
                val intent = Intent(applicationContext, MainActivity::class.java)
                // CLEAR_TOP drops activities above an existing MainActivity in its task; NEW_TASK
                // is needed because the activity is started from a Service context.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                return
            }
            // Missing keys arrive as null: a null type posts on the chat channel, and a null
            // is_silent never equals "unmuted".
            showNotification(applicationContext, remoteMessage.data["body"], remoteMessage.data["type"], remoteMessage.data["is_silent"])
        }
    }

   fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes depth-first, because File.delete only removes empty directories; for cache/a/b.txt
     * it removes b.txt, then a, then cache. It stops at the first child that fails and returns
     * false, leaving later siblings and the parent in place. A null or missing path gives false.
     */
    fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            // The directory itself is removed last, and that result is the method's result.
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    private fun showNotification(
        context: Context,
        message: String?,
        type: String?,
        isSilent: String?
    ) {
        // When not logged in, nothing is posted and no sound is played.
        if (!AppPreferences.isLogin())
            return
        var notifUri: Uri? = null
        var sound: Uri? = null
        try {
            val intent = Intent(applicationContext, MainActivity::class.java)
            if (message == "logout") {
                AppPreferences.setLogout()
            }
            // The request code is the current time in milliseconds truncated to Int, so each
            // notification normally gets a distinct PendingIntent. FLAG_IMMUTABLE is required from
            // API 31.
            val pendingIntent = PendingIntent.getActivity(
                this@Test,
                System.currentTimeMillis().toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // These ids identify channels already created on a device, so changing one creates a
            // new channel and leaves the old one behind.
            val chatChannelId = "channel-01111111"
            val ringChannelId = "channel-0444444"
            val activityChannelId = "channel-0555555"
            val chatChannelName = "Chat Channel"
            val ringChannelName = "Ring Channel"
            val activityChannelName = "Activity Channel"
            // This value is used both as the channels' importance and as the builder's priority.
            val importance = NotificationManager.IMPORTANCE_HIGH

            // Chat gets the default notification sound, and activity gets the bundled raw sound
            // only when "unmuted". Any other non-null type, such as "call", gets the bundled
            // sound, and a null type leaves sound null.
            if (type != null) {
                sound = if (type == "chat") {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                } else if (type == "activity") {
                    if (isSilent.equals("unmuted"))
                        Uri.parse("android.resource://com.midevan.app/" + R.raw.your_sound)
                    else
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                } else
                    Uri.parse("android.resource://com.midevan.app/" + R.raw.your_sound)

            }
            if (type == "call") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Deleting and re-creating the channel resets it to the settings below, since
                    // a channel's importance and sound can't be changed by the app once it exists.
                    mNotificationManager.deleteNotificationChannel(ringChannelId)
                    val mChannel = NotificationChannel(
                        ringChannelId,
                        ringChannelName,
                        importance
                    )
                    mChannel.setShowBadge(true)
                    mChannel.description = CHANNEL_DESC
                    mNotificationManager.createNotificationChannel(mChannel)
                    val notificationChannel =
                        mNotificationManager.getNotificationChannel(ringChannelId)
                    // A freshly created channel carries the default notification sound, but only
                    // the last branch of playNotificationSoundInSilentMode reads notifUri.
                    notifUri = notificationChannel.sound
                }
                val mBuilder = NotificationCompat.Builder(context, ringChannelId)
                    .setSmallIcon(notificationIcon).setPriority(importance)
                    .setContentIntent(pendingIntent)
                    .setChannelId(ringChannelId).setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                // The notification is marked silent, with vibration as its only default, and audio
                // is started separately after posting.
                mBuilder.setSound(null)
                mBuilder.setSilent(true)
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(ringChannelId)
                }
                // Swiping the notification away sends a broadcast to OnCancelBroadcastReceiver.
                val onCancelIntent =
                    Intent(this@Test, OnCancelBroadcastReceiver::class.java)
                // The call and activity branches build the same intent with request code 0, so
                // they share one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
                val requestCode = 0
                val onDismissPendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    requestCode,
                    onCancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                mBuilder.setDeleteIntent(onDismissPendingIntent) //set pending intent for onDismiss
                // Posting under a fixed tag with id 0 replaces the previous call notification
                // instead of stacking a new one; the other branches behave the same with their own
                // tags.
                mNotificationManager.notify(ringChannelId, 0, mBuilder.build())
            }

            else if (type == "activity") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.deleteNotificationChannel(activityChannelId)
                    val mChannel = NotificationChannel(
                        activityChannelId,
                        activityChannelName,
                        importance
                    )
                    mChannel.setShowBadge(true)
                    mChannel.description = CHANNEL_DESC
                    mNotificationManager.createNotificationChannel(mChannel)
                    val notificationChannel =
                        mNotificationManager.getNotificationChannel(activityChannelId)
                    notifUri = notificationChannel.sound
                }
                val mBuilder = NotificationCompat.Builder(context, activityChannelId)
                    .setSmallIcon(notificationIcon).setPriority(importance)
                    .setContentIntent(pendingIntent)
                    .setChannelId(activityChannelId).setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                mBuilder.setSound(null)
                mBuilder.setSilent(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(activityChannelId)
                }
                val onCancelIntent = Intent(this@Test, OnCancelBroadcastReceiver::class.java)
                val requestCode = 0
                val onDismissPendingIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    requestCode,
                    onCancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                mBuilder.setDeleteIntent(onDismissPendingIntent) //set pending intent for onDismiss
                mNotificationManager.notify(activityChannelId, 0, mBuilder.build())
            } else {
                // This branch catches chat, unknown and null types. The channel is not deleted
                // first, so a re-create only updates its name and description, and the first
                // creation's settings persist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    val mChannel = NotificationChannel(
                        chatChannelId,
                        chatChannelName,
                        importance
                    )
                    mChannel.description = CHANNEL_DESC
                    mChannel.setShowBadge(true)
                    mNotificationManager.createNotificationChannel(mChannel)
                    // On API 26 and above this channel sound takes precedence over soundUri in the
                    // playback method's last branch.
                    notifUri =
                        mNotificationManager.getNotificationChannel(chatChannelId).sound
                }
                val mBuilder = NotificationCompat.Builder(context, chatChannelId)
                    .setSmallIcon(notificationIcon).setPriority(importance)
                    .setContentIntent(pendingIntent)
                    .setChannelId(chatChannelId)
                    .setAutoCancel(true)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder.setChannelId(chatChannelId)
                }


                mNotificationManager.notify(chatChannelId, 0, mBuilder.build())
            }

        } catch (e: Exception) {
            // Any failure while building or posting is only printed, and the sound below is still
            // played.
            e.printStackTrace()
        }
        playNotificationSoundInSilentMode(sound, type, isSilent, notifUri)
    }
    private val notificationIcon: Int
        get() = R.drawable.odoo_icon

    /**
     * "call" plays a streamed track for 10 seconds. "activity" with "unmuted" loops a streamed
     * track at maximum music volume for 10 seconds. Any other "activity" plays a ringtone. Other
     * types prefer notifUri, then soundUri, then the default notification sound. The type match is
     * case-sensitive, and a null type takes the last branch.
     */
    fun playNotificationSoundInSilentMode(soundUri: Uri?, type: String?, isSilent: String?, notifUri: Uri? = null) {

        // These comparisons are case-sensitive, and a null type compares false.
        if ((type.equals("activity",false))||(type.equals("call",false))){

            val am = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The ring volume is copied onto the music stream for calls, so the streamed track is
            // as loud as a ringtone.
            val ringVolume = am.getStreamVolume(AudioManager.STREAM_RING)
val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                if (type.equals("call", false)) {
            val mp = MediaPlayer()
            // A saved volume left by a sound still playing is reused rather than the raised
            // current level. For example, with music at 5 and ring at 7, a first call saves 5 and
            // sets music to 7, and a second call within 10 seconds saves 5 again, not 7.
            val vol = MainActivity.musicVolume ?: am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The player and the saved music volume (the one a sound still playing saved, if any)
            // are exposed through MainActivity until the 10-second task clears them, unless a newer
            // sound has taken them over.
            MainActivity.mp = mp
            MainActivity.musicVolume = vol

            // A flags value of 0 changes the volume without showing the volume panel or playing a
            // feedback sound.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0)
            try {

            // This streams a remote MP3 by URL, and prepare() blocks this thread until the stream
            // is ready; failures are only printed.
            mp.setDataSource("https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3")
            mp.prepare()
                mp.start()
}
            catch (e: Exception) {
e.printStackTrace()
}
    mp.start()

try {
// GlobalScope runs this on Dispatchers.Default, outside the service's lifecycle, so cleanup still
// happens after the service is destroyed.
GlobalScope.launch {

// After 10 seconds the references are cleared if no newer sound holds them, playback stops, the
// player is released and the music volume saved above is restored.
delay(TimeUnit.SECONDS.toMillis(10))
 MainActivity.forgetSound(mp)


mp.stop()
mp.release()
am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)

}
}
catch (e: Exception) {
e.printStackTrace()
}
}
    else if (type.equals("activity", false)) {

        // A null isSilent compares false and falls through to the ringtone branch.
        if (isSilent.equals("unmuted")) {
            val mp = MediaPlayer()

            val vol = MainActivity.musicVolume ?: am.getStreamVolume(AudioManager.STREAM_MUSIC)
            MainActivity.mp = mp
            MainActivity.musicVolume = vol

            // The music stream is raised to its maximum without any UI, and the saved volume is
            // restored after 10 seconds.
            am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0
            )
            try {
                mp.setDataSource(applicationContext, Uri.parse("https://www.kozco.com/tech/piano2-Audacity1.2.5.mp3"))
                mp.prepare()
                mp.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Looping keeps the track repeating until the coroutine stops it.
            mp.isLooping = true
            mp.start()
            try {
                GlobalScope.launch {

                    delay(TimeUnit.SECONDS.toMillis(10))
                    MainActivity.forgetSound(mp)

                    am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0)
                    mp.stop()
                    mp.release()

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else {

            // For a muted activity, showNotification passes the default notification sound, so
            // this normally plays that sound once, through a Ringtone that is never explicitly
            // stopped.
            val r = if (soundUri == null) RingtoneManager.getRingtone(applicationContext, notification)
                    else RingtoneManager.getRingtone(applicationContext, soundUri)
            r.play()
        }
    }
    else {
        // For chat on API 26 and above, notifUri holds the channel sound and wins. Below API 26,
        // notifUri is null and soundUri holds the default notification sound. A null type leaves
        // soundUri null, so the default notification sound is used.
        val r = if (notifUri != null) RingtoneManager.getRingtone(applicationContext, notifUri)
                else if (soundUri == null) RingtoneManager.getRingtone(applicationContext, notification)
                else RingtoneManager.getRingtone(applicationContext, soundUri)
        r.play()
    }
}
}
    /**
     * getMyMemoryState fills in this process's importance, and any value other than
     * IMPORTANCE_FOREGROUND counts as background, including foreground-service importance.
     */
    fun isAppRunningInBackground(): Boolean {
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        val isInBackground = myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (isInBackground)
            Log.e("TAG", "Your Android Application is Running in Background") else Log.e(
            "TAG",
            " not Running in Background"
        )
        return isInBackground
    }

    companion object {
        /**
         * Log lines from this class appear under the simple name of MyFirebaseMessagingService.
         */
        private val TAG =
            MyFirebaseMessagingService::class.java.simpleName
        /**
         * This description is shown in system settings for all three channels.
         */
        private const val CHANNEL_DESC = "Firebase Cloud Messaging"
    }
}
