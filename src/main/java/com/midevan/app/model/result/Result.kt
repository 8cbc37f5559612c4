package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

/**
 * The parts of the login answer that no other class holds; absent keys stay null.
 */
data class Result(
    @SerializedName("user_context")
    var userContext: UserContext?,
    @SerializedName("user_companies")
    var userCompanies: UserCompanies?,
    var currencies: Currencies?,
    @SerializedName("cache_hashes")
    var cacheHashes: CacheHashes?,
    @SerializedName("uom_ids")
    var uomIds: UomIds?
)
