/*
 * Validates an included appointment meeting plus permissions and foreground state, then prepares
 * the call and emits its id to open its screen.
 */
package com.melvito.android.calling

import com.melvito.android.domain.AppointmentMeetingJoin

internal suspend fun CallCoordinator.joinIncludedCall(
    join: AppointmentMeetingJoin,
    camera: Boolean,
) {
    val call = join.call
    // A missing connection throws IllegalArgumentException; the failed checks below throw
    // IllegalStateException.
    val grant = requireNotNull(join.connection) { "The meeting is still being provisioned." }
    check(
        call.appointment != null &&
            call.rate.mode == "prepaid_appointment" &&
            call.joinable,
    ) { "This included meeting is no longer available." }
    check(permitted(camera) && appForeground) {
        "Return to the app and grant the selected media permissions before joining."
    }
    // Blocks only when a different call is active and was not ended by the device.
    check(!(_state.value.call?.active == true && !_state.value.deviceEnded && _state.value.call?.id != call.id)) {
        "End your current call first."
    }
    // Already connected to this call: just reopen its screen.
    if (room != null && _state.value.call?.id == call.id) {
        _open.emit(call.id)
        return
    }
    val name = partner(call)
    // Same conditions, checked again right before prepare.
    check(appForeground && permitted(camera)) { "Join again while the app is visible." }
    prepare(call, grant, camera, name)
    _open.emit(call.id)
}
