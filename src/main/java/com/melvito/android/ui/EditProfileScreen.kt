package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.melvito.android.domain.ProfileDraft
import com.melvito.android.domain.requiresProfileReview

/**
 * The member's own profile as a draft over the loaded one. A change that requiresProfileReview is
 * submitted for review; any other (visibility alone) is saved. Photos and album access are linked.
 */
@Composable
fun EditProfileScreen(state: UiState, model: MemberViewModel, navigate: (String) -> Unit) {
    LaunchedEffect(Unit) { loadMineAction(model) }
    val mine = state.mine
    if (mine == null) {
        Text(stringResource(R.string.loading), Modifier.padding(16.dp))
        return
    }
    var draft by remember(mine) {
        mutableStateOf(
            ProfileDraft(
                mine.name, mine.birthDate, mine.province, mine.occupation, mine.introduction, mine.relationshipGoal,
                mine.languages, mine.interests, mine.termsAccepted, mine.details, mine.visibility, baseline = mine,
            ),
        )
    }
    // Lists are edited as comma-separated text and split when the draft is sent.
    var languages by remember(mine) { mutableStateOf(mine.languages.joinToString(", ")) }
    var interests by remember(mine) { mutableStateOf(mine.interests.joinToString(", ")) }
    val edited = draft.copy(languages = commaList(languages), interests = commaList(interests))
    val review = requiresProfileReview(edited)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.profile_settings), style = MaterialTheme.typography.headlineMedium)
        Text("${stringResource(R.string.profile_completion)}: ${mine.completion}%", color = warmGray)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ navigate("photos") }) { Text(stringResource(R.string.photos)) }
            TextButton({ navigate("album-access") }) { Text(stringResource(R.string.album_paid_management)) }
        }
        DraftField(R.string.display_name, draft.name) { draft = draft.copy(name = it) }
        DraftField(R.string.birthday, draft.birthDate) { draft = draft.copy(birthDate = it) }
        DraftField(R.string.province, draft.province) { draft = draft.copy(province = it) }
        DraftField(R.string.occupation, draft.occupation) { draft = draft.copy(occupation = it) }
        DraftField(R.string.relationship_goal, draft.relationshipGoal) { draft = draft.copy(relationshipGoal = it) }
        OutlinedTextField(
            draft.introduction,
            { draft = draft.copy(introduction = it) },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.introduction)) },
            supportingText = { Text(stringResource(R.string.thoughtful_intro)) },
            minLines = 3,
        )
        DraftField(R.string.language, languages, R.string.comma_separated_values) { languages = it }
        DraftField(R.string.interests, interests, R.string.interests_hint) { interests = it }
        LabelledCheckbox(stringResource(R.string.terms_acceptance), draft.termsAccepted, !state.busy) { draft = draft.copy(termsAccepted = it) }
        DetailsEditor(draft.details) { draft = draft.copy(details = it) }
        VisibilityEditor(draft.visibility ?: mine.visibility) { draft = draft.copy(visibility = it) }
        val save = if (review) SubmitMineAction(model) else SaveMineAction(model)
        Button({ save(edited) }, enabled = !state.busy && validHeight(edited.details)) {
            Text(stringResource(if (review) R.string.submit_review else R.string.save_changes))
        }
    }
}

@Composable
private fun DraftField(label: Int, value: String, help: Int? = null, change: (String) -> Unit) {
    OutlinedTextField(
        value,
        change,
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        supportingText = help?.let { { Text(stringResource(it)) } },
        singleLine = true,
    )
}

private fun commaList(text: String): List<String> = text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
