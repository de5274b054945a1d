package com.melvito.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melvito.android.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares the picked photo off the main thread and attaches it to the conversation's next
 * message. preparing stays true until the upload has finished; a failure becomes the screen error.
 */
internal suspend fun attachChatMedia(
    model: MemberViewModel,
    id: String,
    context: Context,
    preparing: MutableState<Boolean>,
    uri: Uri,
) {
    preparing.value = true
    try {
        val bytes = withContext(Dispatchers.IO) { context.preparePhoto(uri) }
        model.attachChatPhoto(id, bytes).join()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        model.photoError(cause.message ?: context.getString(R.string.generic_error))
    } finally {
        preparing.value = false
    }
}
