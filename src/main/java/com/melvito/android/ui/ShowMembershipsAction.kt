/*
 * Adapts a member view model into a no-argument callback that calls showMemberships when invoked.
 */
package com.melvito.android.ui

internal class ShowMembershipsAction(
    private val viewModel: MemberViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showMemberships()
    }
}
