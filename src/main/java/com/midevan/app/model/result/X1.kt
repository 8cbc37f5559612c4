package com.midevan.app.model.result

/**
 * Property names double as JSON keys, and a missing key stays null.
 */
data class X1(
    var digits: List<Int>?,
    var position: String?,
    var symbol: String?
)
