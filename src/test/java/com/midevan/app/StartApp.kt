/*
 * A runnable walkthrough rather than a check. It starts a local ErpServer, takes the app from
 * launch through a form login, and dumps each screen as text and as a 480×800 PNG. It reuses
 * LoginTest's login helper, and it stops the server in finally.
 */
package com.midevan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import erp.ErpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start (README): Robolectric creates MainActivity from the manifest and sets it going, with the
 * ERP stand-in of stubs/ on loopback (settings erp.port, erp.data). Given login.server (by default the
 * stand-in), login.user and login.password, it types them into the login screen and presses the login
 * button, as a user would. It prints what the screen shows and the intents the app started, and saves
 * a PNG screenshot of each screen in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Unlike LoginTest it binds port 8069 by default, so if another process holds that port,
        // the constructor throws.
        val erp = ErpServer(File(System.getProperty("erp.data", "stubs/erp-server/users.json")), Integer.getInteger("erp.port", 8069))
        erp.start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            show(activity, "start")
            // Passing activity makes login use the screen already shown instead of building a new
            // one.
            login(
                System.getProperty("login.server", "http://127.0.0.1:${erp.port}"),
                System.getProperty("login.user", ""), System.getProperty("login.password", ""), activity
            )
            show(activity, "after-login")
        } finally {
            erp.stop()
        }
    }

    private fun show(activity: MainActivity, name: String) {
        println("== screen: $name")
        println("toolbar: ${activity.supportActionBar?.title}")
        printViews(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Each call pops one intent, so the sequence drains the queue and the next screen lists
        // only new ones.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("intent started: $it ${it.dataString ?: ""}") }
        val decor = activity.window.decorView
        // A fixed measure and layout give the window a size to draw at; NATIVE graphics mode makes
        // draw produce real pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the write throws unless the target
        // folder exists.
        val file = File("target/start-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun printViews(view: View) {
        // A hidden view's whole subtree is skipped, because isShown is false below any hidden
        // parent.
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        // Text fields print their hint, text views print when they have text or an id, and other
        // views print only with an id.
        when (view) {
            is TextInputLayout -> println("field: ${view.hint}")
            is TextView -> if (view.text.isNotEmpty() || id.isNotEmpty()) println("${view.javaClass.simpleName} $id: ${view.text}")
            else -> if (id.isNotEmpty()) println("${view.javaClass.simpleName} $id")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i))
    }
}
