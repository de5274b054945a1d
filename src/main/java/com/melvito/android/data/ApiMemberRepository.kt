/*
 * Implements the member repository against a JSON HTTP API. Each operation builds a request
 * through the ApiClient, and top-level parser functions turn the responses into domain objects.
 * The class keeps several local stores in step with the server: the credential store holds the
 * signed-in session, a separate session store holds a pending sign-up verification, and the
 * profile cache, the message outbox and the preferences are cleared on sign-out or deletion.
 * Outgoing messages are written to the outbox before they are posted, and they are removed once
 * the post succeeds or fails in a way that is final. Other failures are left in the outbox, and
 * the injected callback is asked to schedule a retry later.
 */
package com.melvito.android.data

import com.melvito.android.domain.ActivityItem
import com.melvito.android.domain.Boost
import com.melvito.android.domain.CommerceSnapshot
import com.melvito.android.domain.Conversation
import com.melvito.android.domain.Entitlement
import com.melvito.android.domain.MatchPreferences
import com.melvito.android.domain.Member
import com.melvito.android.domain.MemberFeatures
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberRewards
import com.melvito.android.domain.Message
import com.melvito.android.domain.Product
import com.melvito.android.domain.Profile
import com.melvito.android.domain.ProfileDraft
import com.melvito.android.domain.ProfileFilters
import com.melvito.android.domain.Purchase
import com.melvito.android.domain.ReferralRecord
import com.melvito.android.domain.Registration
import com.melvito.android.domain.SubscriptionRecord
import com.melvito.android.domain.TranslationSettings
import com.melvito.android.domain.VerificationChallenge
import com.melvito.android.domain.Wallet
import com.melvito.android.domain.outgoingMessageLanguage

import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONArray
import org.json.JSONObject
import com.melvito.android.domain.ActiveMemberBenefit
import com.melvito.android.domain.EarningsCurrencyBalance
import com.melvito.android.domain.ProviderMembership
import com.melvito.android.domain.advancedPreferenceKeys
import com.melvito.android.domain.ProfileVisibility
import com.melvito.android.domain.Verification

/**
 * The credential store decides whether a member is signed in. The pendingVerification store only
 * holds the id of an unfinished registration. The scheduleRetry callback is invoked whenever a
 * queued message must be tried again later.
 */
