/*
 * Holds one company record read with Gson: the snake_case timesheet keys map to camelCase
 * properties, and every field is nullable.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class Company(
    var id: Int?,
    var name: String?,
    var sequence: Int?,
    @SerializedName("timesheet_uom_factor")
    var timesheetUomFactor: Double?,
    @SerializedName("timesheet_uom_id")
    var timesheetUomId: Int?
)
