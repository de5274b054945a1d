/*
 * Converts between JSON and scheduling domain objects. Windows need all three string fields in
 * both directions. Terms tolerate missing keys by falling back to defaults.
 */
package com.melvito.android.data

import com.melvito.android.domain.AppointmentTerms
import com.melvito.android.domain.AvailabilityWindow

import org.json.JSONObject

fun windowFromJson(j: JSONObject) = AvailabilityWindow(j.getString("startsAt"), j.getString("endsAt"), j.getString("timezone"))

fun windowToJson(window: AvailabilityWindow): JSONObject =
    JSONObject().put("startsAt", window.startsAt).put("endsAt", window.endsAt).put("timezone", window.timezone)

fun termsFromJson(j: JSONObject): AppointmentTerms {
    return AppointmentTerms(
        enabled = j.optBoolean("enabled"),
        mode = j.optString("mode", "unconfigured"),
        durationMinutes = j.optInt("durationMinutes", 30),
        priceMinor = if (j.has("priceMinor") && !j.isNull("priceMinor")) j.getLong("priceMinor") else null,
        currency = j.optString("currency", "THB"),
    )
}