class ApiMemberRepository(
    internal val api: ApiClient,
    private val credentials: CredentialStore,
    private val profileCache: ProfileCacheDao,
    private val preferences: PreferencesRepository,
    private val outbox: MessageOutboxDao,
    private val pendingVerification: SessionStore,
    private val scheduleRetry: () -> Unit
) : MemberRepository {
    /**
     * Only the challenge id survives a restart. Any code returned at registration is not kept, so
     * the resumed challenge carries null.
     */
    override fun pendingVerification(): VerificationChallenge? = pendingVerification.readToken()?.let { VerificationChallenge(it, null) }

    override fun cancelVerification() { pendingVerification.clear() }

    override suspend fun restoreSession(): Member? {
        // Without a stored token no request is made and the session counts as signed out.
        if (credentials.readToken() == null) return null
        return try {
            val member = api.obj("GET", "auth/me")
            Member(
                member.getString("id"),
                member.getString("name"),
                member.optString("email"),
                member.optString("role", "member")
            )
        } catch (error: ApiException) {
            // A 401 means the stored token is no longer accepted, so the result is "no session".
            // Any other API error still propagates to the caller.
            if (error.status == 401) null else throw error
        }
    }

    /**
     * Always throws an IllegalStateException through error(), so this path can never produce a
     * member.
     */
    override suspend fun developmentSignIn(): Member =
        error("Development authentication is disabled")

    override suspend fun register(registration: Registration): VerificationChallenge {
        val response = api.obj("POST", "auth/register", JSONObject()
            .put("name", registration.name)
            .put("email", registration.email)
            .put("password", registration.password)
            .put("birthDate", registration.birthDate)
            .put("termsAccepted", registration.termsAccepted)
            .put("marketingConsent", registration.marketingConsent)
            .put("locale", registration.locale))
        // getString throws if the response has no verificationId, so nothing is stored in that
        // case.
        val challenge = response.getString("verificationId")
        // Persisting the verification id lets pendingVerification() offer the challenge again
        // after the app restarts.
        pendingVerification.writeSession(StoredSession(challenge))
        return VerificationChallenge(challenge, response.nullableString("developmentCode"))
    }

    override suspend fun verify(challengeId: String, code: String): Member {
        val response = api.obj("POST", "auth/verify", JSONObject().put("verificationId", challengeId).put("code", code))
        return acceptSession(response)
    }

    override suspend fun login(email: String, password: String): Member {
        val response = api.obj("POST", "auth/login", JSONObject().put("email", email).put("password", password))
        return acceptSession(response)
    }

    override suspend fun requestRecovery(email: String) {
        api.obj("POST", "auth/password-reset/request", JSONObject().put("email", email))
    }

    override suspend fun confirmRecovery(email: String, code: String, password: String) {
        api.obj("POST", "auth/password-reset/confirm", JSONObject().put("email", email).put("code", code).put("password", password))
    }

    /**
     * The same id is returned, so the caller keeps using the original challenge; only the optional
     * code changes.
     */
    override suspend fun resendVerification(id: String): VerificationChallenge {
        val response = api.obj("POST", "auth/resend", JSONObject().put("verificationId", id))
        return VerificationChallenge(id, response.nullableString("developmentCode"))
    }

    /**
     * Shared by verify and login. The session is written first and the pending challenge is
     * cleared afterwards, so a finished sign-up cannot be resumed again.
     */
    private fun acceptSession(response: JSONObject): Member {
        val member = response.getJSONObject("member")
        val token = response.getString("token")
        credentials.writeSession(StoredSession(
            token = token,
            refreshToken = response.nullableString("refreshToken"),
            expiresAt = response.nullableString("expiresAt"),
            memberId = member.getString("id")
        ))
        pendingVerification.clear()
        return Member(
            member.getString("id"),
            member.optString("name"),
            member.optString("email"),
            member.optString("role")
        )
    }

    /**
     * Local state is wiped even when the server call fails. A CancellationException is rethrown so
     * that coroutine cancellation still works, while every other exception is swallowed.
     */
    override suspend fun logout() {
        try { api.obj("POST", "auth/logout") } catch (exception: CancellationException) { throw exception } catch (ignored: Exception) {}
        credentials.clear()
        pendingVerification.clear()
        profileCache.clear()
        outbox.clear()
        preferences.clear()
    }

    override suspend fun discover(filters: ProfileFilters): List<Profile> {
        // The advanced filters are added with map plus, so an advanced key with the same name as a
        // base key (for example "goal") replaces the base value.
        val parameters = mapOf(
            "q" to filters.query,
            "province" to filters.province,
            "language" to filters.language,
            "goal" to filters.goal,
            "minAge" to filters.minAge.toString(),
            "maxAge" to filters.maxAge.toString()
        ) + filters.advanced
        val profiles = api.list("profiles", parameters).objects()
        // The whole cache is replaced with the raw JSON of each result and the time it was
        // fetched, so profiles from an earlier search are dropped.
        profileCache.replace(profiles.map { CachedProfile(it.getString("id"), it.toString(), System.currentTimeMillis()) })
        return profiles.map { profileFromJson(it) }
    }

    override suspend fun features(): MemberFeatures = featuresFromJson(api.obj("GET", "me/features"))

    override suspend fun clearAdvancedRequirements(): MatchPreferences {
        // The current preferences are read first so the age range and the non-advanced
        // deal-breakers can be sent back unchanged. This costs two requests.
        val current = matchPreferences()
        return preferencesFromJson(api.obj(
            "PATCH",
            "me/preferences",
            clearAdvancedRequirementsPayload(current)
        ))
    }

    override suspend fun profile(id: String): Profile = profileFromJson(api.obj("GET", "profiles/$id"))
    override suspend fun myProfile(): Profile = profileFromJson(api.obj("GET", "me/profile"))

    override suspend fun saveProfile(draft: ProfileDraft): Profile {
        val patch = profilePatch(draft)
        // An empty patch means nothing changed. In that case the current profile is fetched
        // instead of sending an empty PATCH.
        return if (patch.length() == 0) myProfile() else profileFromJson(api.obj("PATCH", "me/profile", patch))
    }

    override suspend fun matchPreferences(): MatchPreferences = preferencesFromJson(api.obj("GET", "me/preferences"))

    override suspend fun saveMatchPreferences(value: MatchPreferences): MatchPreferences {
        val payload = JSONObject()
            .put("ageMin", value.ageMin)
            .put("ageMax", value.ageMax)
            .put("dealBreakers", JSONArray(value.dealBreakers.toList()))
        // Each selection category becomes its own top-level key, such as "smoking", holding an
        // array of the chosen values.
        value.selections.forEach { (category, attributes) ->
            payload.put(category, JSONArray(attributes))
        }
        return preferencesFromJson(api.obj("PATCH", "me/preferences", payload))
    }

    override suspend fun submitProfile(): Profile = profileFromJson(api.obj("POST", "me/profile/submit"))

    override suspend fun favourites(): List<Profile> = api.list("me/favourites").objects().map { profileFromJson(it) }

    override suspend fun setFavourite(id: String, saved: Boolean) {
        // Saving posts the profile id, while unsaving deletes by id in the path.
        if (saved) api.obj("POST", "me/favourites", JSONObject().put("profileId", id))
        else api.obj("DELETE", "me/favourites/$id")
    }

    override suspend fun conversations(): List<Conversation> = api.list("conversations").objects().map {
        // A conversation without a lastMessage gets an empty preview, and a missing unreadCount
        // reads as 0.
        Conversation(it.getString("id"), profileFromJson(it.getJSONObject("profile")), it.optJSONObject("lastMessage")?.optString("text").orEmpty(), it.optInt("unreadCount"))
    }

    override suspend fun createConversation(profileId: String): String =
        api.obj("POST", "conversations", JSONObject().put("profileId", profileId)).getString("id")

    override suspend fun messages(conversationId: String): List<Message> =
        api.list("conversations/$conversationId/messages").objects().map { messageFromJson(it) }

    override suspend fun sendMessage(
        conversationId: String, text: String, clientId: String, attachmentIds: List<String>
    ): Message {
        // This is checked before anything is queued. For example, ["a","a"] is rejected as a
        // duplicate, and five ids are rejected for size; both throw an IllegalArgumentException.
        require(attachmentIds.size <= 4 && attachmentIds.distinct().size == attachmentIds.size) {
            "Attach up to four different photos."
        }
        // The signed-in member as stored on the device, so a message can be queued while offline.
        val ownerId = credentials.readSession()?.memberId ?: myProfile().id
        val attachmentsJson = JSONArray(attachmentIds).toString()
        // A queued message with the same conversation, text and attachment list is reused, along
        // with its clientId, instead of queuing a second copy. This happens when the member
        // presses send again after a failure.
        val pending = outbox.pending(ownerId).firstOrNull {
            it.conversationId == conversationId && it.text == text && it.attachmentIdsJson == attachmentsJson
        } ?: PendingMessage(
            clientId, ownerId, conversationId, text,
            outgoingMessageLanguage(text, Locale.getDefault().language),
            attachmentsJson
        )
        // The message is written to the outbox before the network call, so a crash or failure
        // during the post still leaves it queued.
        outbox.insert(pending)
        return try {
            postPending(pending)
        } catch (error: ApiException) {
            // Client errors for the same signed-in member are final: drop the message instead of retrying.
            val stillAuthenticated = credentials.readSession()?.memberId == pending.ownerId
            if (stillAuthenticated && error.status in 400..499
                && error.code != "session_changed"
            ) {
                outbox.remove(pending.clientId)
                throw error
            }
            // This branch covers server errors, 401s and 4xx errors after the signed-in member
            // changed. The message stays queued, a retry is scheduled, and the error still reaches
            // the caller.
            scheduleRetry()
            throw error
        } catch (error: IOException) {
            // A network failure keeps the message queued for the scheduled retry.
            scheduleRetry()
            throw error
        }
    }

    private suspend fun postPending(pending: PendingMessage): Message {
        val payload = JSONObject().put("text", pending.text).put("clientId", pending.clientId).put("language", pending.language)
        // The attachment list is stored as JSON text. It is re-parsed here and only sent when it
        // has at least one id, so a message without photos carries no attachmentIds key.
        JSONArray(pending.attachmentIdsJson).takeIf { it.length() > 0 }?.let { payload.put("attachmentIds", it) }
        // The queued owner id is passed along with the request rather than read from the current
        // session.
        val message = messageFromJson(api.obj(
            "POST", "conversations/${pending.conversationId}/messages", payload,
            pending.ownerId
        ))
        // The message leaves the outbox only after the server reply has been parsed. If parsing
        // throws, it stays queued.
        outbox.remove(pending.clientId)
        return message
    }

    override suspend fun retryPendingMessages() {
        // The owner comes from the server, so this needs a valid session. Only messages queued by
        // that member are retried.
        val ownerId = myProfile().id
        outbox.pending(ownerId).forEach { pending ->
            try {
                postPending(pending)
            } catch (error: ApiException) {
                val stillAuthenticated = credentials.readSession()?.memberId == pending.ownerId
                // Final client errors drop the message and the loop continues. Any other error is
                // rethrown, which stops the loop and leaves the remaining messages queued.
                if (stillAuthenticated && error.status in 400..499
                    && error.code != "session_changed"
                ) outbox.remove(pending.clientId) else throw error
            }
        }
    }

    override suspend fun markRead(conversationId: String) {
        api.obj("POST", "conversations/$conversationId/read")
    }

    override suspend fun translateMessage(id: String, language: String, automatic: Boolean) {
        val body = JSONObject().put("targetLanguage", language)
        // The automatic flag is only added when true, so a manual request sends just the target
        // language.
        if (automatic) body.put("automatic", true)
        api.obj("POST", "messages/$id/translation", body)
    }

    override suspend fun translationSettings(): TranslationSettings =
        translationSettingsFromJson(api.obj("GET", "me/translation-settings"))

    override suspend fun saveTranslationSettings(
        value: TranslationSettings,
        processingConsent: Boolean
    ): TranslationSettings {
        // Both checks must pass before any request. For example, target "th" with automatic on and
        // no consent throws. A language other than "en" or "th" also throws, with the same consent
        // message.
        require(value.targetLanguage in listOf("en", "th") &&
            (!value.automatic || processingConsent)
        ) { "Explicit processing consent is required for automatic translation." }
        return translationSettingsFromJson(api.obj(
            "PATCH",
            "me/translation-settings",
            JSONObject()
                .put("automatic", value.automatic)
                .put("targetLanguage", value.targetLanguage)
                .apply { if (value.automatic) put("processingConsent", true) }
        ))
    }

    override suspend fun wallet(): Wallet = walletFromJson(api.obj("GET", "me/wallet"))

    /**
     * The three fetches run concurrently inside coroutineScope, so if one fails the others are
     * cancelled and the whole call fails.
     */
    override suspend fun rewards(): MemberRewards = coroutineScope {
        val referralJob = async { fetchReferrals() }
        val subscriptionJob = async { fetchSubscriptions() }
        val providerJob = async { fetchProviderMemberships() }
        val referrals = referralJob.await()
        val subscriptions = subscriptionJob.await()
        MemberRewards(
            enabled = referrals.optBoolean("enabled"),
            sandbox = subscriptions.optBoolean("sandbox", false),
            referrals = referrals.optJSONArray("items")?.objects()?.map {
                ReferralRecord(it.getString("id"), it.getString("status"),
                    it.optLong("promotionalRewardCredits"), it.getString("createdAt"))
            }.orEmpty(),
            subscriptions = subscriptions.optJSONArray("items")?.objects()?.map {
                SubscriptionRecord(
                    it.getString("id"), it.getString("productName"), it.getString("status"),
                    it.getString("periodStart"), it.getString("periodEnd"),
                    it.optBoolean("active"), it.optBoolean("autoRenew"), it.optBoolean("refundEligible")
                )
            }.orEmpty(),
            providerMemberships = providerJob.await()
        )
    }

    /**
     * The four commerce fetches run in parallel. The snapshot is only built after all have
     * succeeded, and a failure in any one cancels the rest.
     */
    override suspend fun commerce(): CommerceSnapshot = coroutineScope {
        val catalogueJob = async { fetchCatalogue() }
        val entitlementJob = async { fetchEntitlements() }
        val purchasesJob = async { fetchPurchases() }
        val boostsJob = async { fetchBoosts() }
        val catalogue = catalogueJob.await()
        val entitlements = entitlementJob.await()
        val purchases = purchasesJob.await()
        val boosts = boostsJob.await()
        CommerceSnapshot(
            enabled = catalogue.optBoolean("enabled"),
            sandbox = catalogue.optBoolean("sandbox"),
            products = catalogue.optJSONArray("products")?.objects()?.map { item ->
                val reason = item.optString("eligibilityReason").takeIf {
                    // A blank reason, or the text "null" produced by a JSON null, becomes no
                    // reason at all.
                    it.isNotBlank() && it != "null"
                }
                Product(
                    item.getString("id"), item.getString("name"), item.optString("kind"),
                    item.getLong("priceMinor"), item.getString("currency"),
                    item.optLong("spendingCredits"), item.optLong("promotionalCredits"),
                    item.optJSONArray("entitlements")?.strings().orEmpty(), item.optBoolean("active"),
                    item.optBoolean("eligible"), reason
                )
            }.orEmpty(),
            entitlements = entitlements.optJSONArray("items")?.objects()?.map {
                Entitlement(it.getString("id"), it.getString("capability"),
                    it.optString("startsAt"), it.optString("expiresAt"), it.optBoolean("active"))
            }.orEmpty(),
            purchases = purchases.objects().map {
                Purchase(it.getString("id"), it.getString("productName"), it.getString("status"),
                    it.getLong("priceMinor"), it.getString("currency"), it.getString("createdAt"))
            },
            boosts = boosts.optJSONArray("items")?.objects()?.map {
                Boost(it.getString("id"), it.getString("label"), it.getString("status"),
                    it.getString("startsAt"), it.getString("expiresAt"),
                    it.optBoolean("paidPlacement"))
            }.orEmpty()
        )
    }

    /**
     * The kind is used as the path segment under "me/" and as the fallback title, so it must match
     * a server collection name.
     */
    override suspend fun activity(kind: String): List<ActivityItem> =
        api.list("me/$kind").objects().map {
            val startsAt = it.optString("startsAt")
            // A start time is shown in the device zone, for example as a weekday, day, month and
            // 24-hour time, followed by the zone id. Without a start time, the detail falls back
            // to body, then note, then message.
            val detail = if (startsAt.isNotBlank()) {
                try {
                    DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.getDefault())
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.parse(startsAt)) +
                        " · ${ZoneId.systemDefault().id}"
                } catch (exception: Exception) {
                    // An unparseable timestamp is shown as received instead of failing the whole
                    // list.
                    startsAt
                }
            } else it.optString("body", it.optString("note", it.optString("message")))
            val id = it.optString("id")
            ActivityItem(
                id,
                it.optString("title", it.optJSONObject("profile")?.optString("name") ?: it.optString("type", kind)),
                detail, it.optString("status"),
                kind == "introductions" && canAcceptIntroduction(it),
                kind == "introductions" && it.optString("status") == "accepted"
            )
        }

    override suspend fun acceptIntroduction(id: String) {
        api.obj("POST", "me/introductions/$id/accept")
    }

    override suspend fun scheduleAppointment(
        introductionId: String,
        startsAt: String,
        endsAt: String,
        timezone: String
    ) {
        // The times and zone are passed through exactly as given; no parsing or validation happens
        // here.
        api.obj(
            "POST", "me/appointments",
            JSONObject().put("introductionId", introductionId).put("startsAt", startsAt)
                .put("endsAt", endsAt).put("timezone", timezone)
        )
    }

    override suspend fun block(profileId: String) {
        api.obj("POST", "me/blocks", JSONObject().put("profileId", profileId))
        // The whole profile cache is dropped so the blocked profile cannot reappear from cached
        // results.
        profileCache.clear()
    }

    override suspend fun report(profileId: String, reason: String) {
        api.obj("POST", "reports", JSONObject().put("profileId", profileId).put("reason", reason))
    }

    override suspend fun requestDeletion() {
        // The server must accept the request before local data is cleared. If the call throws, the
        // session and caches stay as they were.
        api.obj("POST", "me/deletion", JSONObject().put("confirmation", "DELETE"))
        credentials.clear()
        profileCache.clear()
        outbox.clear()
        preferences.clear()
    }

    /**
     * Returns the export as raw JSON text, unparsed.
     */
    override suspend fun requestExport(): String = api.obj("GET", "me/export").toString()

}

