package com.melvito.android.calling

import androidx.core.telecom.CallEndpointCompat
import com.melvito.android.domain.CallCatalogue
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.OwnCallEarningTerms
import com.melvito.android.domain.PaidCallBilling
import com.melvito.android.domain.PaidCallQuote
import io.livekit.android.room.track.VideoTrack

/**
 * Defaults describe the screen before any call: no call, "disconnected", microphone and camera on,
 * no video tracks, zero counters. As a data class, equality covers every field, so a copy with
 * unchanged values equals the previous state.
 *
 * waiting marks an outgoing call not yet answered, current a call opened for review, statusMessage a
 * passing note on the call's status, and reviewedTermsForMedia the billing reviewed before media began.
 */
data class CallUiState(
    val call: MemberCall? = null,
    val partnerName: String = "",
    val sdkState: String = "disconnected",
    val microphoneEnabled: Boolean = true,
    val cameraEnabled: Boolean = true,
    val localVideo: VideoTrack? = null,
    val remoteVideo: VideoTrack? = null,
    val remotePresent: Boolean = false,
    val quality: String = "unknown",
    val audioEndpoint: String = "",
    val endpoints: List<CallEndpointCompat> = emptyList(),
    val error: String? = null,
    val busy: Boolean = false,
    val deviceEnded: Boolean = false,
    val receivedVideoFrames: Long = 0,
    val receivedAudioPackets: Long = 0,
    val offerConversationId: String? = null,
    val catalogue: CallCatalogue? = null,
    val quote: PaidCallQuote? = null,
    val billing: PaidCallBilling? = null,
    val ownEarningTerms: OwnCallEarningTerms? = null,
    val earningTermsUnavailable: Boolean = false,
    val waiting: Boolean = false,
    val current: Boolean = false,
    val statusMessage: String? = null,
    val reviewedTermsForMedia: PaidCallBilling? = null,
)
