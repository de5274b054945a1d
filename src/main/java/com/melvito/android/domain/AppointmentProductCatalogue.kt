/*
 * Holds an on/off flag, the list of service products, and when the catalogue was evaluated.
 */
package com.melvito.android.domain

data class AppointmentProductCatalogue(val enabled: Boolean, val items: List<AppointmentServiceProduct>, val evaluatedAt: String)
