/*
 * Robolectric tests of the logged-in path: with a saved login, start-up should reach the content
 * screen, open the login URL once, let BACK walk the web history and finish on return. A further
 * test covers MyWebView's input-type change.
 */
package com.midevan.app

import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentTest {

    @Test
    fun savedLoginOpensTheWebClientAndComingBackClosesTheApp() {
        // The credentials contain @, & and #, so the expected URL checks that each value is
        // percent-encoded into the query.
        AppPreferences.setLogin("demo@example.com", "p&ss#1", "s3")
        AppPreferences.setWebUrl("http://127.0.0.1:8069/")
        AppPreferences.firebaseId = "token-1"
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs work posted during start-up, such as ContentFragment's openWebView update, before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        assertEquals(R.id.ContentFragment, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id)
        // single() fails unless exactly one ACTION_VIEW was started; the filter drops other
        // intents, such as the battery prompt.
        val opened = generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.single()
        assertEquals(
            "http://127.0.0.1:8069/login/xerp?email=demo%40example.com&password=p%26ss%231&security_password=s3&firebasetoken=token-1",
            opened.dataString
        )
        assertFalse(activity.isFinishing)

        val webView = activity.findViewById<MyWebView>(R.id.web_view)
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8069/web")
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8069/web#action=1")
        // With two history entries BACK goes back one page, so the key counts as handled without
        // leaving the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("http://127.0.0.1:8069/web", webView.url)
        assertTrue(activity.onSupportNavigateUp())

        // Stopping and restarting stands for the user coming back from the opened page, after
        // which the activity must finish.
        controller.pause().stop().restart()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun numberInputsAlsoGetTheTextClassBit() {
        val webView = MyWebView(RuntimeEnvironment.getApplication())
        val number = EditorInfo().apply { inputType = InputType.TYPE_CLASS_NUMBER }
        webView.onCreateInputConnection(number)
        // For the number field only the TYPE_CLASS_TEXT bit is checked; the text field's type must
        // come back unchanged.
        assertEquals(InputType.TYPE_CLASS_TEXT, number.inputType and InputType.TYPE_CLASS_TEXT)
        val text = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        webView.onCreateInputConnection(text)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, text.inputType)
    }
}
