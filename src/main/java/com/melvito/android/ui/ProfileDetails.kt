/*
 * Edits and displays optional profile details, profile visibility flags and partner match
 * preferences in Compose. The shared detailFields catalogue drives the details editor, the public
 * read-only view and the preference filter chips, so a change to it affects all three. Details
 * travel as a string map that the editors never mutate: each edit builds a new map and hands it to
 * the caller's change callback. PreferencesScreen asks the view model to load saved preferences
 * and edits local copies of them. It sends those copies back only when Save is pressed.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.MatchPreferences
import com.melvito.android.domain.ProfileVisibility

/**
 * Shared option list reused by the relocation field, and by wantsChildren, which appends an
 * undecided choice to it.
 */
private val yesNoOpen = listOf(
    "yes" to R.string.choice_yes,
    "no" to R.string.choice_no,
    "open" to R.string.choice_open,
)

/**
 * Each entry pairs a details-map key and a title resource with ordered options, each a stored
 * value plus its label resource. List order sets the display order in the editor and the public
 * view. A stored value such as prefer_not_to_say can repeat across fields because each lookup is
 * scoped to its own field.
 */
val detailFields = listOf(
    DetailField(
        "gender",
        R.string.detail_gender,
        listOf(
            "male" to R.string.choice_male,
            "female" to R.string.choice_female,
            "nonbinary" to R.string.choice_nonbinary,
            "prefer_not_to_say" to R.string.choice_private,
        ),
    ),
    DetailField(
        "education",
        R.string.detail_education,
        listOf(
            "secondary" to R.string.choice_secondary,
            "diploma" to R.string.choice_diploma,
            "bachelor" to R.string.choice_bachelor,
            "master" to R.string.choice_master,
            "doctorate" to R.string.choice_doctorate,
            "other" to R.string.choice_other,
        ),
    ),
    DetailField(
        "maritalStatus",
        R.string.detail_marital,
        listOf(
            "single" to R.string.choice_single,
            "divorced" to R.string.choice_divorced,
            "widowed" to R.string.choice_widowed,
            "separated" to R.string.choice_separated,
            "prefer_not_to_say" to R.string.choice_private,
        ),
    ),
    DetailField(
        "children",
        R.string.detail_children,
        listOf(
            "no_children" to R.string.choice_no_children,
            "have_children" to R.string.choice_have_children,
            "prefer_not_to_say" to R.string.choice_private,
        ),
    ),
    DetailField(
        "wantsChildren",
        R.string.detail_wants_children,
        yesNoOpen + listOf("undecided" to R.string.choice_undecided),
    ),
    DetailField(
        "smoking",
        R.string.detail_smoking,
        listOf(
            "no" to R.string.choice_no,
            "occasionally" to R.string.choice_occasionally,
            "yes" to R.string.choice_yes,
        ),
    ),
    DetailField(
        "drinking",
        R.string.detail_drinking,
        listOf(
            "no" to R.string.choice_no,
            "socially" to R.string.choice_socially,
            "yes" to R.string.choice_yes,
        ),
    ),
    DetailField(
        "religion",
        R.string.detail_religion,
        listOf(
            "buddhist" to R.string.choice_buddhist,
            "christian" to R.string.choice_christian,
            "muslim" to R.string.choice_muslim,
            "hindu" to R.string.choice_hindu,
            "other" to R.string.choice_other,
            "none" to R.string.choice_none,
            "prefer_not_to_say" to R.string.choice_private,
        ),
    ),
    DetailField("relocation", R.string.detail_relocation, yesNoOpen),
)

/**
 * Renders one dropdown per catalogue field plus a height box, and reports each edit as the whole
 * map with one key replaced.
 */
