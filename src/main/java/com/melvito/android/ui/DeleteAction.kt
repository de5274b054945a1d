/*
 * Wraps MemberViewModel.delete as a no-argument callback that forwards each call.
 */
package com.melvito.android.ui

class DeleteAction(private val model: MemberViewModel) : () -> Unit {
    override fun invoke() {
        model.delete()
    }
}
