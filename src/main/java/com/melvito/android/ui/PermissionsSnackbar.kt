package com.melvito.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.melvito.android.R

// Shows the localized notice that call permissions are needed.
internal suspend fun showCallPermissionsNotice(
    snackbar: SnackbarHostState,
    context: Context,
) {
    // Suspends until the snackbar is dismissed or its action is taken.
    snackbar.showSnackbar(context.getString(R.string.call_permissions))
}
