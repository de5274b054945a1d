/*
 * Forwards the given profile id unchanged to MemberViewModel.loadProfile; it must be called from a
 * coroutine.
 */
package com.melvito.android.ui

suspend fun loadProfileAction(model: MemberViewModel, id: String) {
    model.loadProfile(id)
}
