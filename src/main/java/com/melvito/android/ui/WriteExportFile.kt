/*
 * Writes the export string as UTF-8 to the given Uri, throwing IllegalStateException when no
 * output stream opens.
 */
package com.melvito.android.ui

import android.content.Context
import android.net.Uri

internal fun writeExportFile(context: Context, uri: Uri, data: String) {
    val stream =
        checkNotNull(context.contentResolver.openOutputStream(uri)) { "Unable to open destination" }
    stream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
}
