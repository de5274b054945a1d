/*
 * Forwards to MemberViewModel.loadConversations and, being suspend, must be called from a
 * coroutine.
 */
package com.melvito.android.ui

suspend fun loadConversationsAction(model: MemberViewModel) {
    model.loadConversations()
}
