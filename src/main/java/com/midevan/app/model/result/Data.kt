/*
 * Error detail nested in Error.data; every field is nullable, so missing keys deserialize as null.
 */
package com.midevan.app.model.result

data class Data(
    var arguments: List<String>?,
    var debug: String?,
    var message: String?,
    var name: String?
)
