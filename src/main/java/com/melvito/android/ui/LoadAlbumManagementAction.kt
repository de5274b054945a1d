package com.melvito.android.ui

/**
 * Zero-argument callback that only asks the model to load album management.
 */
internal class LoadAlbumManagementAction(
    private val model: MemberViewModel,
) : () -> Unit {
    override fun invoke() {
        model.loadAlbumManagement()
    }
}
