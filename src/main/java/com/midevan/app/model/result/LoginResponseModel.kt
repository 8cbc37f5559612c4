/*
 * Login reply envelope with nullable error, result and version; id is Any, so it accepts any JSON
 * type.
 */
package com.midevan.app.model.result

data class LoginResponseModel(
    var error: Error?,
    var id: Any?,
    var jsonrpc: String?,
    var result: Result?
)
