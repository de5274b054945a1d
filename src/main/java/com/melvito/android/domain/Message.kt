/*
 * Holds one chat message with its media, read time, detected language and an optional translation
 * with its own language and status.
 */
package com.melvito.android.domain

data class Message(
    val id: String,
    val senderId: String,
    val text: String,
    val createdAt: String,
    val readAt: String?,
    val clientId: String,
    val translatedText: String?,
    val translationStatus: String?,
    val attachments: List<MemberMedia> = emptyList(),
    val language: String? = null,
    val translationLanguage: String? = null,
)
