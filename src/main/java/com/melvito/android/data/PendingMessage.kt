/*
 * Holds an outgoing chat message, with its attachment ids kept as JSON text.
 */
package com.melvito.android.data

data class PendingMessage(val clientId: String, val ownerId: String, val conversationId: String, val text: String, val language: String, val attachmentIdsJson: String = "[]")
