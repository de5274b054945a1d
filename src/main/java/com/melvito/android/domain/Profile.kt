/*
 * Holds one profile as an immutable data class, so changes go through copy() and equality compares
 * every field.
 */
package com.melvito.android.domain

/**
 * The last five properties have defaults, so callers may omit them, while age and
 * compatibilityScore are nullable.
 */
data class Profile(
    val id: String,
    val name: String,
    val age: Int?,
    val province: String,
    val occupation: String,
    val introduction: String,
    val relationshipGoal: String,
    val languages: List<String>,
    val interests: List<String>,
    val photoUrl: String,
    val status: String,
    val verification: Verification,
    val isFavourite: Boolean,
    val compatibilityScore: Int?,
    val compatibilityReasons: List<String>,
    val synthetic: Boolean,
    val birthDate: String = "",
    val termsAccepted: Boolean = false,
    val completion: Int = 0,
    val details: Map<String, String> = emptyMap(),
    val visibility: ProfileVisibility = ProfileVisibility()
)
