/*
 * Value-compared pair of an enabled flag and the placements to display.
 */
package com.melvito.android.domain

data class PlacementDisplay(
    val enabled: Boolean,
    val items: List<DisplayedPlacement>,
)
