/*
 * Wraps MemberViewModel.export as a no-argument callback, so each call triggers one export.
 */
package com.melvito.android.ui

class ExportAction(private val model: MemberViewModel) : () -> Unit {
    override fun invoke() {
        model.export()
    }
}
