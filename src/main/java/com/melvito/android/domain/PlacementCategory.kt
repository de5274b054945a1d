package com.melvito.android.domain

/**
 * The profile field a category placement targets (province or relationshipGoal) and its value.
 */
data class PlacementCategory(val field: String, val value: String)
