/*
 * Renders notification settings whose two switches save push preferences through the app
 * container's push component. The stored preferences flow is collected as state and sets each
 * switch's position. Toggling a switch builds a copy with one field changed and passes it to
 * choose. If that copy turns any notification kind on and, on Android 13 or later, notification
 * permission is missing, the copy waits in pending while a permission request runs, and the result
 * callback saves it only when permission is granted. Failed saves show their message below the
 * switches.
 */
package com.melvito.android.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.data.PushPreferences
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Notification controls for calls and messages. */
@Composable
fun PushSettingsScreen() {
    val context = LocalContext.current
    val container = (context.applicationContext as TtmApplication).container
    // A default PushPreferences() is shown until the flow emits its first stored value.
    val preferences by container.preferences.pushPreferences.collectAsStateWithLifecycle(initialValue = PushPreferences())
    val scope = rememberCoroutineScope()
    // Holds a choice that is waiting on the permission dialog, so the result callback knows what
    // to save.
    var pending by remember { mutableStateOf<PushPreferences?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val value = pending
        // Cleared before saving, so a later permission result cannot reuse this choice. On denial
        // the choice is dropped, and the switches stay at the stored values because they follow
        // preferences.
        pending = null
        if (granted && value != null) scope.launch {
            // Cancellation is rethrown so that a cancelled scope is not shown as an error.
            try { container.push.setPreferences(value) } catch (cancelled: CancellationException) { throw cancelled } catch (problem: Exception) { error = problem.message }
        }
    }
    fun choose(value: PushPreferences) {
        // A choice that turns both kinds off skips the permission check and is saved at once.
        if (value.calls || value.messages) {
            // Below Android 13 this permission is not requested at runtime, so the choice is saved
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                pending = value
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                // Returns early so the choice is saved only from the permission callback.
                return
            }
        }
        scope.launch {
            try { container.push.setPreferences(value) } catch (cancelled: CancellationException) { throw cancelled } catch (problem: Exception) { error = problem.message }
        }
    }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.notification_settings), style = MaterialTheme.typography.headlineLarge)
        Text(stringResource(R.string.notification_privacy), color = warmGray, style = MaterialTheme.typography.bodyMedium)
        if (!container.push.configured) Text(stringResource(R.string.push_unconfigured), color = accent, style = MaterialTheme.typography.bodyLarge)
        // Copying from the current preferences keeps the other switch's value. For example, with
        // calls on and messages off, switching messages on saves calls on and messages on.
        LabelledSwitch(stringResource(R.string.call_notifications), preferences.calls, container.push.configured) { choose(preferences.copy(calls = it)) }
        LabelledSwitch(stringResource(R.string.message_notifications), preferences.messages, container.push.configured) { choose(preferences.copy(messages = it)) }
        // Shows the message of the most recent failed save.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
