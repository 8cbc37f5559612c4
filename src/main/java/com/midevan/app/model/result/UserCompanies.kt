/*
 * User company result model; the allowed_companies and current_company keys map to camelCase
 * properties, all of them nullable.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class UserCompanies(
    @SerializedName("allowed_companies")
    var allowedCompanies: AllowedCompanies?,
    @SerializedName("current_company")
    var currentCompany: Int?
)
