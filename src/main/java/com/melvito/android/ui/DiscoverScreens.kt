/*
 * Lists profiles to discover and to save, and shows one member's profile with the actions on it.
 * DiscoverScreen builds a single lazy list: the header, the optional filter panel, the paid
 * placement sections, then the organic profiles. FiltersPanel edits a local draft of state.filters
 * and hands it to the model only when Apply is pressed; the draft resets whenever the stored
 * filters change. Each screen starts its own load on entry, and every profile card opens the
 * profile route and marks favourites through the same toggle. ProfileScreen waits for a profile
 * with the requested id, then draws it, with report and block dialogs opened by local flags.
 */
package com.melvito.android.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.Profile
import com.melvito.android.domain.ProfileFilters
import com.melvito.android.domain.advancedFilterKeys
import com.melvito.android.domain.hasAdvancedFilters
import kotlinx.coroutines.launch

/** Labels of the advanced filter keys. */
private val advancedLabels = mapOf(
    "education" to R.string.detail_education,
    "occupation" to R.string.occupation,
    "children" to R.string.detail_children,
    "smoking" to R.string.detail_smoking,
    "drinking" to R.string.detail_drinking,
    "wantsChildren" to R.string.detail_wants_children,
)

/** Profiles with the paid placement sections first, filters on request. */
@Composable
fun DiscoverScreen(state: UiState, model: MemberViewModel, navigate: (String) -> Unit) {
    // Saveable, so the filter panel stays open or closed across configuration changes.
    var showFilters by rememberSaveable { mutableStateOf(false) }
    // Used as the (Profile) -> Unit that every card's favourite button calls.
    val favourite = FavouriteToggle(model)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The title, description and action buttons form a single list item, so they scroll away
        // together.
        item {
            Text(stringResource(R.string.discover_title), style = MaterialTheme.typography.headlineMedium)
            Text(stringResource(R.string.discover_body), color = warmGray)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ showFilters = !showFilters }) { Text(stringResource(R.string.filters)) }
                TextButton({ model.refresh() }, enabled = !state.busy) { Text(stringResource(R.string.refresh)) }
                TextButton({ model.showPlacements() }) { Text(stringResource(R.string.manage_placements)) }
            }
        }
        // The panel is a list item, so it scrolls with the profiles instead of staying pinned.
        if (showFilters) item { FiltersPanel(state, model) }
        // The cases are checked in order: unavailable first, then all kinds empty, then one titled
        // section per non-empty kind. An empty map also counts as all empty, because all is true
        // for no elements.
        if (state.paidProfilesEnabled) {
            when {
                state.paidProfilesUnavailable -> item { Text(stringResource(R.string.paid_profiles_unavailable), color = warmGray) }
                state.paidProfiles.values.all { it.isEmpty() } -> item { Text(stringResource(R.string.no_paid_profiles), color = warmGray) }
                else -> state.paidProfiles.filterValues { it.isNotEmpty() }.forEach { (kind, placed) ->
                    item { SectionTitle(stringResource(placementKindLabel(kind))) }
                    // Keys must be unique across the whole LazyColumn, so paid entries get a
                    // paid-and-kind prefix to keep them apart from the organic keys, which are
                    // bare profile ids.
                    items(placed, key = { "paid-$kind-${it.id}" }) { ProfileCard(it.profile, favourite) { navigate("profile/${it.profile.id}") } }
                }
            }
            // The organic section needs its own title only when paid sections sit above it.
            item { SectionTitle(stringResource(R.string.organic_profiles)) }
        }
        // The empty notice stays hidden while a load is running, so it does not flash before
        // results arrive.
        if (state.profiles.isEmpty() && !state.busy) item { Text(stringResource(R.string.empty_profiles), color = warmGray) }
        items(state.profiles, key = { it.id }) { profile -> ProfileCard(profile, favourite) { navigate("profile/${profile.id}") } }
    }
}

