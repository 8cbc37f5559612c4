/*
 * Gson reads only the JSON key "2" into company, which stays null if that key is absent.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class AllowedCompanies(
    @SerializedName("2")
    var company: Company?
)
