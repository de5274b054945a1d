/*
 * Declares the member operations the domain layer calls: session, sign-in, registration and
 * recovery, profiles and discovery, preferences and translation, conversations, introductions,
 * commerce, safety and data requests. Most methods suspend and must run inside a coroutine.
 * pendingVerification and cancelVerification are plain calls.
 */
package com.melvito.android.domain

import com.melvito.android.data.ApiException

import org.json.JSONException

interface MemberRepository {
  /**
   * The result is nullable, so there may be no member to restore.
   */
  suspend fun restoreSession(): Member?
  suspend fun developmentSignIn(): Member
  suspend fun login(email: String, password: String): Member
  /**
   * Returns a VerificationChallenge, not a Member. The Member comes later from verify, using the
   * challenge's id and the code.
   */
  suspend fun register(
    registration: Registration
  ): VerificationChallenge
  /**
   * A non-suspending, nullable lookup of the challenge that is still open.
   */
  fun pendingVerification(): VerificationChallenge?
  suspend fun resendVerification(id: String): VerificationChallenge
  suspend fun verify(challengeId: String, code: String): Member
  fun cancelVerification()
  suspend fun confirmRecovery(email: String, code: String, password: String)
  suspend fun requestRecovery(email: String)
  suspend fun logout()
  suspend fun myProfile(): Profile?
  @Throws(JSONException::class)
  suspend fun features(): MemberFeatures
  suspend fun rewards(): MemberRewards
  suspend fun profile(id: String): Profile
  suspend fun discover(filters: ProfileFilters): List<Profile>
  suspend fun favourites(): List<Profile>
  suspend fun setFavourite(id: String, saved: Boolean)
  suspend fun matchPreferences(): MatchPreferences?
  suspend fun saveMatchPreferences(value: MatchPreferences): MatchPreferences
  suspend fun clearAdvancedRequirements(): MatchPreferences
  suspend fun translationSettings(): TranslationSettings
  suspend fun saveTranslationSettings(
    value: TranslationSettings,
    processingConsent: Boolean
  ): TranslationSettings
  /**
   * automatic defaults to false. The method returns nothing, so callers must reload messages to
   * see the translation.
   */
  suspend fun translateMessage(
    id: String,
    language: String,
    automatic: Boolean = false
  )
  suspend fun saveProfile(draft: ProfileDraft): Profile
  suspend fun submitProfile(): Profile
  suspend fun conversations(): List<Conversation>
  suspend fun messages(conversationId: String): List<Message>
  suspend fun createConversation(profileId: String): String
  suspend fun markRead(conversationId: String)
  /**
   * attachmentIds defaults to an empty list. The caller supplies clientId for the outgoing
   * message.
   */
  suspend fun sendMessage(
    conversationId: String,
    text: String,
    clientId: String,
    attachmentIds: List<String> = emptyList()
  ): Message
  @Throws(ApiException::class)
  suspend fun retryPendingMessages()
  suspend fun activity(kind: String): List<ActivityItem>
  suspend fun acceptIntroduction(id: String)
  suspend fun scheduleAppointment(
    introductionId: String,
    startsAt: String,
    endsAt: String,
    timezone: String
  )
  suspend fun commerce(): CommerceSnapshot
  suspend fun wallet(): Wallet
  suspend fun block(profileId: String)
  suspend fun report(profileId: String, reason: String)
  suspend fun requestExport(): String
  suspend fun requestDeletion()
}
