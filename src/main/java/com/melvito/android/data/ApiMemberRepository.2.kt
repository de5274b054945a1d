package com.melvito.android.data

import com.melvito.android.domain.EarningsCurrencyBalance
import com.melvito.android.domain.MatchPreferences
import com.melvito.android.domain.Message
import com.melvito.android.domain.Profile
import com.melvito.android.domain.ProfileDraft
import com.melvito.android.domain.ProfileVisibility
import com.melvito.android.domain.TranslationSettings
import com.melvito.android.domain.Verification
import com.melvito.android.domain.Wallet

import org.json.JSONArray
import org.json.JSONObject

/**
 * An introduction can be accepted only while it is "proposed" and this member has not accepted
 * yet. "acceptedByMe" decides, and "memberAccepted" is read only when it is absent.
 */
internal fun canAcceptIntroduction(j: JSONObject) =
    j.optString("status") == "proposed" &&
        !j.optBoolean("acceptedByMe", j.optBoolean("memberAccepted"))

internal fun profilePatch(draft: ProfileDraft): JSONObject {
    val baseline = draft.baseline
    val patch = JSONObject()
    // Without a baseline every field is sent; otherwise only the ones that differ.
    fun changed(name: String, value: Any?, previous: Any?) {
        if (baseline == null || value != previous) {
            // Lists are sent as JSON arrays; every other value is put as it is.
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
    // Acceptance is only ever sent as true, and only when the baseline had not accepted yet.
    if (draft.termsAccepted && baseline?.termsAccepted != true) patch.put("termsAccepted", true)
    // A key missing from the baseline counts as "", so a blank detail the baseline never had is
    // not sent.
    val changedDetails = draft.details.filter { (key, value) ->
        baseline == null || value != baseline.details[key].orEmpty()
    }
    if (changedDetails.isNotEmpty()) patch.put("details", JSONObject().also {
        for ((key, value) in changedDetails) {
            // A blank height clears the value; anything else must be a whole number.
            it.put(key, if (key == "heightCm") value.takeIf { v -> v.isNotBlank() }?.toInt() ?: JSONObject.NULL else value)
        }
    })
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
        // The visibility object is added only when at least one flag differs, or always without a
        // baseline.
        if (current.length() > 0) patch.put("visibility", current)
    }
    return patch
}

internal fun profileFromJson(p: JSONObject): Profile {
    // A missing verification object reads as every check false.
    val v = p.optJSONObject("verification") ?: JSONObject()
    val c = p.optJSONObject("compatibility")
    val d = p.optJSONObject("details")
    val visibility = p.optJSONObject("visibility")
    // An absent or JSON-null age stays null rather than 0. A blank or literal "null"
    // termsAcceptedAt means terms are not accepted. Missing visibility flags default to true.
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
        completionPercentage = p.optInt("completion"), details = d?.keys()?.asSequence()
            ?.mapNotNull { key -> d.nullableString(key)?.let { key to it } }?.toMap().orEmpty(),
        visibility = ProfileVisibility(
            discoverable = visibility?.optBoolean("discoverable", true) ?: true,
            showAge = visibility?.optBoolean("showAge", true) ?: true,
            showProvince = visibility?.optBoolean("showProvince", true) ?: true
        )
    )
}

/**
 * The age range defaults to 18 to 99. Every category key is always in the map, with an empty list
 * when its array is missing.
 */
internal fun preferencesFromJson(p: JSONObject) = MatchPreferences(
    ageMin = p.optInt("ageMin", 18),
    ageMax = p.optInt("ageMax", 99),
    acceptedValues = listOf(
        "provinces", "languages", "relationshipGoals", "education", "smoking",
        "drinking", "children", "wantsChildren"
    ).associateWith { p.optJSONArray(it)?.strings().orEmpty() },
    dealBreakers = p.optJSONArray("dealBreakers")?.strings()?.toSet().orEmpty()
)

internal fun messageFromJson(m: JSONObject): Message {
    val translation = m.optJSONObject("translation")
    // readAt and the translated text become null when blank or the literal "null".
    return Message(
        id = m.optString("id"), senderId = m.optString("senderId"),
        text = m.optString("text"), createdAt = m.optString("createdAt"),
        readAt = m.optString("readAt").takeIf { it.isNotBlank() && it != "null" },
        clientId = m.optString("clientId"),
        translatedText = translation?.optString("text")?.takeIf { it.isNotBlank() && it != "null" },
        translationStatus = translation?.optString("status"),
        attachments = m.optJSONArray("attachments")?.objects()?.map { mediaFromJson(it) }.orEmpty(),
        sourceLanguage = m.nullableString("language"),
        translationLanguage = translation?.nullableString("language")
    )
}

internal fun translationSettingsFromJson(j: JSONObject) = TranslationSettings(
    targetLanguage = j.getString("targetLanguage").also {
        // Anything but "en" or "th" throws IllegalArgumentException; a missing key throws
        // JSONException from getString.
        require(it in listOf("en", "th")) { "Unsupported translation language." }
    },
    automatic = j.getBoolean("automatic")
)

/**
 * A wallet without a "sandbox" flag is treated as sandbox. A transaction without a description
 * shows its kind.
 */
internal fun walletFromJson(w: JSONObject) = Wallet(
    platformCurrency = w.getString("currency").also {
        // Any currency but USD or THB fails the whole wallet parse.
        require(it in listOf("USD", "THB")) { "Unsupported wallet currency." }
    },
    cashBalances = w.optJSONArray("cashBalances")?.objects()?.map { item ->
        val currency = item.getString("currency")
        val unit = item.getString("unit")
        // The unit must name the same currency plus "_MINOR", so "THB" needs "THB_MINOR"; one
        // mismatched balance fails the whole wallet.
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
    transactions = w.optJSONArray("transactions")?.objects()
        ?.map { it.optString("description", it.optString("kind")) }.orEmpty(),
    payoutReservedCents = w.optLong("payoutReserved"),
    recoveryCredits = w.optLong("recoveryCredits"),
    commercialEnabled = w.optBoolean("commercialEnabled"), sandbox = w.optBoolean("sandbox", true)
)
