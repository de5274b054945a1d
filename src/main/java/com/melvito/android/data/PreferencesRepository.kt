/*
 * Stores a language code and two notification toggles in one Preferences DataStore. Each value is
 * exposed as a Flow that emits again on every store change, with defaults filled in for unset
 * keys.
 */
package com.melvito.android.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate is declared at top level so every repository instance reads and writes the same
 * store.
 */
private val Context.preferencesDataStore by preferencesDataStore(name = "ttm_preferences")

class PreferencesRepository(private val context: Context) {
    private val language = stringPreferencesKey("language")
    private val callPush = booleanPreferencesKey("call_notifications")
    private val messagePush = booleanPreferencesKey("message_notifications")
    // An unset key reads as "system", which setLanguage also accepts, so collectors never see
    // null.
    val languageFlow: Flow<String> = context.preferencesDataStore.data.map { it[language] ?: "system" }
    val pushPreferences: Flow<PushPreferences> = context.preferencesDataStore.data.map {
        PushPreferences(calls = it[callPush] ?: false, messages = it[messagePush] ?: false)
    }
    // Both flags are written in one edit, so pushPreferences never shows one updated without the
    // other.
    suspend fun setPushPreferences(value: PushPreferences) { context.preferencesDataStore.edit { it[callPush] = value.calls; it[messagePush] = value.messages } }

    suspend fun setLanguage(value: String) {
        // Any other code, such as "fr", throws IllegalArgumentException before anything is
        // written.
        require(value in listOf("system", "en", "th"))
        context.preferencesDataStore.edit { it[language] = value }
    }

    // After clearing, the flows report "system" and both toggles false.
    suspend fun clear() { context.preferencesDataStore.edit { it.clear() } }
}
