package com.melvito.android.ui

/**
 * Attaches an unsent photo of the conversation again, picked from the last unbound list; an id
 * that list no longer holds does nothing.
 */
internal fun MemberViewModel.restoreChatAttachment(photoId: String, conversationId: String) {
    state.value.unboundChat.firstOrNull { it.id == photoId }?.let { addChatAttachment(conversationId, it) }
}
