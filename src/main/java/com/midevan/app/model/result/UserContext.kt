/*
 * Holds the nullable lang, tz and uid values of a user context result.
 */
package com.midevan.app.model.result

data class UserContext(
    var lang: String?,
    var tz: String?,
    var uid: Int?
)
