/*
 * Bundles the catalogue, a placement history list and a nullable pending attempt.
 */
package com.melvito.android.domain

data class PlacementSnapshot(val catalogue: PlacementCatalogue, val history: List<MemberPlacement>, val pending: PendingPlacement?)
