/*
 * Robolectric tests of push handling. deliver finds whichever service the manifest registers for
 * the messaging event and starts it with an intent; push wraps string pairs as message data. The
 * tests cover logout, one channel and delete intent per type, and the sound and volume state kept
 * in MainActivity's static mp and musicVolume, which is reset before each test.
 */
package com.midevan.app

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import androidx.core.os.bundleOf
import com.midevan.app.fcm.OnCancelBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Starts the service that the manifest registers for push messages with [intent], as the messaging library does. */
    private fun deliver(intent: Intent) {
        // Resolving by action rather than by class also tests the manifest entry; setPackage keeps
        // the lookup inside this app.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(app.packageManager.resolveService(event, 0)!!.serviceInfo.name) as Class<Service>
        // Start id 1 runs onStartCommand, which hands the intent on; idling then runs anything the
        // handler posted.
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun push(vararg data: Pair<String, String>) = deliver(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(bundleOf(*data)))

    // The sounds stream from the web: Robolectric's player knows no data source until it is told one,
    // and its start() then throws where a device's player would only report an error. A clip that
    // another test left playing (its clock never runs) would still hold the saved volume.
    @Before
    fun knowEverySoundAndPlayNone() {
        // Every source now reports a clip 1000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        MainActivity.mp = null
        MainActivity.musicVolume = null
    }

    /**
     * The class the delete intent targets, or null when the notification has none.
     */
    private fun Notification.dismissedBy() = deleteIntent?.let { shadowOf(it).savedIntent.component?.className }

    @Test
    fun logoutClearsTheLoginAndTheCacheAndRestartsTheApp() {
        AppPreferences.setLogin("demo@example.com", "demo", "")
        File(app.cacheDir, "page.html").writeText("cached")
        push("body" to "logout")
        assertFalse(AppPreferences.isLogin())
        assertFalse(File(app.cacheDir, "page.html").exists())
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // Only the two flags are compared, so any other flag on the restart intent does not
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun eachTypePostsOnItsOwnChannelWhileLoggedIn() {
        push("body" to "Hello", "type" to "chat")
        // A push posts nothing while no one is logged in.
        assertTrue(notifications.isEmpty())

        AppPreferences.setLogin("demo@example.com", "demo", "")
        // Neither the new-token intent nor the deleted_messages push may post anything.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"))
        push("message_type" to "deleted_messages")
        assertTrue(notifications.isEmpty())
        push("body" to "Incoming call", "type" to "call")
        push("body" to "New task", "type" to "activity", "is_silent" to "muted")
        push("body" to "Hello", "type" to "chat")
        val byChannel = notifications.associateBy { it.channelId }
        // call, activity and chat must land on channel-02, channel-03 and channel-01; associateBy
        // keeps one notification per channel, so three keys means three separate channels.
        assertEquals(setOf("channel-01", "channel-02", "channel-03"), byChannel.keys)
        assertEquals("Incoming call", byChannel.getValue("channel-02").extras.getString(Notification.EXTRA_TEXT))
        assertEquals(OnCancelBroadcastReceiver::class.java.name, byChannel.getValue("channel-02").dismissedBy())
        assertEquals(OnCancelBroadcastReceiver::class.java.name, byChannel.getValue("channel-03").dismissedBy())
        // Only chat lacks a delete intent, since only call and activity have a sound to stop.
        assertNull(byChannel.getValue("channel-01").dismissedBy())
    }

    @Test
    fun dismissingTheCallOrComingBackStopsTheSoundAndPutsTheVolumeBack() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume 5 is the value to restore; the later change to 9 stands for a change made while
        // ringing.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        AppPreferences.setLogin("demo@example.com", "demo", "")
        push("body" to "Incoming call", "type" to "call")
        // The player is captured now, because stopping clears MainActivity.mp.
        val player = MainActivity.mp!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)

        // Sending the delete intent does what swiping the notification away does, and it reaches
        // OnCancelBroadcastReceiver.
        notifications.single().deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertFalse(player.isPlaying)
        assertNull(MainActivity.mp)
        assertNull(MainActivity.musicVolume)

        // Starting the app must also restore volume 5 and leave no player.
        push("body" to "Hello", "type" to "chat")
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertNull(MainActivity.mp)

        // Two unmuted activity pushes in a row must still leave 5 to restore when the app starts.
        push("body" to "New task", "type" to "activity", "is_silent" to "unmuted")
        push("body" to "New task", "type" to "activity", "is_silent" to "unmuted")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