/** Basic filters for everyone; advanced ones while the membership allows them. */
@Composable
private fun FiltersPanel(state: UiState, model: MemberViewModel) {
    // Keyed on state.filters: edits stay local until applied, and a new stored value (after Apply
    // or Clear) replaces the draft.
    var filters by remember(state.filters) { mutableStateOf(state.filters) }
    // False while features are not loaded yet.
    val advancedAllowed = state.features?.advancedSearch == true
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterField(R.string.search, filters.query) { filters = filters.copy(query = it) }
        FilterField(R.string.province, filters.province) { filters = filters.copy(province = it) }
        FilterField(R.string.language, filters.language) { filters = filters.copy(language = it) }
        FilterField(R.string.relationship_goal, filters.goal) { filters = filters.copy(goal = it) }
        Text(stringResource(R.string.preferred_age, filters.minAge, filters.maxAge))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Input that is not a number is ignored. Example: deleting the digits of 30 gives 3,
            // but deleting again gives an empty string, which is rejected, so the field keeps
            // showing 3. Neither field checks the other, so the minimum can exceed the maximum.
            OutlinedTextField(filters.minAge.toString(), { v -> v.toIntOrNull()?.let { filters = filters.copy(minAge = it) } }, Modifier.weight(1f), singleLine = true)
            OutlinedTextField(filters.maxAge.toString(), { v -> v.toIntOrNull()?.let { filters = filters.copy(maxAge = it) } }, Modifier.weight(1f), singleLine = true)
        }
        // Receives the current features and busy flag together with actions to refresh features
        // and open memberships.
        AdvancedAccessPanel(state.features, state.busy, RefreshFeaturesAction(model), ShowMembershipsAction(model))
        // Every key in advancedFilterKeys needs an entry in advancedLabels, because getValue
        // throws for a missing key. Fields stay visible when advanced search is not allowed, but
        // they are disabled.
        advancedFilterKeys.forEach { key ->
            OutlinedTextField(
                filters.advanced[key].orEmpty(),
                { filters = filters.copy(advanced = filters.advanced + (key to it)) },
                Modifier.fillMaxWidth(),
                enabled = advancedAllowed,
                label = { Text(stringResource(advancedLabels.getValue(key))) },
                singleLine = true,
            )
        }
        // Reads the stored filters, not the draft: the note says that saved advanced values are
        // kept even though the membership cannot use them now.
        if (!advancedAllowed && state.filters.hasAdvancedFilters()) Text(stringResource(R.string.advanced_filters_retained), color = warmGray)
        // Appears only when features report saved requirements that the membership restricts,
        // offering to clear them or to review them in the match preferences.
        if (state.features?.restrictedSavedRequirements == true) {
            ClearSavedAdvancedRequirements(model, enabled = !state.busy)
            TextButton({ model.showMatchPreferences() }) { Text(stringResource(R.string.review_saved_preferences)) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends the whole draft, including any advanced values.
            Button({ model.applyFilters(filters) }, enabled = !state.busy) { Text(stringResource(R.string.apply_filters)) }
            // Enabled by the stored filters, so a draft that has advanced values but was never
            // applied does not enable it.
            OutlinedButton({ model.clearAdvancedFilters() }, enabled = !state.busy && state.filters.advanced.isNotEmpty()) {
                Text(stringResource(R.string.clear_advanced_filters))
            }
        }
    }
}

/**
 * A full-width, single-line text field with a string-resource label, used for each basic filter.
 */
@Composable
private fun FilterField(label: Int, value: String, change: (String) -> Unit) {
    OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true)
}

/** One profile in a list: photo, heading, province, and the favourite mark. */
@Composable
private fun ProfileCard(profile: Profile, favourite: (Profile) -> Unit, open: () -> Unit) {
    // The whole card opens the profile, while the favourite icon inside handles its own click.
    Card(Modifier.fillMaxWidth().clickable(onClick = open)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ProtectedImage(profile.photoUrl, profile.name, Modifier.size(64.dp))
            Column(Modifier.weight(1f)) {
                Text(profileHeading(profile), style = MaterialTheme.typography.titleLarge)
                Text(profile.province, color = warmGray)
                // Profiles flagged synthetic carry a visible label in the accent colour.
                if (profile.synthetic) Text(stringResource(R.string.synthetic_profile), color = accent, style = MaterialTheme.typography.labelSmall)
            }
            FavouriteButton(profile, favourite)
        }
    }
}

@Composable
private fun FavouriteButton(profile: Profile, favourite: (Profile) -> Unit) {
    // The icon is filled while the profile is a favourite. The content description names what a
    // tap will do: remove it, or save it.
    IconButton({ favourite(profile) }) {
        Icon(
            if (profile.isFavourite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            stringResource(if (profile.isFavourite) R.string.remove_saved else R.string.saved),
            tint = accent,
        )
    }
}

/** The member's saved profiles. */
@Composable
fun SavedScreen(state: UiState, model: MemberViewModel, navigate: (String) -> Unit) {
    // Keyed on Unit, so the saved list loads once each time the screen enters composition.
    LaunchedEffect(Unit) { loadSavedAction(model) }
    val favourite = FavouriteToggle(model)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(stringResource(R.string.saved_title), style = MaterialTheme.typography.headlineMedium) }
        // There is no busy check, so the empty text can show until the first load returns.
        if (state.saved.isEmpty()) item { Text(stringResource(R.string.saved_empty), color = warmGray) }
        items(state.saved, key = { it.id }) { profile -> ProfileCard(profile, favourite) { navigate("profile/${profile.id}") } }
    }
}

