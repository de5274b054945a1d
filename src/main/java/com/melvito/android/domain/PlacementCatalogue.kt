/*
 * Placement items with an enabled flag, an optional current placement and an optional message.
 */
package com.melvito.android.domain

data class PlacementCatalogue(
    val enabled: Boolean,
    val items: List<PlacementProduct>,
    val current: MemberPlacement?,
    val message: String?,
)
