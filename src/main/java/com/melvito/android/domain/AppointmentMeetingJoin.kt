/*
 * Pairs a call with an optional join grant; toString prints neither field.
 */
package com.melvito.android.domain

class AppointmentMeetingJoin(
    val call: MemberCall,
    val connection: CallJoinGrant?
) {
    override fun toString(): String = "AppointmentMeetingJoin(redacted)"
}