@Composable
fun DetailsEditor(details: Map<String, String>, change: (Map<String, String>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(stringResource(R.string.more_about_you), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.optional_details), color = warmGray, style = MaterialTheme.typography.bodyMedium)
        for (field in detailFields) {
            // A missing key reads as an empty string, which shows as unspecified; picking
            // unspecified stores an empty string rather than removing the key.
            DetailDropdown(field, details[field.key].orEmpty()) { selected ->
                change(details + (field.key to selected))
            }
        }
        // Input is reduced to at most three digits before storing, so typing 17a5cm stores 175 and
        // 1800 stores 180. The field turns red whenever validHeight rejects the stored text, for
        // example 95 or 250.
        OutlinedTextField(
            details["heightCm"].orEmpty(),
            { change(details + ("heightCm" to it.filter(Char::isDigit).take(3))) },
            label = { Text(stringResource(R.string.height_cm)) },
            supportingText = { Text(stringResource(R.string.height_range)) },
            isError = !validHeight(details),
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
}

// A height is valid when it is left blank or lies between 100 and 230 cm.
internal fun validHeight(details: Map<String, String>): Boolean =
    details["heightCm"].isNullOrBlank() ||
        details["heightCm"]?.toIntOrNull()?.let { it in 100..230 } == true

/**
 * Read-only dropdown for one catalogue field; value is the stored option key, and change receives
 * the chosen key or an empty string for unspecified.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailDropdown(
    field: DetailField,
    value: String,
    enabled: Boolean = true,
    change: (String) -> Unit,
) {
    // Open/closed state is local to this dropdown instance and is not exposed to callers.
    var expanded by remember { mutableStateOf(false) }
    // Any value not among the options, including an empty or unknown stored value, is labelled as
    // unspecified.
    val selected = field.options.firstOrNull { it.first == value }?.second ?: R.string.choice_unspecified
    // While disabled, the menu renders closed and toggle requests are ignored, but the remembered
    // expanded flag itself is left as it was.
    ExposedDropdownMenuBox(expanded = expanded && enabled, onExpandedChange = { if (enabled) expanded = !expanded }) {
        // The text field only anchors the menu and shows the current label; its value-change
        // callback does nothing because the text is never typed.
        OutlinedTextField(
            stringResource(selected),
            {},
            readOnly = true,
            enabled = enabled,
            label = { Text(stringResource(field.title)) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                .fillMaxWidth(),
        )
        // An unspecified entry with an empty key is prepended so the user can clear a field; every
        // click reports its key and closes the menu.
        ExposedDropdownMenu(expanded && enabled, { expanded = false }) {
            (listOf("" to R.string.choice_unspecified) + field.options).forEach { (key, label) ->
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    onClick = {
                        change(key)
                        expanded = false
                    },
                    enabled = enabled,
                )
            }
        }
    }
}

/**
 * Builds one switch per visibility flag; each switch reports a copy of the current value with only
 * its own flag changed.
 */
@Composable
fun VisibilityEditor(value: ProfileVisibility, change: (ProfileVisibility) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.profile_visibility), style = MaterialTheme.typography.titleLarge)
        listOf(
            Triple(R.string.discoverable, value.discoverable) { v: Boolean -> change(value.copy(discoverable = v)) },
            Triple(R.string.show_age, value.showAge) { v: Boolean -> change(value.copy(showAge = v)) },
            Triple(R.string.show_province, value.showProvince) { v: Boolean -> change(value.copy(showProvince = v)) },
        ).forEach { (label, checked, onChange) ->
            LabelledSwitch(stringResource(label), checked, onChange = onChange)
        }
    }
}

/**
 * Shows the heading only when at least one catalogue field or the height is non-blank; otherwise
 * nothing is emitted.
 */
