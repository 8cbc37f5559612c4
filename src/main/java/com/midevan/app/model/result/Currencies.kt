/*
 * Gson reads only the JSON key "1" into currency, which stays null if that key is absent.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class Currencies(
    @SerializedName("1")
    var currency: Currency?
)
