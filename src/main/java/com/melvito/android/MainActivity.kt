/*
 * Entry screen that passes intent extras to the shared AppContainer: a conversationId goes into
 * pendingConversation and a callId goes to calls.open. This happens both when the activity is
 * created and when a new intent reaches the running activity.
 */
package com.melvito.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melvito.android.ui.MemberViewModel
import com.melvito.android.ui.TtmApp
import com.melvito.android.ui.TtmTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as TtmApplication).container
        // The id is set before setContent, so the value is already in place when the UI is first
        // built.
        intent?.getStringExtra("conversationId")?.let {
            container.pendingConversation.value = it
        }
        setContent {
            TtmTheme {
                val model: MemberViewModel = viewModel(factory = MemberViewModel.Factory(container))
                TtmApp(model)
            }
        }
        intent?.getStringExtra("callId")?.let(container.calls::open)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this intent rather than the one that first
        // started the activity.
        setIntent(intent)
        val container = (application as TtmApplication).container
        intent.getStringExtra("callId")?.let(container.calls::open)
        intent.getStringExtra("conversationId")?.let {
            container.pendingConversation.value = it
        }
    }
}
