/*
 * Result model with currency display data; all three fields are nullable.
 */
package com.midevan.app.model.result

data class Currency(
    var digits: List<Int>?,
    var position: String?,
    var symbol: String?
)
