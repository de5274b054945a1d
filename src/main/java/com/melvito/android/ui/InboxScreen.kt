package com.melvito.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melvito.android.R

/**
 * The member's conversations with the other member's name, the last message and the unread count.
 * A tap opens the chat through the view model, which checks the conversation still exists.
 */
@Composable
fun InboxScreen(state: UiState, model: MemberViewModel, navigate: (String) -> Unit) {
    LaunchedEffect(Unit) { loadConversationsAction(model) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text(stringResource(R.string.inbox_title), style = MaterialTheme.typography.headlineMedium) }
        if (state.conversations.isEmpty() && !state.busy) item { Text(stringResource(R.string.inbox_empty), color = warmGray) }
        items(state.conversations, key = { it.id }) { conversation ->
            Card(Modifier.fillMaxWidth().clickable { model.openConversation(conversation.id) }) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    ProtectedImage(conversation.profile.photoUrl, conversation.profile.name, Modifier.size(48.dp))
                    Column(Modifier.weight(1f)) {
                        Text(profileHeading(conversation.profile), style = MaterialTheme.typography.titleLarge)
                        Text(conversation.lastMessage, color = warmGray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (conversation.unreadCount > 0) Badge { Text(conversation.unreadCount.toString()) }
                }
            }
        }
    }
}