/**
 * One member's profile: details, photos, album access, and the actions on it. A call asks for the
 * microphone first; without it the call permissions notice shows instead.
 */
@Composable
fun ProfileScreen(id: String, state: UiState, model: MemberViewModel, snackbar: SnackbarHostState) {
    // Loads again whenever the route's id changes.
    LaunchedEffect(id) { loadProfileAction(model, id) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so an open dialog closes after a configuration change.
    var reporting by remember { mutableStateOf(false) }
    var blocking by remember { mutableStateOf(false) }
    // Unlike the chat screen, the call uses the route id directly and needs no loaded profile; any
    // answer other than a granted microphone shows the notice.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) model.beginCall(id)
        else scope.launch { showCallPermissionsNotice(snackbar, context) }
    }
    // A profile left in state from another id is treated as not loaded, so the previous member is
    // never shown under this route.
    val profile = state.profile?.takeIf { it.id == id }
    if (profile == null) {
        Text(stringResource(R.string.loading), Modifier.padding(16.dp))
        // The effect and the launcher are set up above this return, so loading starts and the
        // permission callback stays registered while the placeholder shows.
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(profileHeading(profile), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            FavouriteButton(profile, FavouriteToggle(model))
        }
        Text(profile.province, color = warmGray)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Starting a conversation and calling are both disabled while the model is busy.
            Button({ model.beginConversation(id) }, enabled = !state.busy) { Text(stringResource(R.string.start_conversation)) }
            // Asks for microphone and camera together; only the microphone result decides whether
            // the call starts.
            OutlinedButton(
                { permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) },
                enabled = !state.busy,
            ) { Text(stringResource(R.string.call)) }
        }
        // The main photo comes from photoUrl; the gallery below comes from state.profilePhotos.
        ProtectedImage(profile.photoUrl, profile.name, Modifier.size(160.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.profilePhotos.forEach {
                // Items of kind intro_video play full width; every other kind is drawn as a 96 dp
                // image.
                if (it.kind == "intro_video") ProtectedVideo(it, Modifier.fillMaxWidth()) else ProtectedMemberImage(it, Modifier.size(96.dp))
            }
        }
        // Each text section and its title appear only when the profile has content for it.
        if (profile.introduction.isNotBlank()) {
            SectionTitle(stringResource(R.string.about_me))
            Text(profile.introduction)
        }
        if (profile.relationshipGoal.isNotBlank()) {
            SectionTitle(stringResource(R.string.looking_for))
            Text(profile.relationshipGoal)
        }
        if (profile.occupation.isNotBlank()) {
            SectionTitle(stringResource(R.string.occupation))
            Text(profile.occupation)
        }
        if (profile.interests.isNotEmpty()) {
            SectionTitle(stringResource(R.string.interests))
            Text(profile.interests.joinToString(", "))
        }
        // The structured details map is drawn after the free-text sections.
        PublicDetails(profile.details)
        // Album access for this member is handled with the same id, state and model.
        ProfileAlbumAccess(id, state, model)
        SectionTitle(stringResource(R.string.safety))
        Text(stringResource(R.string.safety_body), color = warmGray)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons only open their dialog; nothing is sent until the dialog is confirmed.
            TextButton({ reporting = true }) { Text(stringResource(R.string.report)) }
            TextButton({ blocking = true }) { Text(stringResource(R.string.block)) }
        }
    }
    // The reason is remembered inside the if, so it starts empty each time the dialog opens again.
    if (reporting) {
        var reason by remember { mutableStateOf("") }
        // Confirm stays disabled for a blank reason; when pressed, it closes the dialog first and
        // sends the trimmed reason.
        AlertDialog(
            onDismissRequest = { reporting = false },
            title = { Text(stringResource(R.string.report)) },
            text = {
                OutlinedTextField(reason, { reason = it }, label = { Text(stringResource(R.string.report_reason)) })
            },
            confirmButton = {
                TextButton({ reporting = false; model.report(id, reason.trim()) }, enabled = reason.isNotBlank()) {
                    Text(stringResource(R.string.submit_report))
                }
            },
            dismissButton = { TextButton({ reporting = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Blocking takes effect only when the dialog is confirmed; dismissing or cancelling just
    // clears the flag.
    if (blocking) {
        AlertDialog(
            onDismissRequest = { blocking = false },
            title = { Text(stringResource(R.string.block)) },
            text = { Text(stringResource(R.string.block_body)) },
            confirmButton = { TextButton({ blocking = false; model.block(id) }) { Text(stringResource(R.string.block)) } },
            dismissButton = { TextButton({ blocking = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
