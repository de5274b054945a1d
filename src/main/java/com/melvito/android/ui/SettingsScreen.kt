/*
 * Builds the settings list and the activity list. SettingsScreen turns each route and label pair
 * into a link through the navigate callback, then shows the privacy buttons. Deletion sits behind
 * a confirmation dialog driven by a local flag. ActivityScreen asks the model to load the kind it
 * is given, lists the loaded items from the passed state and offers accept or scheduling per item.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.melvito.android.R

/** The screens that have no other way in, then privacy: export, delete, sign out. */
private val settingsLinks = listOf(
    "me" to R.string.profile_settings,
    "photos" to R.string.photos,
    "album-access" to R.string.album_paid_management,
    "preferences" to R.string.partner_preferences,
    "subscriptions" to R.string.memberships,
    "referrals" to R.string.referrals,
    "gifts" to R.string.gifts,
    "earnings" to R.string.earnings,
    "placements" to R.string.manage_placements,
    "reinvestment" to R.string.reinvestment,
    "bundles" to R.string.bundle_awards,
    "appointments" to R.string.appointments,
    "paid-appointments" to R.string.paid_appointments,
    "services" to R.string.member_services,
    "call-history" to R.string.call_history,
    "activity/introductions" to R.string.introductions,
    "activity/notifications" to R.string.notifications,
    "translation" to R.string.translation,
    "language" to R.string.app_language,
    "notifications" to R.string.message_notifications,
)

@Composable
fun SettingsScreen(model: MemberViewModel, navigate: (String) -> Unit) {
    // True only while the delete confirmation is open; it lives in this composition, so leaving
    // the screen drops it.
    var deleting by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineMedium)
        // Links appear in list order, and each tap passes the route string unchanged to navigate.
        settingsLinks.forEach { (route, label) ->
            TextButton({ navigate(route) }) { Text(stringResource(label)) }
        }
        SectionTitle(stringResource(R.string.privacy))
        // ExportAction and LogoutAction run straight from their buttons; only deletion asks first.
        OutlinedButton(ExportAction(model)) { Text(stringResource(R.string.export_data)) }
        OutlinedButton({ deleting = true }) { Text(stringResource(R.string.delete_account)) }
        OutlinedButton(LogoutAction(model)) { Text(stringResource(R.string.sign_out)) }
    }
    if (deleting) {
        // Back, a tap outside and the cancel button only clear the flag. Confirm clears it first
        // and then calls delete, so the dialog is gone whatever delete goes on to do.
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = { Text(stringResource(R.string.delete_account)) },
            text = { Text(stringResource(R.string.delete_body)) },
            confirmButton = {
                val delete = DeleteAction(model)
                TextButton({ deleting = false; delete() }) { Text(stringResource(R.string.confirm_delete)) }
            },
            dismissButton = { TextButton({ deleting = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Introductions (accept, schedule) or notifications, by kind. */
@Composable
fun ActivityScreen(kind: String, state: UiState, model: MemberViewModel, navigate: (String) -> Unit) {
    // Keyed on kind, so moving between introductions and notifications loads again, while
    // recomposition with the same kind does not.
    LaunchedEffect(kind) { model.loadActivity(kind) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            // Any kind but introductions, including the empty string a missing argument gives,
            // gets the notifications title.
            Text(
                stringResource(if (kind == "introductions") R.string.introductions else R.string.notifications),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
        // The empty line waits for busy to be false, so during a load an empty list shows nothing
        // instead of claiming there is nothing; the same text serves both kinds.
        if (state.activity.isEmpty() && !state.busy) item { Text(stringResource(R.string.no_notifications), color = warmGray) }
        // Items are keyed by id, so ids must be unique within the list, since LazyColumn rejects
        // duplicate keys.
        items(state.activity, key = { it.id }) { item ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.title, style = MaterialTheme.typography.titleLarge)
                    Text(item.detail)
                    Text(item.status, color = warmGray, style = MaterialTheme.typography.labelSmall)
                    if (item.canAccept) {
                        // Disabled while the model reports busy, so a second accept cannot be sent
                        // during a running request.
                        OutlinedButton({ model.acceptIntroduction(item.id) }, enabled = !state.busy) {
                            Text(stringResource(R.string.accept_introduction))
                        }
                    }
                    if (item.canSchedule) {
                        // Scheduling opens the booking route with this item's id, e.g. item 42
                        // leads to book/42.
                        TextButton({ navigate("book/${item.id}") }) { Text(stringResource(R.string.schedule_appointment)) }
                    }
                }
            }
        }
    }
}
