/*
 * Maps each UI effect from a flow to its platform action: navigation as a single top destination,
 * snackbar notices, or file export through the launcher.
 */
package com.melvito.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class EffectCollector(
    private val navigation: NavHostController,
    private val snackbar: SnackbarHostState,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val exportData: MutableState<String?>,
) : FlowCollector<Effect> {

    override suspend fun emit(value: Effect) {
        // showSnackbar suspends until dismissed, so later effects wait until a notice goes away.
        when (value) {
            is Effect.Navigate -> navigation.navigate(value.route) { launchSingleTop = true }
            is Effect.Notice -> snackbar.showSnackbar(value.message)
            is Effect.Export -> {
                // The data is set before launching because the launcher takes only the file name;
                // its Uri result must be paired with this shared state.
                exportData.value = value.data
                exportLauncher.launch("true-thai-account.json")
            }
        }
    }
}
