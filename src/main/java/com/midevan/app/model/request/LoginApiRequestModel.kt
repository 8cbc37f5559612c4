/*
 * Login request body: the JSON-RPC version defaults to "2.0" and wraps the login parameters.
 */
package com.midevan.app.model.request

data class LoginApiRequestModel(
    val jsonrpc: String = "2.0",
    val params : Params
)
