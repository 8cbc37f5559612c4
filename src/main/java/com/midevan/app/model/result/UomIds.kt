/*
 * Wraps one Uom object read from the JSON key "4"; Gson ignores the other keys.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class UomIds(
    @SerializedName("4")
    var uom: Uom?
)