/**
 * An introduction can be accepted only while it is "proposed" and not yet accepted by this member.
 * "acceptedByMe" wins, and "memberAccepted" is consulted only when it is absent. For example,
 * proposed with memberAccepted true and no acceptedByMe gives false.
 */
internal fun canAcceptIntroduction(j: JSONObject) =
    j.optString("status") == "proposed" &&
        !j.optBoolean("acceptedByMe", j.optBoolean("memberAccepted"))

/**
 * Builds the JSON body for a profile PATCH. An empty result tells saveProfile that nothing
 * changed.
 */
internal fun profilePatch(draft: ProfileDraft): JSONObject {
    val baseline = draft.baseline
    val patch = JSONObject()
    // Without a baseline every field is sent; otherwise only the ones that differ.
    fun changed(name: String, value: Any?, previous: Any?) {
        if (baseline == null || value != previous) {
            // Lists are wrapped in a JSONArray, so languages and interests are sent as arrays.
            // Other values are put as they are.
            patch.put(name, if (value is List<*>) JSONArray(value) else value)
        }
    }
    changed("name", draft.name, baseline?.name)
    changed("birthDate", draft.birthDate, baseline?.birthDate)
    changed("province", draft.province, baseline?.province)
    changed("occupation", draft.occupation, baseline?.occupation)
    changed("introduction", draft.introduction, baseline?.introduction)
    changed("relationshipGoal", draft.relationshipGoal, baseline?.relationshipGoal)
    changed("languages", draft.languages, baseline?.languages)
    changed("interests", draft.interests, baseline?.interests)
    // Terms can only be sent as accepted, and only once. The patch never contains termsAccepted
    // false.
    if (draft.termsAccepted && baseline?.termsAccepted != true) patch.put("termsAccepted", true)
    // A missing baseline detail counts as "", so a blank draft detail with no previous value is
    // not sent. For example, a baseline with no "heightCm" and a draft heightCm of "" produces no
    // details key.
    val changedDetails = draft.details.filter { (key, value) ->
        baseline == null || value != baseline.details[key].orEmpty()
    }
    if (changedDetails.isNotEmpty()) patch.put("details", JSONObject().also {
        for ((key, value) in changedDetails) {
            // A blank height clears the value; anything else must be a whole number.
            it.put(key, if (key == "heightCm") value.takeIf { v -> v.isNotBlank() }?.toInt() ?: JSONObject.NULL else value)
        }
    })
    // Only visibility flags that changed are sent, and the visibility object is left out when none
    // differ. A null draft visibility sends nothing.
    draft.visibility?.let { visibility ->
        val current = JSONObject()
        if (baseline == null || visibility.discoverable != baseline.visibility.discoverable) {
            current.put("discoverable", visibility.discoverable)
        }
        if (baseline == null || visibility.showAge != baseline.visibility.showAge) {
            current.put("showAge", visibility.showAge)
        }
        if (baseline == null || visibility.showProvince != baseline.visibility.showProvince) {
            current.put("showProvince", visibility.showProvince)
        }
        if (current.length() > 0) patch.put("visibility", current)
    }
    return patch
}

