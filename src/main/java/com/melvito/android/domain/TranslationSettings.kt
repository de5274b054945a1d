/*
 * Translation preferences: automatic translation defaults to off, with target language "en".
 */
package com.melvito.android.domain

data class TranslationSettings(
    val automatic: Boolean = false,
    val targetLanguage: String = "en"
)
