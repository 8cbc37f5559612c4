/*
 * Shows fragment_content, whose root is the web view, and tells the activity-scoped view model to
 * open the web client once that view exists. onKeyDown, called by the host, lets BACK walk the web
 * history before anything else handles it.
 */
package com.midevan.app

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

class ContentFragment : Fragment() {

    private val viewModel: MainViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_content, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // posted, so that MainActivity.onStart, which may be running the navigation here, sees the
        // web client opened only when the user comes back to it
        view.post { viewModel.openWebView.value = true }
    }

    /** BACK goes back in the web view's history when it can; returns whether the key was handled. */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The fragment's root must itself be a MyWebView; before the view exists, or with any
        // other root, no key is handled.
        val webView = view as? MyWebView ?: return false
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }
}
