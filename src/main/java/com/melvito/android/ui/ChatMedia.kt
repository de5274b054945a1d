/*
 * Lets the user attach photos to the chat conversation named by id. The button opens the system
 * image picker and passes the chosen image to attachChatMedia in a coroutine. The tray lists the
 * conversation's attachments and can remove them or restore earlier uploads not yet bound to a
 * message. Both read busy, sending and attachment data from the shared UiState and change it only
 * through MemberViewModel calls, while the preparing and restore flags live in local remembered
 * state.
 */
package com.melvito.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import kotlinx.coroutines.launch

@Composable
fun ChatAttachmentButton(id: String, state: UiState, model: MemberViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // In this file only attachChatMedia receives this flag; while it is true the button shows a
    // spinner and stays disabled, so a second pick cannot start.
    val preparing = remember { mutableStateOf(false) }
    // The picker gives a null uri when the user backs out, and then nothing is launched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // This scope is tied to the composition, so leaving the screen cancels an attach that
            // is still running.
            scope.launch {
                attachChatMedia(model, id, context, preparing, uri)
            }
        }
    }
    // At most four attachments per message.
    IconButton(onClick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !preparing.value && !state.busy && !state.sending && state.chatAttachments[id].orEmpty().size < 4) {
        // The spinner takes the icon's place at a similar size, so the row layout does not jump.
        if (preparing.value) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Icon(Icons.Outlined.AttachFile, stringResource(R.string.attach_photo))
    }
}

@Composable
fun ChatAttachmentTray(id: String, state: UiState, model: MemberViewModel) {
    val restore = remember { mutableStateOf(false) }
    // A conversation with no entry in the map gives an empty list, so only the load button shows.
    val attached = state.chatAttachments[id].orEmpty()
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        attached.forEach { attachment ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The status is passed as refreshKey, so a change such as pending_review to
                // approved gives ProtectedImage a new key for the same path.
                ProtectedImage(attachment.contentPath, attachment.title, modifier = Modifier.size(48.dp), refreshKey = attachment.status)
                // Every status other than pending_review is labelled as ready.
                Text(stringResource(if (attachment.status == "pending_review") R.string.attachment_review else R.string.attachment_ready), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                // Removal is blocked while a message is sending.
                IconButton(onClick = { model.removeChatAttachment(id, attachment.id) }, enabled = !state.sending) { Icon(Icons.Outlined.Close, stringResource(R.string.remove_attachment)) }
            }
        }
        // Opens the dialog and requests the unbound list at the same time. The dialog filters
        // state.unboundChat, so it updates when new data arrives. With four attached the button is
        // disabled, matching the picker's limit.
        TextButton(onClick = { restore.value = true; model.loadUnboundChat(id) }, enabled = !state.busy && attached.size < 4) { Text(stringResource(R.string.load_unsent_attachments)) }
    }
    if (restore.value) {
        // The only dialog button closes it; restoring happens through each row's own button.
        AlertDialog(onDismissRequest = { restore.value = false }, confirmButton = { TextButton(onClick = { restore.value = false }) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.load_unsent_attachments)) }, text = {
            // Only this conversation's media that is still under review or approved can be restored.
            val unbound = state.unboundChat.filter { it.conversationId == id && (it.status == "pending_review" || it.status == "approved") }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Shown when no item passes the filter, including when every unbound item belongs
                // to another conversation.
                if (unbound.isEmpty()) item { Text(stringResource(R.string.no_unsent_attachments)) }
                // Keying by id keeps each row stable as the list updates.
                items(unbound, key = { it.id }) { item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        ProtectedImage(item.contentPath, item.title, modifier = Modifier.size(76.dp))
                        Column(Modifier.weight(1f)) { Text(item.title); Text(stringResource(if (item.status == "pending_review") R.string.attachment_review else R.string.attachment_ready), style = MaterialTheme.typography.bodySmall) }
                        // Closes the dialog first, so each opening restores at most one item. The
                        // item id comes before the conversation id here, the reverse of
                        // removeChatAttachment.
                        TextButton(onClick = { restore.value = false; model.restoreChatAttachment(item.id, id) }) { Text(stringResource(R.string.restore)) }
                    }
                }
            }
        })
    }
}
