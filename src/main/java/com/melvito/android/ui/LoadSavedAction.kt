/*
 * Forwards to MemberViewModel.loadSaved and, being suspend, must be called from a coroutine.
 */
package com.melvito.android.ui

suspend fun loadSavedAction(model: MemberViewModel) {
    model.loadSaved()
}
