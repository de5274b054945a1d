/*
 * Navigates to the call route for each emitted value, keeping a single top destination.
 */
package com.melvito.android.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class NavigateCollector(private val navigation: NavHostController) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        navigation.navigate("call") { launchSingleTop = true }
    }
}
