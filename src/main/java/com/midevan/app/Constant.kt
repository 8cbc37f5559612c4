/*
 * Joins a base address and a path, adding a slash only when the base lacks a trailing one.
 */
package com.midevan.app

object Constant {
    val DUMMY_URL = "https://www.google.com/"
    val SERVER_URL = "web/session/"
    val WEB_VIEW_URL = "login/xerp?"

    fun generateUrl(webUrl: String, path: String): String {
        // A blank base gives an empty string, not the bare path.
        if (webUrl.isBlank()) {
            return ""
        }

        if (webUrl.lastOrNull() == '/') {
            return "$webUrl$path"
        }

        return "$webUrl/$path"
    }

}
