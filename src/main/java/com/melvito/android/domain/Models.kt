/*
 * Pure rules for chat language and profiles: tag outgoing text as Thai or English, pick received
 * messages still due automatic translation, and flag profile edits needing review.
 */
package com.melvito.android.domain

// Picks "th" or "en" by comparing Thai-block characters with Latin letters; ties follow the interface language.
fun outgoingMessageLanguage(text: String, interfaceLanguage: String): String {
    // Digits, spaces and accented letters count for neither side, so "123" ties at zero and
    // follows the interface language.
    val thai = text.count { it.code in 0x0E00..0x0E7F }
    val latin = text.count { it in 'a'..'z' || it in 'A'..'Z' }
    return if (thai > latin || (latin == thai && interfaceLanguage == "th")) "th" else "en"
}

// Entries in tried are keyed as "<messageId>|<targetLanguage>".
fun automaticTranslationCandidates(
    settings: TranslationSettings,
    messages: List<Message>,
    memberId: String,
    tried: Set<String>,
): List<Message> {
    // Returns nothing when automation is off, the target is not en or th, or the member id is
    // blank.
    if (!settings.automatic || settings.targetLanguage !in setOf("en", "th") || memberId.isBlank()) return emptyList()
    // After filtering, only the last five matches in list order are kept, so older pending
    // messages are skipped.
    return messages.filter { message ->
        message.senderId != memberId &&
            message.text.isNotBlank() &&
            message.language in setOf("en", "th") &&
            message.language != settings.targetLanguage &&
            !tried.contains("${message.id}|${settings.targetLanguage}") &&
            !(message.translationLanguage == settings.targetLanguage && message.translationStatus in setOf("ready", "translated") && !message.translatedText.isNullOrBlank())
    }.takeLast(5)
}

fun requiresProfileReview(draft: ProfileDraft): Boolean {
    // With no baseline to compare against, review is always required.
    val original = draft.baseline ?: return true
    // Withdrawing terms acceptance never triggers review, and a detail key missing from the draft
    // is not compared.
    return draft.name != original.name || draft.birthDate != original.birthDate || draft.province != original.province ||
        draft.occupation != original.occupation || draft.introduction != original.introduction || draft.relationshipGoal != original.relationshipGoal ||
        draft.languages != original.languages || draft.interests != original.interests ||
        (draft.termsAccepted && !original.termsAccepted) ||
        draft.details.any { (key, value) -> value != original.details[key].orEmpty() }
}
