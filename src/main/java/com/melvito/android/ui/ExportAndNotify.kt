package com.melvito.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.melvito.android.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the export on the IO dispatcher and reports the result; CancellationException is rethrown
// rather than reported as a failed export.
internal suspend fun exportAndNotify(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    data: String,
) {
    try {
        // The file is written on the IO dispatcher, and the saved notice shows only after the
        // write completes.
        withContext(Dispatchers.IO) { writeExportFile(context, uri, data) }
        snackbar.showSnackbar(context.getString(R.string.export_saved))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        snackbar.showSnackbar(context.getString(R.string.export_failed))
    }
}
