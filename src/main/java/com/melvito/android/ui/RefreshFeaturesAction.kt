/*
 * Adapts a member view model into a no-argument callback that calls refreshFeatures when invoked.
 */
package com.melvito.android.ui

internal class RefreshFeaturesAction(
    private val viewModel: MemberViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshFeatures()
    }
}
