/*
 * Forwards to MemberViewModel.loadMine and, being suspend, must be called from a coroutine.
 */
package com.melvito.android.ui

suspend fun loadMineAction(model: MemberViewModel) {
    model.loadMine()
}
