/*
 * Adapts MemberViewModel.submitMine into a ProfileDraft callback and passes each draft through
 * unchanged.
 */
package com.melvito.android.ui

import com.melvito.android.domain.ProfileDraft

class SubmitMineAction(private val model: MemberViewModel) : (ProfileDraft) -> Unit {
    override fun invoke(draft: ProfileDraft) {
        model.submitMine(draft)
    }
}
