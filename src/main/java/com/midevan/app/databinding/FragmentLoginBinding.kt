/*
 * Wraps an inflated fragment_login root and looks up each login-form view once, at construction.
 * inflate always inflates unattached and then attaches to the parent itself only when asked to.
 */
package com.midevan.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.midevan.app.R

/**
 * Written as the view-binding generator would for fragment_login.xml (no generator runs in this build).
 */
class FragmentLoginBinding private constructor(val root: View) {
    /**
     * All lookups run in the constructor, so a root lacking one of these ids fails there rather
     * than at first use.
     */
    val tieWeburl: TextInputEditText = root.findViewById(R.id.tie_weburl)
    val tieUserName: TextInputEditText = root.findViewById(R.id.tie_user_name)
    val tiePassword: TextInputEditText = root.findViewById(R.id.tie_password)
    val btnLogin: Button = root.findViewById(R.id.btn_login)
    val tvVersionCode: TextView = root.findViewById(R.id.tv_version_code)
    val tvForgot: TextView = root.findViewById(R.id.tv_forgot)
    val flLoading: FrameLayout = root.findViewById(R.id.fl_loading)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentLoginBinding {
            // The parent only supplies layout params here; attaching happens below, and a null
            // parent attaches nothing even when attachToParent is true.
            val root = inflater.inflate(R.layout.fragment_login, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentLoginBinding(root)
        }
    }
}
