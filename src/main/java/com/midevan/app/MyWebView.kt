/*
 * A WebView that adjusts the input type an editor asks the keyboard for, changing only the
 * attributes and never the returned connection.
 */
package com.midevan.app

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

class MyWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    // number inputs also get the text class bit

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val inputConnection = super.onCreateInputConnection(outAttrs)
        // super fills outAttrs first, so this mask test reads the field's own input type.
        if (outAttrs.inputType and InputType.TYPE_CLASS_NUMBER == InputType.TYPE_CLASS_NUMBER) {
            outAttrs.inputType = outAttrs.inputType or InputType.TYPE_CLASS_TEXT
        }
        return inputConnection
    }
}
