/*
 * Forwards to MemberViewModel.loadCommerce and, being suspend, must be called from a coroutine.
 */
package com.melvito.android.ui

suspend fun loadCommerceAction(model: MemberViewModel) {
    model.loadCommerce()
}
