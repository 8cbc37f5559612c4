/*
 * Inflates activity_main without a parent and keeps its root and the toolbar found inside it, so
 * the caller can set both up from one object.
 */
package com.midevan.app.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.midevan.app.R

/**
 * Written as the view-binding generator would for activity_main.xml (no generator runs in this build).
 */
class ActivityMainBinding private constructor(val root: View, val toolbar: Toolbar) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(root, root.findViewById(R.id.toolbar))
        }
    }
}
