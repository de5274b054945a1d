/*
 * Holds one message's text, author and display name, tied to its case through caseId.
 */
package com.melvito.android.domain

data class ServiceMessage(
    val id: String,
    val caseId: String,
    val author: String,
    val authorDisplayName: String,
    val text: String,
    val createdAt: String,
)
