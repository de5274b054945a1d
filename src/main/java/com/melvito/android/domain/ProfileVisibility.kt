/*
 * Three profile visibility flags; a default-constructed instance sets each to true.
 */
package com.melvito.android.domain

data class ProfileVisibility(
    val discoverable: Boolean = true,
    val showAge: Boolean = true,
    val showProvince: Boolean = true,
)
