package com.melvito.android.ui

/**
 * Private, so only code in this file can use it as a logout callback.
 */
private class LogoutAction(private val model: MemberViewModel) : () -> Unit {
    override fun invoke() {
        model.logout()
    }
}
