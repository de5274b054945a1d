/*
 * Passes kind and filters to placements.display and returns its result unchanged.
 */
package com.melvito.android.ui

import com.melvito.android.domain.PlacementDisplay
import com.melvito.android.domain.ProfileFilters

internal suspend fun MemberViewModel.fetchPlacementDisplay(
    kind: String,
    filters: ProfileFilters,
): PlacementDisplay = placements.display(kind, filters)
