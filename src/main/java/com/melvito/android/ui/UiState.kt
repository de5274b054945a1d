/*
 * Holds one immutable snapshot of everything the UI shows. A single data class groups member,
 * profile, chat, wallet, scheduling, gift, placement, album and service data with loading and
 * error flags. Every property has a default, so a no-argument construction gives the starting
 * state: restoring is true, every other flag is false, every non-null list and map is empty, and
 * the other optional values are null. Because the class is a data class with only val properties,
 * a new state is made with copy() naming the changed fields. Its equals compares every field, so
 * two snapshots with the same contents count as equal.
 */
package com.melvito.android.ui

import com.melvito.android.domain.ActivityItem
import com.melvito.android.domain.AlbumManagement
import com.melvito.android.domain.AlbumQuote
import com.melvito.android.domain.AlbumRequest
import com.melvito.android.domain.AlbumStatus
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.CommerceSnapshot
import com.melvito.android.domain.Conversation
import com.melvito.android.domain.DisplayedPlacement
import com.melvito.android.domain.EarningsSnapshot
import com.melvito.android.domain.GiftQuote
import com.melvito.android.domain.GiftRefundRequest
import com.melvito.android.domain.GiftSnapshot
import com.melvito.android.domain.MatchPreferences
import com.melvito.android.domain.MediaConfiguration
import com.melvito.android.domain.Member
import com.melvito.android.domain.MemberAppointment
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.MemberFeatures
import com.melvito.android.domain.MemberMedia
import com.melvito.android.domain.MemberRewards
import com.melvito.android.domain.MemberServices
import com.melvito.android.domain.Message
import com.melvito.android.domain.PayoutQuote
import com.melvito.android.domain.PendingAlbumAction
import com.melvito.android.domain.PendingServiceAction
import com.melvito.android.domain.PlacementQuote
import com.melvito.android.domain.PlacementSnapshot
import com.melvito.android.domain.Profile
import com.melvito.android.domain.ProfileFilters
import com.melvito.android.domain.ReferralSummary
import com.melvito.android.domain.ServiceDetail
import com.melvito.android.domain.SharedSlots
import com.melvito.android.domain.TranslationSettings
import com.melvito.android.domain.VerificationChallenge
import com.melvito.android.domain.Wallet

/**
 * The flags vary independently, and nothing in this class ties them together. For example, busy,
 * sending, profileLoading, serviceLoading and serviceMutationBusy are separate Booleans, so two of
 * them can be true at once. The lists availability and callHistory default to null rather than to
 * an empty list, so null and an empty list are different values for them; the other lists cannot
 * make that distinction. The collections are typed as read-only List and Map, with the maps keyed
 * by String. Changing one entry through this type therefore means building a new collection and
 * passing it to copy().
 */
data class UiState(
    val restoring: Boolean = true, val member: Member? = null, val busy: Boolean = false,
    val error: String? = null, val profiles: List<Profile> = emptyList(), val saved: List<Profile> = emptyList(),
    val conversations: List<Conversation> = emptyList(), val profile: Profile? = null, val mine: Profile? = null,
    val messages: List<Message> = emptyList(), val wallet: Wallet? = null, val activity: List<ActivityItem> = emptyList(),
    val filters: ProfileFilters = ProfileFilters(), val composer: String = "", val sending: Boolean = false,
    val profileLoading: Boolean = false, val challenge: VerificationChallenge? = null, val commerce: CommerceSnapshot? = null,
    val realtimeConnected: Boolean = false, val typingUntil: Long = 0L, val photos: List<MemberMedia> = emptyList(),
    val albumRequests: List<AlbumRequest> = emptyList(), val profilePhotos: List<MemberMedia> = emptyList(),
    val authNotice: Int? = null, val matchPreferences: MatchPreferences? = null,
    val albumPeople: Map<String, String> = emptyMap(),
    val appointments: List<MemberAppointment> = emptyList(), val availability: List<AvailabilityWindow>? = null,
    val sharedSlots: SharedSlots? = null, val slotsQuery: String? = null,
    val rewards: MemberRewards? = null, val giftSnapshot: GiftSnapshot? = null,
    val giftQuote: GiftQuote? = null, val giftConversationId: String? = null,
    val referralSummary: ReferralSummary? = null, val giftRefunds: Map<String, GiftRefundRequest> = emptyMap(),
    val composerConversationId: String? = null,
    val chatAttachments: Map<String, List<MemberMedia>> = emptyMap(),
    val unboundChat: List<MemberMedia> = emptyList(),
    val earnings: EarningsSnapshot? = null, val payoutQuote: PayoutQuote? = null,
    val callHistory: List<MemberCall>? = null,
    val translationSettings: TranslationSettings? = null,
    val mediaConfiguration: MediaConfiguration? = null,
    val features: MemberFeatures? = null,
    val placements: PlacementSnapshot? = null,
    val placementQuote: PlacementQuote? = null,
    val paidProfiles: Map<String, List<DisplayedPlacement>> = emptyMap(),
    val paidProfilesEnabled: Boolean = false,
    val paidProfilesUnavailable: Boolean = false,
    val placementsUnavailable: Boolean = false,
    val placementOnlineConsent: Boolean = false,
    val placementOnlineLeaseExpiresAt: String? = null,
    val albums: AlbumManagement? = null,
    val albumStatuses: Map<String, AlbumStatus> = emptyMap(),
    val albumQuote: AlbumQuote? = null,
    val albumsUnavailable: Boolean = false,
    val pendingAlbumAction: PendingAlbumAction? = null,
    val services: MemberServices? = null,
    val servicesUnavailable: Boolean = false,
    val serviceDetail: ServiceDetail? = null,
    val serviceReply: String = "",
    val serviceCaseId: String? = null,
    val pendingServiceAction: PendingServiceAction? = null,
    val serviceLoading: Boolean = false,
    val serviceMutationBusy: Boolean = false
)
