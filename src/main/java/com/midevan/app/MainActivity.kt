/*
 * Hosts the app's navigation graph under a toolbar and opens a web page in a Custom Tab once the
 * shared MainViewModel flag turns true. The companion object holds a notification MediaPlayer and
 * the music volume to restore, shared by every instance. Those are cleared on every resume, and
 * cleared by forgetSound only for the matching player. The destination listener is attached in
 * onResume and removed in onPause, so currentDestination is updated only while the activity is in
 * the foreground. The back key is offered to a ContentFragment in the nav host before default
 * handling.
 */
package com.midevan.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import com.midevan.app.databinding.ActivityMainBinding
import com.midevan.startPowerSaverIntent

class MainActivity : AppCompatActivity() {

    private var navController: NavController? = null

    var currentDestination: NavDestination? = null
    private val viewModel: MainViewModel by viewModels()

    companion object {
        // Kept in the companion, so it outlives any single activity instance; both
        // stopNotificationSound and forgetSound reset it to null.
        var mp: MediaPlayer? = null
        // A null value means there is nothing to restore, so stopping a sound then leaves the
        // stream volume unchanged.
        var musicVolume: Int? = null

        /** Stops the notification sound that is playing and puts the music volume back. */
        fun stopNotificationSound(context: Context) {
            try {
                val am = context.getSystemService(AUDIO_SERVICE) as AudioManager
                if (mp != null) {
                    mp?.stop()
                    // Flags of 0 restore the volume without showing the system volume UI.
                    musicVolume?.let { am.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) }
                }
                // Both fields are cleared even when mp was already null, so a saved volume with no
                // player is dropped without being applied.
                mp = null
                musicVolume = null
            } catch (e: Exception) {
                // The state is reset even if stopping throws, for example from a player in an
                // illegal state, so the next sound starts clean.
                mp = null
                musicVolume = null
                e.printStackTrace()
            }
        }

        /** Forgets [player] and its saved music volume, unless a newer sound has taken their place. */
        fun forgetSound(player: MediaPlayer) {
            // Identity comparison: if player A finishes after player B was stored in mp, B and its
            // volume stay in place.
            if (mp === player) {
                mp = null
                musicVolume = null
            }
        }
    }

    /**
     * Stores each new destination in the public currentDestination.
     */
    private val listener: NavController.OnDestinationChangedListener =
        NavController.OnDestinationChangedListener { _: NavController?, destination: NavDestination, _: Bundle? ->
            currentDestination = destination
        }

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityMainBinding
    private var mCustomTabsClient: CustomTabsClient? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, true)
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        startPowerSaverIntent(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        val navController = findNavController(R.id.nav_host_fragment_content_main)
        this.navController = navController
        val navGraph = navController.graph

        // Only the graph's start destination counts as top level, and there is no drawer. The
        // fallback returns false, so navigating up from the start reports it as unhandled.
        appBarConfiguration = AppBarConfiguration.Builder(navGraph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        setupActionBarWithNavController(navController, appBarConfiguration)

        // LiveData delivers the current value to a new observer, so a true that survives
        // recreation opens the tab again. The initial false is ignored.
        viewModel.openWebView.observe(this) {
            if (it) {
                openWebView()
            }
        }

    }

    override fun onCreateDialog(id: Int): Dialog {
        return super.onCreateDialog(id)
    }

    override fun onStart() {
        super.onStart()

        // When the flag is already true and a login is stored, the activity and those below it in
        // the task with the same affinity are finished on start.
        if (viewModel.openWebView.value == true && AppPreferences.isLogin()) {
            finishAffinity()
            finish()
        }
    }

    /**
     * The tab shows the page title and hides its URL bar on scroll. Query values are passed
     * through Uri.encode so characters such as & or = cannot split the query.
     */
    private fun openWebView() {
        val webUrl = Constant.generateUrl(AppPreferences.weburl, Constant.WEB_VIEW_URL)
        val userName = AppPreferences.userName
        val password = AppPreferences.password
        val securityPassword = AppPreferences.securityPassword
        val firebaseToken = AppPreferences.firebaseId

        val builder = CustomTabsIntent.Builder()
        builder.setUrlBarHidingEnabled(true)
        builder.setShowTitle(true)
        val customTabsIntent = builder.build()
        // and finally, let's launch the Custom Tabs Activity
        customTabsIntent.launchUrl(
                this,
                Uri.parse("${webUrl}email=${Uri.encode(userName)}&password=${Uri.encode(password)}&security_password=${Uri.encode(securityPassword)}&firebasetoken=${Uri.encode(firebaseToken)}")
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Deep links that reach an already running activity are routed into the nav graph.
        navController?.handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        navController?.addOnDestinationChangedListener(listener)
        // Each return to the foreground silences any notification sound and restores the saved
        // music volume.
        stopNotificationSound(this)
    }


    override fun onPause() {
        // Removing the listener here pairs with adding it in onResume, so it is never registered
        // twice.
        navController?.removeOnDestinationChangedListener(listener)
        super.onPause()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a ContentFragment gets the key first; if it returns true the key is consumed,
            // otherwise the default handling runs.
            val fragment = foregroundFragment
            if (fragment is ContentFragment) {
                if (fragment.onKeyDown(keyCode, event)) {
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private val foregroundFragment: Fragment?
        get() {
            val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            // Treats the nav host's first child fragment as the one on screen.
            return navHostFragment?.childFragmentManager?.fragments?.get(0)
        }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        // If the controller cannot go up, the activity's default up handling decides.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }
}
