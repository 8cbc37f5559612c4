/*
 * Robolectric tests of the first screen, the battery-exemption request and the confirmation
 * dialog. Each test drives MainActivity through its whole start-up, then reads views, recorded
 * intents and dialogs.
 */
package com.midevan.app

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.midevan.startPowerSaverIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsToTheLoginScreen() {
        // setup() runs create, start, resume and makes the window visible, so anything started on
        // launch is already recorded.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.toolbar).isShown)
        assertEquals(R.id.LoginFragment, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id)
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar?.title.toString())
        assertTrue(activity.findViewById<View>(R.id.btn_login).isShown)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fl_loading).visibility)
        assertEquals("V-android_1.3_04-04-2024", activity.findViewById<TextView>(R.id.tv_version_code).text)
    }

    @Test
    fun asksToIgnoreBatteryOptimisationOnlyWhenNotExempt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric's PowerManager reports no package as exempt until told, so start-up asks;
        // nextStartedActivity pops that intent off the queue.
        val asked = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        assertEquals("package:com.midevan.app", asked.dataString)

        val power = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Once the package is marked exempt, a direct call must start nothing, which leaves the
        // queue empty.
        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        startPowerSaverIntent(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun confirmationDialogShowsAppNameAndYesNo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var answered = false
        // Only the listener is passed, so the title, icon and both labels come from the defaults.
        showConfirmationDialog(activity, "Sure?", { _, _ -> answered = true })
        // Idles the main looper so the dialog has been shown before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Midevan", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString())
        assertNotNull(dialog.findViewById<ImageView>(android.R.id.icon)?.drawable)
        assertEquals("Sure?", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // The click only reaches the listener after the looper is idled again, which is what flips
        // answered.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answered)
    }
}
