/*
 * Four nullable hash strings; two snake_case JSON keys are mapped to camelCase fields, and the
 * other two match by name.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class CacheHashes(
    @SerializedName("assets_discuss_public")
    var assetsDiscussPublic: String?,
    @SerializedName("load_menus")
    var loadMenus: String?,
    var qweb: String?,
    var translations: String?
)
