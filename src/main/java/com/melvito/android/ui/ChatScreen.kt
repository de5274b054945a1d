/*
 * Shows one conversation and drives the view model from it. Entering and leaving the conversation
 * follow the screen's composition, the call button asks for microphone and camera before
 * model.beginCall, and the send button hands the composer over to model.send. Everything drawn is
 * read from UiState; the screen itself keeps only a clock value for the typing line and the list's
 * scroll position. MessageBubble draws each message and, for another member's message, offers
 * model.translate, whose result comes back through state as translatedText or a pending status.
 */
package com.melvito.android.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.Message
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One conversation: the other member in the header (profile, call, gifts), the messages, the
 * typing line and the composer with its photo attachments. The view model follows the
 * conversation from entering the screen until leaving it.
 */
@Composable
fun ChatScreen(id: String, state: UiState, model: MemberViewModel, navigate: (String) -> Unit, snackbar: SnackbarHostState) {
    // Keyed on id: when the route switches to another conversation, onDispose runs with the old id
    // before the effect enters the new one, so only one conversation is followed at a time.
    DisposableEffect(id) {
        model.enterConversation(id)
        onDispose { model.leaveConversation(id) }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while the conversation is not yet in state.conversations; the header heading is then
    // empty, and both the profile button and the call button are disabled.
    val other = state.conversations.firstOrNull { it.id == id }?.profile
    // A call starts only when RECORD_AUDIO is granted and the other member is known; the CAMERA
    // result is not checked, and every other outcome shows the call permissions notice.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true && other != null) model.beginCall(other.id)
        else scope.launch { showCallPermissionsNotice(snackbar, context) }
    }
    // The typing line hides itself once typingUntil has passed.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever typingUntil changes. Example: with typingUntil 3000 ms ahead, it sleeps
    // 3000 ms, then refreshes now, which recomposes the screen and hides the typing line. A
    // deadline already in the past needs no wait.
    LaunchedEffect(state.typingUntil) {
        now = System.currentTimeMillis()
        if (state.typingUntil > now) {
            delay(state.typingUntil - now)
            now = System.currentTimeMillis()
        }
    }
    // Null while no member is loaded; it is the value each senderId is compared with to decide
    // which side a bubble goes on.
    val mine = state.member?.id
    val messages = state.messages
    // Both lambdas cast the list item to Message. The content type is the own-or-other flag, so
    // the list reuses composed bubbles only with bubbles from the same side.
    val key = ChatItemKey({ (it as Message).id }, messages)
    val contentType = ChatItemContentType({ (it as Message).senderId == mine }, messages)
    // The newest message shows when the chat opens and as messages are sent or arrive.
    val list = rememberLazyListState()
    // Keyed on the last message's id, so it jumps to the end only when a new message is appended;
    // a translation that updates an earlier message in place does not move the list.
    LaunchedEffect(messages.lastOrNull()?.id) { if (messages.isNotEmpty()) list.scrollToItem(messages.size - 1) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Opens the other member's profile route; the button takes the remaining width of the
            // header row.
            TextButton({ other?.let { navigate("profile/${it.id}") } }, Modifier.weight(1f), enabled = other != null) {
                Text(other?.let(::profileHeading).orEmpty(), style = MaterialTheme.typography.titleLarge)
            }
            // Requests both permissions at once and is disabled while the model is busy.
            TextButton(
                { permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)) },
                enabled = other != null && !state.busy,
            ) { Text(stringResource(R.string.call)) }
            // The gifts route carries this conversation's id as a query parameter.
            TextButton({ navigate("gifts?conversationId=$id") }) { Text(stringResource(R.string.gifts)) }
        }
        // Shows the realtime connection state, using the accent colour when connected and warm
        // gray otherwise.
        Text(
            stringResource(if (state.realtimeConnected) R.string.realtime_status else R.string.connection_error),
            Modifier.padding(horizontal = 16.dp),
            color = if (state.realtimeConnected) accent else warmGray,
            style = MaterialTheme.typography.labelSmall,
        )
        // Shown only when the settings are loaded and automatic is true; null settings hide the
        // line.
        if (state.translationSettings?.automatic == true) {
            Text(stringResource(R.string.automatic_translation_active), Modifier.padding(horizontal = 16.dp), color = warmGray, style = MaterialTheme.typography.labelSmall)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are addressed by index, and the key lambda gets the same index.
            items(messages.size, { key(it)!! }, contentType) { index ->
                MessageBubble(messages[index], messages[index].senderId == mine, !state.busy) { model.translate(messages[index].id, id) }
            }
        }
        // Compares against now rather than the live clock, so the line disappears exactly when the
        // effect above refreshes now.
        if (state.typingUntil > now) Text(stringResource(R.string.typing), Modifier.padding(horizontal = 16.dp), color = warmGray)
        // Photo attachments are kept per conversation id, which is why the tray and the button
        // below both receive id.
        ChatAttachmentTray(id, state, model)
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatAttachmentButton(id, state, model)
            OutlinedTextField(state.composer, model::setComposer, Modifier.weight(1f), placeholder = { Text(stringResource(R.string.message_hint)) })
            // Enabled when nothing is being sent and there is either non-blank text or at least
            // one attachment stored for this conversation; a conversation with no entry in
            // chatAttachments counts as having none.
            Button(
                { model.send(id) },
                Modifier.padding(start = 8.dp),
                enabled = !state.sending && (state.composer.isNotBlank() || state.chatAttachments[id].orEmpty().isNotEmpty()),
            ) { Text(stringResource(R.string.send)) }
        }
    }
}

/** One message: own ones to the right; the translation under the original, or a way to ask for it. */
@Composable
private fun MessageBubble(message: Message, mine: Boolean, enabled: Boolean, translate: () -> Unit) {
    // Own messages are aligned to the end edge and use primaryContainer; other members' messages
    // are aligned to the start edge and use surfaceVariant.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Card(colors = CardDefaults.cardColors(containerColor = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An attachment without a contentPath cannot be loaded, so a placeholder text
                // takes its place.
                message.attachments.forEach { media ->
                    if (media.contentPath == null) Text(stringResource(R.string.attachment_unavailable), color = warmGray)
                    else ProtectedMemberImage(media, Modifier.size(160.dp))
                }
                if (message.text.isNotBlank()) Text(message.text)
                val translated = message.translatedText
                // The branches are checked in order: finished translated text comes first, then a
                // pending status. Only another member's message with text gets the translate
                // button. An own message with no translation shows nothing here.
                when {
                    !translated.isNullOrBlank() -> {
                        Text(stringResource(R.string.machine_translation), color = warmGray, style = MaterialTheme.typography.labelSmall)
                        Text(translated)
                    }
                    message.translationStatus == "pending" -> Text(stringResource(R.string.translation_pending), color = warmGray)
                    !mine && message.text.isNotBlank() -> TextButton(translate, enabled = enabled) { Text(stringResource(R.string.translate_message)) }
                }
            }
        }
        // The timestamp is shown as the raw string, with no formatting.
        Text(message.createdAt, color = warmGray, style = MaterialTheme.typography.labelSmall)
    }
}
