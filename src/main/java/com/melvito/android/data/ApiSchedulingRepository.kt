/*
 * Maps each scheduling call onto one backend request through the shared ApiClient and turns JSON
 * responses into domain objects using the helpers in SchedulingJson. The read methods parse arrays
 * element by element. The write methods build bodies with windowToJson plus one extra key and
 * ignore the response. The only state held is the client.
 */
package com.melvito.android.data

import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.MemberAppointment
import com.melvito.android.domain.RescheduleProposal
import com.melvito.android.domain.SchedulingRepository
import com.melvito.android.domain.SharedSlots

import org.json.JSONArray
import org.json.JSONObject

/**
 * `SchedulingRepository` over the backend (`me/availability`, `me/appointments`).
 */
class ApiSchedulingRepository(private val api: ApiClient) : SchedulingRepository {
    /**
     * A response without a "windows" array yields an empty list rather than an error, because
     * optJSONArray returns null in that case.
     */
    override suspend fun availability(): List<AvailabilityWindow> =
        api.obj("GET", "me/availability").optJSONArray("windows")?.objects()
            ?.map { windowFromJson(it) }
            ?: emptyList()

    /**
     * Sends the whole list in one PUT and returns the windows from the response. Unlike
     * availability(), getJSONArray throws JSONException if the response lacks "windows".
     */
    override suspend fun saveAvailability(windows: List<AvailabilityWindow>): List<AvailabilityWindow> {
        val body = JSONObject().put("windows", JSONArray(windows.map { windowToJson(it) }))
        val res = api.obj("PUT", "me/availability", body)
        return res.getJSONArray("windows").objects().map { windowFromJson(it) }
    }

    /**
     * Required fields read with getString throw JSONException when missing, which fails the whole
     * list. A missing "terms" object is parsed from an empty object, so every term takes its
     * default. A missing "rescheduleProposals" array becomes an empty list.
     */
    override suspend fun appointments(): List<MemberAppointment> =
        api.list("me/appointments").objects().map { a ->
            MemberAppointment(
                id = a.getString("id"),
                introductionId = a.getString("introductionId"),
                profile = profileFromJson(a.getJSONObject("profile")),
                startsAt = a.getString("startsAt"),
                endsAt = a.getString("endsAt"),
                timezone = a.getString("timezone"),
                status = a.getString("status"),
                location = a.optString("location"),
                terms = termsFromJson(a.optJSONObject("terms") ?: JSONObject()),
                proposals = a.optJSONArray("rescheduleProposals")?.objects()?.map {
                    RescheduleProposal(
                        id = it.getString("id"),
                        proposedById = it.getString("proposedById"),
                        startsAt = it.getString("startsAt"),
                        endsAt = it.getString("endsAt"),
                        timezone = it.getString("timezone"),
                        status = it.getString("status"),
                    )
                } ?: emptyList(),
            )
        }

    /**
     * durationMinutes travels as a query string, e.g. 45 becomes "45". The cast throws
     * ClassCastException if the response body is not a JSON object.
     */
    override suspend fun slots(introductionId: String, date: String, timezone: String, durationMinutes: Int): SharedSlots {
        val res = api.request(
            "GET", "me/appointments/availability",
            query = mapOf("introductionId" to introductionId, "date" to date, "timezone" to timezone, "durationMinutes" to "$durationMinutes"),
        ) as JSONObject
        val slots = res.getJSONArray("slots").objects().map { windowFromJson(it) }
        return SharedSlots(slots, termsFromJson(res.getJSONObject("terms")))
    }

    /**
     * The body is the window's three fields plus "introductionId", in one flat object.
     */
    override suspend fun book(introductionId: String, window: AvailabilityWindow) {
        api.obj("POST", "me/appointments", windowToJson(window).put("introductionId", introductionId))
    }

    override suspend fun cancel(id: String, reason: String) {
        api.obj("POST", "me/appointments/$id/cancel", JSONObject().put("reason", reason))
    }

    override suspend fun propose(id: String, window: AvailabilityWindow, reason: String) {
        api.obj("POST", "me/appointments/$id/reschedule", windowToJson(window).put("reason", reason))
    }

    /**
     * The decision picks the path segment, e.g. accept = false posts proposalId to
     * me/appointments/{id}/reschedule/decline.
     */
    override suspend fun decide(id: String, proposalId: String, accept: Boolean) {
        val action = if (accept) "accept" else "decline"
        api.obj("POST", "me/appointments/$id/reschedule/$action", JSONObject().put("proposalId", proposalId))
    }
}
