/*
 * Holds one introduction choice with separate acceptance flags for each side.
 */
package com.melvito.android.domain

data class AppointmentIntroductionChoice(
    val id: String,
    val profileId: String,
    val name: String,
    val acceptedByMe: Boolean,
    val acceptedByOther: Boolean,
    val status: String
)
