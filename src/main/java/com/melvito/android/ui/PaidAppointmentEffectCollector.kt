/*
 * Turns each collected PaidAppointmentEffect into a navigation call, sending OpenBooking to the
 * paid-appointment route for the effect's id.
 */
package com.melvito.android.ui

import androidx.navigation.NavHostController

import kotlinx.coroutines.flow.FlowCollector

class PaidAppointmentEffectCollector(private val navigation: NavHostController) : FlowCollector<PaidAppointmentEffect> {
    override suspend fun emit(effect: PaidAppointmentEffect) {
        // launchSingleTop stops repeated OpenBooking effects from stacking duplicate copies of the
        // same booking screen.
        when (effect) {
            is PaidAppointmentEffect.OpenBooking ->
                navigation.navigate("paid-appointment/${effect.id}") { launchSingleTop = true }
        }
    }
}
