/*
 * Unit-of-measure result model; the JSON key timesheet_widget fills timesheetWidget, and the other
 * fields match by name.
 */
package com.midevan.app.model.result

import com.google.gson.annotations.SerializedName

data class Uom(
    var id: Int?,
    var name: String?,
    var rounding: Double?,
    @SerializedName("timesheet_widget")
    var timesheetWidget: String?
)
