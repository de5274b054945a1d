/*
 * Pairs a conversation id and Profile with its last message and unread count.
 */
package com.melvito.android.domain

data class Conversation(
    val id: String,
    val profile: Profile,
    val lastMessage: String,
    val unreadCount: Int,
)
