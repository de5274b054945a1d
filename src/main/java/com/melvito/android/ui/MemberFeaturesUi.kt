/*
 * Renders the membership section of a Compose screen. One panel shows whether advanced search is
 * unlocked, lists each entitlement with its source and local expiry time, and offers a refresh
 * action and an optional manage action. A second control clears saved advanced requirements behind
 * a confirmation dialog. The panel holds no state and draws only from its parameters, while the
 * clear control keeps just a dialog-open flag and calls the view model after the user confirms.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.MemberFeatures
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun AdvancedAccessPanel(features: MemberFeatures?, busy: Boolean, refresh: () -> Unit, manage: (() -> Unit)? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.advanced_search), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(
                when {
                    // Null features means the status is unknown, so the unavailable message wins
                    // before advancedSearch is read. Otherwise that flag picks between the active
                    // message and the membership-required one.
                    features == null -> R.string.search_access_unavailable
                    features.advancedSearch -> R.string.advanced_search_active
                    else -> R.string.advanced_search_membership
                },
            ),
            color = warmGray,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The free basic-search note shows in every state, including when features is null.
        Text(stringResource(R.string.basic_search_free), color = warmGray, style = MaterialTheme.typography.bodyMedium)

        // Nothing is listed when features or its entitlement list is null.
        features?.entitlements?.forEach { entitlement ->
            val source = when (entitlement.source) {
                "google_play" -> "Google Play"
                "stripe" -> "Stripe"
                else -> stringResource(R.string.sandbox_catalogue)
            }
            // Falls back to the raw timestamp when it can't be parsed.
            val expires = runCatching {
                // Instant.parse accepts only ISO-8601 text with a Z or offset. The result is shown
                // in the device zone and locale, so an instant at 12:00Z reads 13:00 in a zone one
                // hour ahead.
                DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm z", Locale.getDefault())
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(entitlement.expiresAt))
            }.getOrDefault(entitlement.expiresAt)
            Text(stringResource(R.string.membership_access_until, source, expires), style = MaterialTheme.typography.bodyMedium)
            // Only test entitlements get this extra accent label under their expiry line.
            if (entitlement.test) {
                Text(stringResource(R.string.test_membership_access), color = accent, style = MaterialTheme.typography.labelLarge)
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refresh is disabled while busy, so this button cannot start a second request during
            // one.
            OutlinedButton(onClick = refresh, enabled = !busy) { Text(stringResource(R.string.refresh_access_status)) }
            // The manage button appears only when a callback is passed, and the default null hides
            // it.
            if (manage != null) TextButton(onClick = manage) { Text(stringResource(R.string.manage_membership)) }
        }
    }
}

@Composable
fun ClearSavedAdvancedRequirements(model: MemberViewModel, enabled: Boolean = true) {
    // The flag survives recomposition but resets whenever this control leaves composition.
    var confirm by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { confirm = true },
        enabled = enabled,
    ) { Text(stringResource(R.string.clear_advanced_data)) }

    // Confirming closes the dialog before clearing. The confirm button also follows enabled, so if
    // enabled turns false while the dialog is open, clearing is blocked but Cancel and dismissal
    // still close it.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.clear_advanced_data)) },
            text = { Text(stringResource(R.string.clear_advanced_data_help)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        model.clearSavedAdvancedRequirements()
                    },
                    enabled = enabled,
                ) { Text(stringResource(R.string.clear_advanced_data)) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
