/*
 * Match filters default to ages 18 to 99, with no selections or deal-breakers.
 */
package com.melvito.android.domain

data class MatchPreferences(
    val ageMin: Int = 18,
    val ageMax: Int = 99,
    val selections: Map<String, List<String>> = emptyMap(),
    val dealBreakers: Set<String> = emptySet()
)
