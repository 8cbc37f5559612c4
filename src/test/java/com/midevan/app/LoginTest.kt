/*
 * Drives the login form against a local ErpServer on a loopback port, started and stopped around
 * every test. The top-level helpers type into the form, press login and idle until the loading
 * overlay is gone; StartApp reuses them. The tests cover a good login, a refusal, a silent server,
 * leaving mid-call and invalid input.
 */
package com.midevan.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import erp.ErpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Runs the main looper until [done] holds (network answers arrive on other threads). */
fun idleUntil(done: () -> Boolean) {
    // Gives up after ten seconds instead of hanging; callers assert afterwards, and the final idle
    // runs whatever arrived with the last check.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // idle only runs what is already queued, so the short sleep gives the network thread time
        // to post its answer.
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Types the login form of [activity], as a user would, and presses the login button. */
fun pressLogin(activity: MainActivity, weburl: String, userName: String, password: String) {
    activity.findViewById<TextView>(R.id.tie_weburl).text = weburl
    activity.findViewById<TextView>(R.id.tie_user_name).text = userName
    activity.findViewById<TextView>(R.id.tie_password).text = password
    activity.findViewById<View>(R.id.btn_login).performClick()
}

/** Logs in through the form of the (by default freshly started) app and waits for the answer. */
fun login(
    weburl: String, userName: String, password: String,
    activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
): MainActivity {
    pressLogin(activity, weburl, userName, password)
    // Completion is read from the overlay leaving VISIBLE; the assertion turns a timeout into a
    // failure.
    idleUntil { activity.findViewById<View>(R.id.fl_loading)?.visibility != View.VISIBLE }
    assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.fl_loading)?.visibility)
    return activity
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Port 0 lets the system choose a free port; url reads the bound one each time.
     */
    private val server = ErpServer(File("stubs/erp-server/users.json"), 0)
    private val url get() = "http://127.0.0.1:${server.port}"

    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()

    private fun MainActivity.destination() = findNavController(R.id.nav_host_fragment_content_main).currentDestination?.id

    @Test
    fun goodLoginSavesItFetchesTheTokenAndShowsTheContentScreen() {
        val activity = login(url, "sales@example.com", "sales-2024")
        assertEquals("sales@example.com", AppPreferences.userName)
        assertEquals("sales-2024", AppPreferences.password)
        assertEquals(url, AppPreferences.weburl)
        assertTrue(AppPreferences.firebaseId.isNotBlank())
        assertEquals(R.id.ContentFragment, activity.destination())
    }

    @Test
    fun refusedLoginToastsTheServersMessageAndSavesNothing() {
        val activity = login(url, "sales@example.com", "wrong")
        // Exactly one call reached the server, so the refusal came from it and not from the form's
        // own checks.
        assertEquals(1, server.calls)
        assertEquals("Access Denied", ShadowToast.getTextOfLatestToast())
        assertFalse(AppPreferences.isLogin())
        // Nothing is stored on refusal, not even the server address.
        assertEquals("", AppPreferences.weburl)
        assertEquals(R.id.LoginFragment, activity.destination())
    }

    @Test
    fun serverThatAnswersNothingDeniesAccess() {
        // With the server stopped, the connection fails, and the app must report that as denied
        // access.
        server.stop()
        login(url, "sales@example.com", "sales-2024")
        assertEquals("Access denied! Check credentials.", ShadowToast.getTextOfLatestToast())
        assertFalse(AppPreferences.isLogin())
    }

    @Test
    fun leavingDuringTheCallShowsAndClearsNothing() {
        AppPreferences.setWebUrl(url)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pressLogin(controller.get(), url, "sales@example.com", "sales-2024")
        // The activity is destroyed before the answer is idled through, so no toast may appear,
        // and the address saved beforehand must survive.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        assertEquals(url, AppPreferences.weburl)
    }

    @Test
    fun invalidFormMakesNoCall() {
        login("not a url", "sales@example.com", "sales-2024")
        assertEquals("Please insert valid server address", ShadowToast.getTextOfLatestToast())
        // A blank password counts as missing, and neither attempt may reach the server.
        login(url, "sales@example.com", " ")
        assertEquals("Please insert valid  username and password", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.calls)
    }
}
