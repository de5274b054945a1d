/*
 * Renders a settings screen for choosing the app's language. On Android 13 (API 33) and later it
 * applies per-app locales directly through LocaleManager, using buttons for English, Thai or the
 * system default. On older versions it shows explanatory text and a button that opens the system
 * language settings instead.
 */
package com.melvito.android.ui

import android.app.LocaleManager
import android.content.Intent
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R

@Composable
fun LanguageScreen() {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(stringResource(R.string.app_language), style = MaterialTheme.typography.headlineLarge)
        // The body text uses the same API 33 check as the branch below, so the explanation matches
        // the controls shown.
        Text(stringResource(if (Build.VERSION.SDK_INT >= 33) R.string.app_language_body else R.string.legacy_language_body), color = WarmGray, style = MaterialTheme.typography.bodyLarge)
        if (Build.VERSION.SDK_INT >= 33) {
            // This lookup can return null, so the button click uses a safe call and does nothing
            // in that case.
            val localeManager = context.getSystemService(LocaleManager::class.java)
            // An empty tag yields an empty locale list, which follows the system language.
            listOf("en" to R.string.language_english, "th" to R.string.language_thai, "" to R.string.system_language).forEach { (tag, label) ->
                OutlinedButton(onClick = remember(localeManager, tag) { { localeManager?.applicationLocales = LocaleList.forLanguageTags(tag) } }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text(stringResource(label))
                }
            }
        } else {
            // Remembering the lambda keyed on context keeps it stable across recompositions until
            // the context changes.
            OutlinedButton(onClick = remember(context) { { context.startActivity(Intent(Settings.ACTION_LOCALE_SETTINGS)) } }) {
                Text(stringResource(R.string.open_android_language_settings))
            }
        }
    }
}
