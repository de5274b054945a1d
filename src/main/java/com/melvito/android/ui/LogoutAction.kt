package com.melvito.android.ui

/**
 * Internal, so the settings screen can use it as its logout callback.
 */
internal class LogoutAction(private val model: MemberViewModel) : () -> Unit {
    override fun invoke() {
        model.logout()
    }
}