/**
 * Missing keys fall back to empty strings, false, 0 or empty lists, so partial profile payloads
 * still parse.
 */
internal fun profileFromJson(p: JSONObject): Profile {
    val v = p.optJSONObject("verification") ?: JSONObject()
    val c = p.optJSONObject("compatibility")
    val d = p.optJSONObject("details")
    val visibility = p.optJSONObject("visibility")
    return Profile(
        id = p.optString("id"), name = p.optString("name"),
        age = if (p.has("age") && !p.isNull("age")) p.getInt("age") else null,
        province = p.optString("province"), occupation = p.optString("occupation"),
        introduction = p.optString("introduction"), relationshipGoal = p.optString("relationshipGoal"),
        languages = p.optJSONArray("languages")?.strings().orEmpty(),
        interests = p.optJSONArray("interests")?.strings().orEmpty(),
        photoUrl = p.optString("photoUrl"), status = p.optString("status"),
        verification = Verification(
            v.optBoolean("phone"), v.optBoolean("identity"), v.optBoolean("video"), v.optBoolean("matchmaker")
        ),
        isFavourite = p.optBoolean("isFavourite"),
        compatibilityScore = c?.takeIf { it.has("score") }?.optInt("score"),
        compatibilityReasons = c?.optJSONArray("reasons")?.strings().orEmpty(),
        synthetic = p.optBoolean("synthetic"),
        birthDate = p.optString("birthDate"),
        termsAccepted = p.optString("termsAcceptedAt").let { it.isNotBlank() && it != "null" },
        completion = p.optInt("completion"), details = d?.keys()?.asSequence()
            ?.mapNotNull { key -> d.nullableString(key)?.let { key to it } }?.toMap().orEmpty(),
        visibility = ProfileVisibility(
            discoverable = visibility?.optBoolean("discoverable", true) ?: true,
            showAge = visibility?.optBoolean("showAge", true) ?: true,
            showProvince = visibility?.optBoolean("showProvince", true) ?: true
        )
    )
}

