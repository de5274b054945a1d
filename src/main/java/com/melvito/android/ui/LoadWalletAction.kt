/*
 * Forwards to MemberViewModel.loadWallet and, being suspend, must be called from a coroutine.
 */
package com.melvito.android.ui

suspend fun loadWalletAction(model: MemberViewModel) {
    model.loadWallet()
}
