/*
 * Shows the member's translation settings from the model's state, loads them once when the screen
 * enters composition, and sends each change back through saveTranslationSettings. Nothing below
 * the intro text is drawn until translationSettings is non-null. A local consent flag sits between
 * the switch and saving: turning the switch on opens a dialog, and only its confirm button saves
 * with automatic on. While state.busy is true, the switch and chips are disabled.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R

@Composable
fun TranslationSettingsScreen(model: MemberViewModel) {
    val state = model.state.collectAsStateWithLifecycle().value
    // The Unit key runs this load once per entry into composition, so recompositions caused by
    // state updates don't reload.
    LaunchedEffect(Unit) { model.loadTranslationSettings() }
    val settings = state.translationSettings
    // Kept by remember, so it survives recomposition but not a configuration change, which closes
    // any open dialog.
    var consent by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(stringResource(R.string.translation_settings), style = MaterialTheme.typography.headlineLarge)
        Text(stringResource(R.string.translation_settings_body), color = warmGray, style = MaterialTheme.typography.bodyLarge)
        if (settings != null) {
            // Turning automatic translation on asks for consent first; turning it off saves right away.
            LabelledSwitch(stringResource(R.string.automatic_translation), settings.automatic, !state.busy) { enabled ->
                if (enabled) consent = true
                else model.saveTranslationSettings(settings.copy(automatic = false), false)
            }
            Text(stringResource(R.string.translation_target), style = MaterialTheme.typography.titleLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only these two codes get chips; a stored targetLanguage matching neither leaves
                // both unselected. A chip click keeps the current automatic value, as both the
                // copy and the second argument.
                listOf("en" to R.string.language_english, "th" to R.string.language_thai).forEach { (code, label) ->
                    FilterChip(
                        selected = settings.targetLanguage == code,
                        onClick = { model.saveTranslationSettings(settings.copy(targetLanguage = code), settings.automatic) },
                        label = { Text(stringResource(label)) },
                        enabled = !state.busy,
                    )
                }
            }
            Text(stringResource(R.string.translation_originals_note), color = warmGray, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // The dialog is drawn outside the Column. It needs settings for the copy, so it hides while
    // they are null, but consent stays true and the dialog returns when settings reappear.
    if (consent && settings != null) {
        // Confirm clears consent before saving, which closes the dialog at once; dismissing or
        // cancelling only clears the flag, leaving the saved settings unchanged.
        AlertDialog(
            onDismissRequest = { consent = false },
            title = { Text(stringResource(R.string.translation_consent_title)) },
            text = { Text(stringResource(R.string.translation_consent_body)) },
            confirmButton = { TextButton(onClick = { consent = false; model.saveTranslationSettings(settings.copy(automatic = true), true) }) { Text(stringResource(R.string.enable)) } },
            dismissButton = { TextButton(onClick = { consent = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