/**
 * Missing ages default to 18 and 99. Every listed category is always present in selections, as an
 * empty list if the server omitted it.
 */
internal fun preferencesFromJson(p: JSONObject) = MatchPreferences(
    ageMin = p.optInt("ageMin", 18),
    ageMax = p.optInt("ageMax", 99),
    selections = listOf(
        "provinces", "languages", "relationshipGoals", "education", "smoking",
        "drinking", "children", "wantsChildren"
    ).associateWith { p.optJSONArray(it)?.strings().orEmpty() },
    dealBreakers = p.optJSONArray("dealBreakers")?.strings()?.toSet().orEmpty()
)

internal fun messageFromJson(m: JSONObject): Message {
    val translation = m.optJSONObject("translation")
    return Message(
        id = m.optString("id"), senderId = m.optString("senderId"),
        text = m.optString("text"), createdAt = m.optString("createdAt"),
        readAt = m.optString("readAt").takeIf { it.isNotBlank() && it != "null" },
        clientId = m.optString("clientId"),
        translatedText = translation?.optString("text")?.takeIf { it.isNotBlank() && it != "null" },
        translationStatus = translation?.optString("status"),
        attachments = m.optJSONArray("attachments")?.objects()?.map { mediaFromJson(it) }.orEmpty(),
        language = m.nullableString("language"),
        translationLanguage = translation?.nullableString("language")
    )
}

