/*
 * Error object of the response, holding a code, a message and a Data detail, all nullable.
 */
package com.midevan.app.model.result

data class Error(
    var code: Int?,
    var data: Data?,
    var message: String?
)
