/*
 * Groups editable profile fields as a data class; when omitted, details defaults to an empty map
 * and visibility and baseline default to null.
 */
package com.melvito.android.domain

data class ProfileDraft(
    val name: String,
    val birthDate: String,
    val province: String,
    val occupation: String,
    val introduction: String,
    val relationshipGoal: String,
    val languages: List<String>,
    val interests: List<String>,
    val termsAccepted: Boolean,
    val details: Map<String, String> = emptyMap(),
    val visibility: ProfileVisibility? = null,
    val baseline: Profile? = null
)