internal fun translationSettingsFromJson(j: JSONObject) = TranslationSettings(
    targetLanguage = j.getString("targetLanguage").also {
        // Any language other than "en" or "th" makes the parse throw an IllegalArgumentException.
        // Missing keys throw through getString and getBoolean.
        require(it in listOf("en", "th")) { "Unsupported translation language." }
    },
    automatic = j.getBoolean("automatic")
)

internal fun walletFromJson(w: JSONObject) = Wallet(
    currency = w.getString("currency").also {
        // Only USD and THB are accepted as the wallet currency.
        require(it in listOf("USD", "THB")) { "Unsupported wallet currency." }
    },
    cashBalances = w.optJSONArray("cashBalances")?.objects()?.map { item ->
        val currency = item.getString("currency")
        val unit = item.getString("unit")
        // The unit must be the currency name with "_MINOR" appended. For example, THB requires
        // "THB_MINOR", and THB paired with "USD_MINOR" throws.
        require(currency in listOf("USD", "THB") && unit == "${currency}_MINOR") {
            "Wallet money must retain its live recorded currency."
        }
        EarningsCurrencyBalance(
            currency, unit,
            item.getLong("pendingMinor"), item.getLong("availableMinor"),
            item.getLong("reservedMinor"), item.getLong("recoveryMinor")
        )
    }.orEmpty(),
    spendingCredits = w.getLong("spendingCredits"),
    promotionalCredits = w.getLong("promotionalCredits"),
    pendingEarnings = w.getLong("pendingEarnings"),
    availableEarnings = w.getLong("availableEarnings"),
    transactionLabels = w.optJSONArray("transactions")?.objects()
        ?.map { it.optString("description", it.optString("kind")) }.orEmpty(),
    payoutReserved = w.optLong("payoutReserved"),
    recoveryCredits = w.optLong("recoveryCredits"),
    commercialEnabled = w.optBoolean("commercialEnabled"), sandbox = w.optBoolean("sandbox", true)
)

