/*
 * Login parameters: db has a default value; login, both passwords and device_type must be passed.
 */
package com.midevan.app.model.request

data class Params(
    val db: String = "16_202012",
    val login: String,
    val password : String,
    val security_password : String,
    val device_type:String
)
