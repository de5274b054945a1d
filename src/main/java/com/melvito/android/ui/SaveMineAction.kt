/*
 * Adapts MemberViewModel.saveMine into a ProfileDraft callback and passes each draft through
 * unchanged.
 */
package com.melvito.android.ui

import com.melvito.android.domain.ProfileDraft

class SaveMineAction(private val model: MemberViewModel) : (ProfileDraft) -> Unit {
    override fun invoke(draft: ProfileDraft) {
        model.saveMine(draft)
    }
}