/**
 * advancedSearch, reason and evaluatedAt are required and throw when missing. The other flags
 * default to false, and entitlements default to empty.
 */
internal fun featuresFromJson(j: JSONObject) = MemberFeatures(
    advancedSearch = j.getBoolean("advancedSearch"),
    reason = j.getString("reason"),
    savedAdvancedRequirements = j.optBoolean("savedAdvancedRequirements"),
    restrictedSavedRequirements = j.optBoolean("restrictedSavedRequirements"),
    entitlements = j.optJSONArray("entitlements")?.objects()?.map {
        // Each benefit requires source, start and expiry. The test flag defaults to false.
        ActiveMemberBenefit(it.getString("source"), it.getString("startsAt"), it.getString("expiresAt"), it.optBoolean("test"))
    }.orEmpty(),
    evaluatedAt = j.getString("evaluatedAt")
)

/**
 * Keeps the age range and the other deal-breakers, and sends every advanced category empty.
 */
internal fun clearAdvancedRequirementsPayload(current: MatchPreferences): JSONObject = JSONObject()
    .put("ageMin", current.ageMin)
    .put("ageMax", current.ageMax)
    .put("dealBreakers", JSONArray((current.dealBreakers - advancedPreferenceKeys).toList()))
    .also { payload -> advancedPreferenceKeys.forEach { payload.put(it, JSONArray()) } }

/**
 * The scheduled cancellation counts as known once the key is present, even as JSON null.
 */
internal fun providerMembershipFromJson(j: JSONObject) = ProviderMembership(
    orderId = j.getString("orderId"),
    name = j.getString("name"),
    status = j.getString("status"),
    priceMinor = j.getLong("priceMinor"),
    currency = j.getString("currency"),
    periodEnd = j.nullableString("periodEnd"),
    cancellationAtPeriodEnd = if (j.isNull("cancellationAtPeriodEnd")) null else j.getBoolean("cancellationAtPeriodEnd"),
    cancelledAt = j.nullableString("cancelledAt"),
    test = j.optBoolean("test"),
    scheduledCancellationAt = j.nullableString("scheduledCancellationAt"),
    scheduledCancellationKnown = j.has("scheduledCancellationAt")
)
