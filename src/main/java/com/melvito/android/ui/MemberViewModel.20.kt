package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.data.ApiException
import com.melvito.android.domain.GiftRefundRequest
import com.melvito.android.domain.GiftRepository
import com.melvito.android.domain.PlacementRepository
import com.melvito.android.domain.PlacementSnapshot
import com.melvito.android.domain.ReferralRepository
import com.melvito.android.domain.MemberRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
    private val gifts: GiftRepository,
    private val referrals: ReferralRepository,
    private val placements: PlacementRepository,
) : ViewModel() {
    @Suppress("PropertyName")
    internal val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()

    fun quoteGift(giftId: String) = operation {
        val conversationId = _state.value.giftConversationId ?: return@operation
        val quote = gifts.quote(conversationId, giftId)
        // Apply the quote only if the same conversation is still open, so a quote that arrives
        // after switching conversations is dropped.
        _state.update { if (it.giftConversationId == conversationId) it.copy(giftQuote = quote) else it }
    }
    fun dismissGiftQuote() { _state.update { it.copy(giftQuote = null) } }
    fun sendGift(
        recover: Boolean = false,
        termsAccepted: Boolean = false,
    ) = operation {
        val giftId = _state.value.giftId
        sendGiftRequest(
            GiftSendRequest(giftId = giftId, message = _state.value.giftMessage, termsVersion = _state.value.consentedGiftTermsVersion.takeIf { termsAccepted }, clientKey = _state.value.lastGiftKey.takeIf { recover }),
            _state.value.giftConversationId ?: return@operation,
        )
    }
    fun loadGiftRefund(id: String) = operation {
        val snapshot = _state.value.giftSnapshot
        // The receipt must be in the current snapshot and sent by the signed-in member; a missing
        // snapshot or member also fails.
        if (snapshot?.receipts?.any { it.id == id && it.senderId == _state.value.member?.id } != true) error("Only the sender can inspect a gift refund request.")
        val refund = gifts.refundRequest(id)
        _state.update { it.copy(giftRefunds = it.giftRefunds + (id to refund)) }
    }
    fun requestGiftRefund(
        id: String,
        reason: String,
        recover: Boolean = false,
    ) = operation {
        // A blank reason shows a message and makes no request.
        if (reason.isBlank()) {
            _state.update { it.copy(giftSubmissionError = "Enter the expired-product or quality issue first.") }
            return@operation
        }
        val conversationId = _state.value.giftConversationId ?: return@operation
        val snapshot = _state.value.giftSnapshot
        if (snapshot?.receipts?.any { it.id == id && it.senderId == _state.value.member?.id } != true) error("Only the sender can request a gift refund.")
        val active = giftGuidance(_state.value.discovery.count { p -> p.relationship?.status == RelationshipState.Matched })
        // Terms are attached only when guidance is present and refunds are not available while
        // paused; otherwise null.
        val activeTerms = if (active.present && !active.refundAvailableWhilePaused) active.version else null
        // When recovering, the active terms are resent as acknowledged if any apply; otherwise the
        // previously consented version is used.
        val acknowledgedTerms = activeTerms.takeIf { recover } ?: _state.value.consentedGiftTermsVersion
        val request = GiftRefundRequest(
            receiptId = id,
            reason = reason,
            clientKey = UUID.randomUUID().toString(),
            termsVersion = activeTerms,
            refundTermsVersion = acknowledgedTerms,
        )
        val refund = gifts.requestRefund(conversationId, request)
        // After success, the pending refund selection and its reason are cleared.
        _state.update { it.copy(giftRefunds = it.giftRefunds + (id to refund), pendingGiftRefundId = null, pendingRefundReason = "") }
    }
    fun loadReferrals() = operation {
        val summary = referrals.summary()
        _state.update { it.copy(referralSummary = summary) }
    }
    fun loadPlacements() = operation { readPlacements() }
    private suspend fun readPlacements(): PlacementSnapshot? {
        // Without a signed-in member, nothing is fetched.
        val owner = _state.value.member?.id ?: return null
        return try {
            val snapshot = placements.snapshot()
            // Drop the result if the signed-in member changed while loading.
            if (_state.value.member?.id != owner) return null
            _state.update { it.copy(placementSnapshot = snapshot, placementNotAvailable = false) }
            snapshot
        } catch (failure: ApiException) {
            // A 404 means placements are not offered to this member.
            if (failure.status != 404) throw failure
            // Clear any earlier snapshot so it is not shown as current; other statuses are
            // rethrown.
            _state.update { it.copy(placementSnapshot = null, placementNotAvailable = true) }
            null
        }
    }
}