@Composable
fun PublicDetails(details: Map<String, String>) {
    val shown = detailFields.filter { !details[it.key].isNullOrBlank() }
    if (shown.isNotEmpty() || !details["heightCm"].isNullOrBlank()) {
        Text(stringResource(R.string.more_about_you), style = MaterialTheme.typography.titleLarge)
        // A stored value that matches none of the field's options produces no line, even though
        // the field passed the non-blank filter.
        shown.forEach { field ->
            field.options.firstOrNull { it.first == details[field.key] }?.second?.let { labelRes ->
                Text(
                    "${stringResource(field.title)} · ${stringResource(labelRes)}",
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Height prints only if it parses as an integer, so a non-numeric height that is not blank
        // can leave the heading with no height line beneath it.
        details["heightCm"]?.toIntOrNull()?.let { height ->
            Text(
                "${stringResource(R.string.detail_height)} · ${stringResource(R.string.height_value, height)}",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Loads saved match preferences, edits them in local state and saves them on demand; advanced
 * filters are usable only when the advanced search feature flag is true.
 */
@Composable
fun PreferencesScreen(model: MemberViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the load request runs once each time this screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { model.loadMatchPreferences() }
    // Until preferences arrive, the screen emits nothing at all.
    val saved = state.matchPreferences ?: return
    val advancedEnabled = state.features?.advancedSearch == true
    // Local edit state is keyed on the saved value, so it resets to the server copy whenever a new
    // saved object arrives, such as after loading or saving.
    var age by remember(saved) { mutableStateOf(saved.ageMin.toFloat()..saved.ageMax.toFloat()) }
    var values by remember(saved) { mutableStateOf(saved.selections) }
    var mandatory by remember(saved) { mutableStateOf(saved.dealBreakers) }
    // Each free-text criterion: selection key paired with its requirement key.
    val criteria = listOf(
        "provinces" to "province",
        "languages" to "language",
        "relationshipGoals" to "relationshipGoal",
    )
    // Keeps the raw typed text separately from the parsed lists, so commas and spaces survive
    // while typing; a saved list of A and B starts as the text A, B.
    var drafts by remember(saved) {
        mutableStateOf(criteria.associate { (key, _) -> key to saved.selections[key].orEmpty().joinToString(", ") })
    }

    // Maps a criterion's selection key to its label resource; any key other than provinces or
    // languages gets the relationship goal label.
    fun criterion(key: String): Int = when (key) {
        "provinces" -> R.string.province
        "languages" -> R.string.language
        else -> R.string.relationship_goal
    }

    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item { Text(stringResource(R.string.partner_preferences), style = MaterialTheme.typography.titleLarge) }
        item { Text(stringResource(R.string.preferences_intro), color = warmGray) }
        // Feature status and busy state go to the access panel, which can refresh features or open
        // memberships through the view model.
        item {
            AdvancedAccessPanel(
                state.features,
                state.busy,
                model::refreshFeatures,
                model::showMemberships,
            )
        }
        // Shown only when the feature flags report restricted saved requirements.
        if (state.features?.restrictedSavedRequirements == true) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        stringResource(R.string.saved_advanced_requirements_retained),
                        color = accent,
                    )
                    // True when any local edit differs from the saved copy; ages are compared
                    // after truncating the slider floats to whole years.
                    val clearNeedsSave = age.start.toInt() != saved.ageMin ||
                        age.endInclusive.toInt() != saved.ageMax ||
                        values != saved.selections ||
                        mandatory != saved.dealBreakers
                    // Clearing is allowed only while idle and with no unsaved edits; otherwise the
                    // hint below asks the user to save first.
                    ClearSavedAdvancedRequirements(
                        model,
                        !state.busy && !clearNeedsSave,
                    )
                    if (clearNeedsSave) {
                        Text(stringResource(R.string.save_before_clear_requirements), color = warmGray)
                    }
                }
            }
        }
        item {
            Column {
                Text(
                    stringResource(R.string.preferred_age, age.start.toInt(), age.endInclusive.toInt()),
                    style = MaterialTheme.typography.titleLarge,
                )
                // 18 to 99 spans 81 one-year gaps, and 80 interior steps give 82 stops, so every
                // stop is a whole year.
                RangeSlider(age, { age = it }, valueRange = 18f..99f, steps = 80)
                RequiredOption(mandatory, "age") { mandatory = it }
            }
        }
        criteria.forEach { (key, requiredKey) ->
            item {
                Column {
                    // Text A, , B is stored as the list A and B. When the parsed list is empty, it
                    // is still stored, and the matching requirement is dropped so no requirement
                    // stays attached to an empty list.
                    OutlinedTextField(
                        drafts[key].orEmpty(),
                        { value ->
                            drafts = drafts + (key to value)
                            values = values + (
                                key to value.split(',').map(String::trim).filter(String::isNotBlank)
                            )
                            if (values[key].isNullOrEmpty()) mandatory = mandatory - requiredKey
                        },
                        label = { Text(stringResource(criterion(key))) },
                        supportingText = { Text(stringResource(R.string.match_list_help)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Marking a criterion as required is disabled until it has at least one entry.
                    RequiredOption(
                        mandatory,
                        requiredKey,
                        enabled = !values[key].isNullOrEmpty(),
                    ) { mandatory = it }
                }
            }
        }
        // Only these five catalogue fields act as multi-select filters, and their selection keys
        // match the details-map keys.
        detailFields.filter {
            it.key in listOf("education", "smoking", "drinking", "children", "wantsChildren")
        }.forEach { field ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(field.title), style = MaterialTheme.typography.titleLarge)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        field.options.forEach { (key, label) ->
                            val set = values[field.key].orEmpty()
                            // Each click toggles one option in the field's selection; emptying the
                            // selection also drops the field's requirement. Chips are disabled
                            // without advanced search or while busy.
                            FilterChip(
                                selected = key in set,
                                onClick = {
                                    val next = if (key in set) set - key else set + key
                                    values = values + (field.key to next)
                                    if (next.isEmpty()) mandatory = mandatory - field.key
                                },
                                label = { Text(stringResource(label)) },
                                enabled = advancedEnabled && !state.busy,
                            )
                        }
                    }
                    // Requires advanced search and a non-empty selection before the field can be
                    // marked required.
                    RequiredOption(
                        mandatory,
                        field.key,
                        enabled = advancedEnabled && values[field.key].orEmpty().isNotEmpty(),
                    ) { mandatory = it }
                }
            }
        }
        item {
            // Builds preferences from the local state, truncating the slider ends to whole years,
            // and is disabled while a request is busy.
            Button(
                onClick = {
                    model.saveMatchPreferences(
                        MatchPreferences(
                            ageMin = age.start.toInt(),
                            ageMax = age.endInclusive.toInt(),
                            selections = values,
                            dealBreakers = mandatory,
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !state.busy,
            ) { Text(stringResource(R.string.save_preferences)) }
        }
    }
}

/**
 * Checkbox that returns a new set with key added when ticked or removed when unticked; because it
 * is a set, repeated ticks never duplicate the key.
 */
@Composable
private fun RequiredOption(
    mandatory: Set<String>,
    key: String,
    enabled: Boolean = true,
    change: (Set<String>) -> Unit,
) {
    LabelledCheckbox(
        stringResource(R.string.preference_required),
        key in mandatory,
        enabled = enabled,
    ) { checked ->
        change(if (checked) mandatory + key else mandatory - key)
    }
}
